/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine.data;

/** A user's stream in a room. */
public class StreamInfo {
    private final String userId;

    public StreamInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
