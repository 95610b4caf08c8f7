/* Stand-in for the ByteDance RTC SDK (com.ss.bytertc, not served; the real one talks to a media server): only the members the RTC module calls. */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.EngineConfig;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;

import java.util.HashMap;
import java.util.Map;

/** An engine with no media: it keeps its config, handler, capture state and canvases, and makes rooms. */
public class RTCEngine {
    private static RTCEngine sSingleton;
    /** The engine made last, single or multi, so a test can reach the handler it was given. */
    public static volatile RTCEngine lastCreated;

    public final EngineConfig config;
    public final IRTCEngineEventHandler handler;
    public final boolean multi;
    public boolean audioCapturing;
    public boolean videoCapturing;
    public boolean destroyed;
    public VideoCanvas localCanvas;
    /** Remote canvases by user id. */
    public final Map<String, VideoCanvas> remoteCanvases = new HashMap<>();
    public RTCRoom lastRoom;

    private RTCEngine(EngineConfig config, IRTCEngineEventHandler handler, boolean multi) {
        this.config = config;
        this.handler = handler;
        this.multi = multi;
    }

    /** The process-wide engine, made once until destroyRTCEngine; null without a context or an app id. */
    public static synchronized RTCEngine createRTCEngine(EngineConfig config, IRTCEngineEventHandler handler) {
        if (sSingleton == null) {
            sSingleton = make(config, handler, false);
        }
        return sSingleton;
    }

    /** A new engine beside any others; null without a context or an app id. */
    public static RTCEngine createRTCEngineMulti(EngineConfig config, IRTCEngineEventHandler handler) {
        return make(config, handler, true);
    }

    private static RTCEngine make(EngineConfig config, IRTCEngineEventHandler handler, boolean multi) {
        if (config == null || config.context == null || config.appID == null || config.appID.isEmpty()) {
            return null;
        }
        RTCEngine e = new RTCEngine(config, handler, multi);
        lastCreated = e;
        return e;
    }

    public static synchronized void destroyRTCEngine() {
        if (sSingleton != null) {
            sSingleton.release();
            sSingleton = null;
        }
    }

    public static void destroyRTCEngineMulti(RTCEngine engine) {
        if (engine != null && engine.multi) {
            engine.release();
        }
    }

    private void release() {
        destroyed = true;
        audioCapturing = false;
        videoCapturing = false;
        remoteCanvases.clear();
    }

    public void startAudioCapture() {
        audioCapturing = true;
    }

    public void stopAudioCapture() {
        audioCapturing = false;
    }

    public void startVideoCapture() {
        videoCapturing = true;
    }

    public void stopVideoCapture() {
        videoCapturing = false;
    }

    public void setLocalVideoCanvas(VideoCanvas canvas) {
        localCanvas = canvas;
    }

    /** Binds a remote user's video to a canvas; a null canvas unbinds it. */
    public void setRemoteVideoCanvas(String userId, VideoCanvas canvas) {
        if (canvas == null) {
            remoteCanvases.remove(userId);
        } else {
            remoteCanvases.put(userId, canvas);
        }
    }

    public RTCRoom createRTCRoom(String roomId) {
        lastRoom = new RTCRoom(roomId);
        return lastRoom;
    }
}
