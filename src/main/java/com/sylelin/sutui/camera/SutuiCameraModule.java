/*
 * Exposes the camera and the album to page scripts as uni-app module methods. Camera methods fetch
 * the host that SutuiCameraComponent last published and answer through ok or fail, whose maps
 * carry an ok flag and the build id; when no host is published, most of them reply with errCode
 * "no-host" instead of acting. Parameter parsing accepts several key spellings, falls back to
 * defaults and swallows parse errors, so a bad option is skipped rather than aborting the call.
 * The two album methods are declared with uiThread = false and delegate to SutuiAlbumMedia, adding
 * the build id to its result.
 */
package com.sylelin.sutui.camera;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class SutuiCameraModule extends UniModule {

    private static final String TAG = "SutuiShortVideoCamera";
    private static final String BUILD = SutuiCameraBuild.BUILD_ID;

    /**
     * Needs no mounted camera, so the build id and beauty-plugin presence can be queried at any
     * time.
     */
    @UniJSMethod(uiThread = true)
    public void getBuildId(UniJSCallback cb) {
        Map<String, Object> m = new HashMap<>();
        m.put("buildId", BUILD);
        m.put("beautyPluginPresent", SutuiBeautyGate.isPluginPresent());
        m.put("ok", true);
        if (cb != null) cb.invoke(m);
    }

    @UniJSMethod(uiThread = true)
    public void isAvailable(UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        Map<String, Object> m = new HashMap<>();
        m.put("ok", h != null);
        m.put("buildId", BUILD);
        m.put("recording", h != null && h.isRecording());
        if (cb != null) cb.invoke(m);
    }

    @UniJSMethod(uiThread = true)
    public void restartSession(UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // A restart is a full release followed by start on the same host; an exception from either
        // step is logged and returned as "restart-failed", using the exception message when there
        // is one.
        try {
            h.release();
            h.start();
            ok(cb);
        } catch (Throwable e) {
            Log.e(TAG, "restartSession", e);
            fail(cb, "restart-failed", e.getMessage() != null ? e.getMessage() : "restart-failed");
        }
    }

    @UniJSMethod(uiThread = true)
    public void startRecord(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "请先打开拍摄页挂载自定义相机");
            return;
        }
        // Options are applied before startRecording so they are already in place when it runs.
        // Each block has its own catch, so a bad value for one option stops neither the other
        // options nor the recording.
        if (params != null && params.containsKey("maxDuration")) {
            try {
                h.setMaxDurationSec(params.getIntValue("maxDuration"));
            } catch (Throwable ignored) {
            }
        }
        if (params != null) {
            try {
                // captureMode wins, then captureDisplay, then the boolean landscape key.
                // "landscape" or "half" means landscape and any other string, e.g. "portrait",
                // means portrait; with none of these keys the current setting is kept.
                String cm = params.getString("captureMode");
                if (cm == null || cm.length() == 0) cm = params.getString("captureDisplay");
                if (cm != null) {
                    h.setCaptureLandscape("landscape".equalsIgnoreCase(cm) || "half".equalsIgnoreCase(cm));
                } else if (params.containsKey("landscape")) {
                    h.setCaptureLandscape(params.getBooleanValue("landscape"));
                }
            } catch (Throwable ignored) {
            }
            try {
                // recordAudio takes precedence over mic; with neither key the audio preference is
                // left as it is.
                if (params.containsKey("recordAudio")) {
                    h.setPreferRecordAudio(params.getBooleanValue("recordAudio"));
                } else if (params.containsKey("mic")) {
                    h.setPreferRecordAudio(params.getBooleanValue("mic"));
                }
            } catch (Throwable ignored) {
            }
        }
        h.startRecording();
        // Success is reported as soon as startRecording returns; the reply carries nothing from
        // the host.
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void setCaptureMode(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // Unlike startRecord, missing keys do not keep the current mode but reset it to portrait,
        // and the fallback key here is mode rather than captureDisplay.
        boolean landscape = false;
        if (params != null) {
            try {
                String cm = params.getString("captureMode");
                if (cm == null || cm.length() == 0) cm = params.getString("mode");
                if (cm != null) {
                    landscape = "landscape".equalsIgnoreCase(cm) || "half".equalsIgnoreCase(cm);
                } else if (params.containsKey("landscape")) {
                    landscape = params.getBooleanValue("landscape");
                }
            } catch (Throwable ignored) {
            }
        }
        h.setCaptureLandscape(landscape);
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void setCaptureQuality(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // Defaults to "1080p" when neither quality nor captureQuality is a non-empty string; any
        // other string is passed to the host unvalidated.
        String q = "1080p";
        if (params != null) {
            try {
                String v = params.getString("quality");
                if (v == null || v.length() == 0) {
                    v = params.getString("captureQuality");
                }
                if (v != null && v.length() > 0) {
                    q = v;
                }
            } catch (Throwable ignored) {
            }
        }
        h.setCaptureQuality(q);
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void setVideoStabilization(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // Stabilization defaults to on. Keys are tried in the order enabled, on,
        // videoStabilization, and only the first one present is read.
        boolean on = true;
        if (params != null) {
            try {
                if (params.containsKey("enabled")) {
                    on = params.getBooleanValue("enabled");
                } else if (params.containsKey("on")) {
                    on = params.getBooleanValue("on");
                } else if (params.containsKey("videoStabilization")) {
                    on = params.getBooleanValue("videoStabilization");
                }
            } catch (Throwable ignored) {
            }
        }
        h.setVideoStabilization(on);
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void forcePreviewCover(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        h.forcePreviewCoverLayout();
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void stopRecord(UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        h.stopRecording();
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void releaseHost(UniJSCallback cb) {
        // Releases and unpublishes the host and always replies ok, even when nothing was mounted.
        // Afterwards the host-based methods fail with "no-host" (isAvailable reports ok false)
        // until a component creates a new host, because the component's destroy leaves an already
        // cleared slot alone.
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h != null) {
            try {
                h.release();
            } catch (Throwable e) {
                Log.w(TAG, "releaseHost", e);
            }
        }
        try {
            SutuiCameraComponent.clearLastHost();
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void takePhoto(UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        h.takePhoto();
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void setFacing(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // A missing, blank or unrecognised position changes nothing but is still answered with ok.
        String pos = params != null ? params.getString("devicePosition") : null;
        if (pos == null || pos.trim().isEmpty()) {
            ok(cb);
            return;
        }
        String v = pos.trim();
        boolean front;
        if ("front".equalsIgnoreCase(v)) {
            front = true;
        } else if ("back".equalsIgnoreCase(v) || "rear".equalsIgnoreCase(v)) {
            front = false;
        } else {
            ok(cb);
            return;
        }
        h.setFacingFront(front);
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void setFlash(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // Without params the mode is "off"; with params but no flash key, getString yields null,
        // which also turns the flash off.
        String mode = params != null ? params.getString("flash") : "off";
        boolean on = mode != null && ("on".equalsIgnoreCase(mode) || "torch".equalsIgnoreCase(mode));
        h.setFlashEnabled(on);
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void setZoom(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // Zoom defaults to 1, and the keys are tried as zoomRatio, zoom, ratio. The requested
        // value is handed to the host without clamping here.
        float z = 1f;
        if (params != null) {
            try {
                if (params.containsKey("zoomRatio")) {
                    z = (float) params.getDoubleValue("zoomRatio");
                } else if (params.containsKey("zoom")) {
                    z = (float) params.getDoubleValue("zoom");
                } else if (params.containsKey("ratio")) {
                    z = (float) params.getDoubleValue("ratio");
                }
            } catch (Throwable ignored) {
            }
        }
        // The zoom is applied even when there is no callback. The reply echoes the ratio that
        // setZoomRatio returns, not the requested one, under both zoom and zoomRatio, together
        // with the host's minimum and maximum.
        float applied = h.setZoomRatio(z);
        if (cb == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("ok", true);
        m.put("buildId", BUILD);
        m.put("zoom", applied);
        m.put("zoomRatio", applied);
        m.put("minZoom", h.getMinZoomRatio());
        m.put("maxZoom", h.getMaxZoomRatio());
        cb.invoke(m);
    }

    @UniJSMethod(uiThread = true)
    public void getZoom(UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        if (cb == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("ok", true);
        m.put("buildId", BUILD);
        m.put("zoom", h.getZoomRatio());
        m.put("zoomRatio", h.getZoomRatio());
        m.put("minZoom", h.getMinZoomRatio());
        m.put("maxZoom", h.getMaxZoomRatio());
        cb.invoke(m);
    }

    @UniJSMethod(uiThread = true)
    public void setExposure(JSONObject params, UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        // Exposure is a normalised value that defaults to 0, read from exposure, value or norm in
        // that order; the reply carries the value setExposureCompensationNorm returns.
        float n = 0f;
        if (params != null) {
            try {
                if (params.containsKey("exposure")) {
                    n = (float) params.getDoubleValue("exposure");
                } else if (params.containsKey("value")) {
                    n = (float) params.getDoubleValue("value");
                } else if (params.containsKey("norm")) {
                    n = (float) params.getDoubleValue("norm");
                }
            } catch (Throwable ignored) {
            }
        }
        float v = h.setExposureCompensationNorm(n);
        if (cb == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("ok", true);
        m.put("buildId", BUILD);
        m.put("exposure", v);
        cb.invoke(m);
    }

    @UniJSMethod(uiThread = true)
    public void getExposure(UniJSCallback cb) {
        SutuiCameraHost h = SutuiCameraComponent.getLastHost();
        if (h == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        if (cb == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("ok", true);
        m.put("buildId", BUILD);
        m.put("exposure", h.getExposureCompensationNorm());
        cb.invoke(m);
    }

    @UniJSMethod(uiThread = true)
    public void openRecorder(JSONObject params, UniJSCallback cb) {
        // 仅记录日志并返回提示，拍摄由页面内的 <sutui-short-video-camera/> 组件完成。
        Log.i(TAG, "openRecorder ignored; use in-page sutui-short-video-camera");
        // The reply has no ok key, only errMsg "use-inpage-component" and the build id.
        Map<String, Object> r = new HashMap<>();
        r.put("errMsg", "use-inpage-component");
        r.put("buildId", BUILD);
        if (cb != null) cb.invoke(r);
    }

    /**
     * Declared with uiThread = false so the media query does not run on the UI thread. limit
     * defaults to 180 and keeps that value if the limit entry cannot be read as an int.
     */
    @UniJSMethod(uiThread = false)
    public void listAlbumMedia(JSONObject params, UniJSCallback cb) {
        int limit = 180;
        if (params != null && params.containsKey("limit")) {
            try {
                limit = params.getIntValue("limit");
            } catch (Throwable ignored) {
            }
        }
        // The context stays null when no SDK instance is attached and is passed on as it is.
        Context ctx = null;
        try {
            if (mUniSDKInstance != null) ctx = mUniSDKInstance.getContext();
        } catch (Throwable ignored) {
        }
        JSONObject r = SutuiAlbumMedia.list(ctx, limit);
        r.put("buildId", BUILD);
        if (cb != null) cb.invoke(r);
    }

    @UniJSMethod(uiThread = false)
    public void ensureAlbumThumbs(JSONObject params, UniJSCallback cb) {
        Context ctx = null;
        try {
            if (mUniSDKInstance != null) ctx = mUniSDKInstance.getContext();
        } catch (Throwable ignored) {
        }
        // items stays null when it is absent or cannot be read as an array;
        // SutuiAlbumMedia.ensureThumbs receives it as it is.
        JSONArray items = null;
        if (params != null) {
            try {
                items = params.getJSONArray("items");
            } catch (Throwable ignored) {
            }
        }
        JSONObject r = SutuiAlbumMedia.ensureThumbs(ctx, items);
        r.put("buildId", BUILD);
        if (cb != null) cb.invoke(r);
    }

    /**
     * A null callback is skipped here, so callers need not check it before replying.
     */
    private void ok(UniJSCallback cb) {
        if (cb == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("ok", true);
        m.put("buildId", BUILD);
        cb.invoke(m);
    }

    /**
     * Failure reply with a machine-readable errCode and a display message; like ok, it sends
     * nothing for a null callback.
     */
    private void fail(UniJSCallback cb, String errCode, String errMsg) {
        if (cb == null) return;
        Map<String, Object> m = new HashMap<>();
        m.put("ok", false);
        m.put("errCode", errCode);
        m.put("errMsg", errMsg);
        m.put("buildId", BUILD);
        cb.invoke(m);
    }
}
