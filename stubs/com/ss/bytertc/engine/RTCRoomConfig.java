/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.type.ChannelProfile;

/** How a room is entered: profile, extra info, and what is published and subscribed automatically. */
public class RTCRoomConfig {
    public final ChannelProfile profile;
    public final String extraInfo;
    public final boolean publishAudio;
    public final boolean publishVideo;
    public final boolean subscribeAudio;
    public final boolean subscribeVideo;

    public RTCRoomConfig(ChannelProfile profile, String extraInfo, boolean publishAudio, boolean publishVideo,
            boolean subscribeAudio, boolean subscribeVideo) {
        this.profile = profile;
        this.extraInfo = extraInfo;
        this.publishAudio = publishAudio;
        this.publishVideo = publishVideo;
        this.subscribeAudio = subscribeAudio;
        this.subscribeVideo = subscribeVideo;
    }
}
