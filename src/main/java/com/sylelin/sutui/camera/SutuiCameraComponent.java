/*
 * Wraps a SutuiCameraHost view as a uni-app component, turning tag properties into host settings
 * and host callbacks into page events. Properties set before the host view exists are held in the
 * pending fields and applied in initComponentHostView before host.start(), so the first session
 * opens with them. Each created host is also published in a static slot that SutuiCameraModule
 * reads, so module calls act on the most recently created component. destroy releases the host and
 * clears that slot only if it still points at this component's host.
 */
package com.sylelin.sutui.camera;

import android.content.Context;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/**
 * uni-app 组件标签 {@code <sutui-short-video-camera />} 的包装。
 */
public class SutuiCameraComponent extends UniComponent<SutuiCameraHost> {

    /**
     * Most recently created host. A newer component overwrites it, so only the last-mounted camera
     * is reachable from module calls; volatile makes a write visible to any thread that reads it.
     */
    private static volatile SutuiCameraHost sLastHost;

    public static SutuiCameraHost getLastHost() {
        return sLastHost;
    }

    public static void clearLastHost() {
        sLastHost = null;
    }

    private SutuiCameraHost host;
    /**
     * Buffers property values that arrive before initComponentHostView has created the host; null
     * means nothing is pending.
     */
    private Boolean pendingFront;
    private Boolean pendingFlash;
    private Integer pendingMaxDuration;

    public SutuiCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        super(instance, parent, data);
    }

    /**
     * Sends each key both at the top level and nested under "detail", e.g. {errCode:1} is fired as
     * {errCode:1, detail:{errCode:1}}; a null map fires an empty detail.
     */
    private void fireDetail(String event, Map<String, Object> detail) {
        if (detail == null) detail = new HashMap<>();
        Map<String, Object> root = new HashMap<>(detail);
        root.put("detail", detail);
        fireEvent(event, root);
    }

    @Override
    protected SutuiCameraHost initComponentHostView(Context context) {
        host = new SutuiCameraHost(context);
        sLastHost = host;
        host.setListener(new SutuiCameraHost.Listener() {
            @Override
            public void onReady() {
                Map<String, Object> m = new HashMap<>();
                m.put("buildId", host.getBuildId());
                m.put("beautyPluginPresent", SutuiBeautyGate.isPluginPresent());
                m.put("faceMl", host.getFaceMl());
                m.put("faceEng", host.getFaceEng());
                m.put("hasFace", host.hasFaceNow());
                fireDetail("ready", m);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Map<String, Object> m = new HashMap<>();
                m.put("errCode", errCode);
                m.put("errMsg", errMsg == null ? "" : errMsg);
                fireDetail("error", m);
            }

            @Override
            public void onRecordStart() {
                Map<String, Object> m = new HashMap<>();
                fireDetail("recordstart", m);
            }

            @Override
            public void onRecordStop(String path, long durationMs) {
                Map<String, Object> m = new HashMap<>();
                // The same file path is sent under three keys; duration is in milliseconds.
                m.put("tempFilePath", path);
                m.put("path", path);
                m.put("videoPath", path);
                m.put("duration", durationMs);
                fireDetail("recordstop", m);
            }

            @Override
            public void onPhoto(String path) {
                Map<String, Object> m = new HashMap<>();
                m.put("tempFilePath", path);
                m.put("path", path);
                fireDetail("photo", m);
            }

            @Override
            public void onBeautyChanged(int mode) {
            }

            @Override
            public void onFilterChanged(String id) {
            }
        });
        // Pending values are applied before start() so they are already set when the first session
        // opens; each is cleared after use so it is applied only once.
        applyPending();
        host.start();
        return host;
    }

    private void applyPending() {
        if (host == null) return;
        if (pendingFront != null) {
            host.setFacingFront(pendingFront);
            pendingFront = null;
        }
        if (pendingFlash != null) {
            host.setFlashEnabled(pendingFlash);
            pendingFlash = null;
        }
        if (pendingMaxDuration != null) {
            host.setMaxDurationSec(pendingMaxDuration);
            pendingMaxDuration = null;
        }
    }

    @UniComponentProp(name = "devicePosition")
    public void setDevicePosition(String value) {
        // Null, blank and unrecognised values leave the current facing unchanged; "rear" is
        // accepted as a synonym of "back".
        if (value == null) return;
        String v = value.trim();
        if (v.isEmpty()) return;
        boolean front;
        if ("front".equalsIgnoreCase(v)) {
            front = true;
        } else if ("back".equalsIgnoreCase(v) || "rear".equalsIgnoreCase(v)) {
            front = false;
        } else {
            return;
        }
        if (host != null) {
            host.setFacingFront(front);
        } else {
            pendingFront = front;
        }
    }

    @UniComponentProp(name = "flash")
    public void setFlash(String value) {
        // Unlike devicePosition, any value other than "on" or "torch" (case-insensitive),
        // including null, turns the flash off.
        boolean on = false;
        if (value != null) {
            String v = value.trim();
            on = "on".equalsIgnoreCase(v) || "torch".equalsIgnoreCase(v);
        }
        if (host != null) {
            host.setFlashEnabled(on);
        } else {
            pendingFlash = on;
        }
    }

    @UniComponentProp(name = "maxDuration")
    public void setMaxDurationProp(int seconds) {
        if (host != null) {
            host.setMaxDurationSec(seconds);
        } else {
            pendingMaxDuration = seconds;
        }
    }

    public void startRecord() {
        if (host != null) host.startRecording();
    }

    public void stopRecord() {
        if (host != null) host.stopRecording();
    }

    public void takePhoto() {
        if (host != null) host.takePhoto();
    }

    public void switchCamera() {
        // A facing switch is ignored while the host reports that it is recording.
        if (host != null && !host.isRecording()) {
            host.toggleFacing();
        }
    }

    @Override
    public void destroy() {
        // A failure in release is swallowed so that the shared slot is still cleared and
        // super.destroy() still runs.
        try {
            if (host != null) host.release();
        } catch (Throwable ignored) {
        }
        // Compares by identity so that a newer component's host, which has replaced this one in
        // the slot, is not cleared.
        if (sLastHost == host) {
            sLastHost = null;
        }
        super.destroy();
    }
}
