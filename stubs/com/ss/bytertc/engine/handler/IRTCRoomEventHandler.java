/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.type.RTCRoomStats;

/** Room events; each is a no-op unless overridden. */
public interface IRTCRoomEventHandler {
    default void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
    }

    default void onLeaveRoom(RTCRoomStats stats) {
    }

    default void onUserJoined(UserInfo userInfo) {
    }

    default void onUserLeave(String uid, int reason) {
    }

    default void onUserPublishStreamVideo(String uid, StreamInfo info, boolean isPublish) {
    }
}
