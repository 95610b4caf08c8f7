/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine.type;

/** The kind of room. */
public enum ChannelProfile {
    CHANNEL_PROFILE_COMMUNICATION
}
