/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine;

/** A user in a room: id and extra info. */
public class UserInfo {
    private final String uid;
    private final String extraInfo;

    public UserInfo(String uid, String extraInfo) {
        this.uid = uid;
        this.extraInfo = extraInfo;
    }

    public String getUid() {
        return uid;
    }
}
