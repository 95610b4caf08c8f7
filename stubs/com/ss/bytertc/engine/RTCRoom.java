/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine;

import android.os.Handler;
import android.os.Looper;

import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.RTCRoomStats;

import java.util.function.Consumer;

/**
 * A room with no server: joining succeeds at once and reports room state 0 on the main looper; leaving reports
 * onLeaveRoom. A destroyed room reports nothing more.
 */
public class RTCRoom {
    public final String roomId;
    /** The handler the caller set, so a test can play the server's events through it. */
    public IRTCRoomEventHandler handler;
    public String token;
    public UserInfo user;
    public RTCRoomConfig config;
    public boolean joined;
    public boolean destroyed;

    RTCRoom(String roomId) {
        this.roomId = roomId;
    }

    public void setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
        this.handler = handler;
    }

    /** 0, then onRoomStateChanged(roomId, uid, 0, ...) posted to the main looper; -1004 when already in or destroyed. */
    public int joinRoom(String token, UserInfo user, boolean userVisibility, RTCRoomConfig config) {
        if (joined || destroyed) {
            return -1004;
        }
        this.token = token;
        this.user = user;
        this.config = config;
        joined = true;
        post(h -> h.onRoomStateChanged(roomId, user.getUid(), 0, "{}"));
        return 0;
    }

    public void leaveRoom() {
        if (!joined) {
            return;
        }
        joined = false;
        post(h -> h.onLeaveRoom(new RTCRoomStats()));
    }

    public void destroy() {
        leaveRoom();
        destroyed = true;
    }

    private void post(Consumer<IRTCRoomEventHandler> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler != null && !destroyed) {
                event.accept(handler);
            }
        });
    }
}
