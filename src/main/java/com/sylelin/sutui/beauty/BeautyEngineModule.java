/*
 * Exposes a uni-app module whose JS-callable methods route beauty settings and media jobs to
 * several native targets: the latest camera host from SutuiCameraComponent.getLastHost(), the RTC
 * beauty session singleton, the file preview session singleton and the offline video and image
 * processors. Setters read loosely typed JSON, turn absent keys into sentinels (-1, or -999 for
 * signed items) that mark an item as unchanged, and answer through ok or fail, which both attach
 * the same build string. Most feature entry points first check SutuiBeautyGate.isPluginPresent().
 * Media jobs such as muxing, slideshow encoding, path resolution, audio stripping and
 * concatenation run on their own named threads and reply through the callback, while long jobs
 * also push progress as global events.
 */
package com.sylelin.sutui.beauty;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sylelin.sutui.camera.BeautyPreviewBridge;
import com.sylelin.sutui.camera.BeautyPreviewBridgeLoader;
import com.sylelin.sutui.camera.SutuiBeautyGate;
import com.sylelin.sutui.camera.SutuiCameraComponent;
import com.sylelin.sutui.camera.SutuiCameraHost;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * uni-app 原生美颜模块：相机/RTC 美颜参数下发、文件实时预览、离线处理与媒体工具。
 */
public class BeautyEngineModule extends UniModule {

    /**
     * This flag is reported in every reply built by ok(). It is set true by initEngine when the
     * plugin is present and by a successful startRtcBeautyCapture, and it is cleared by
     * releaseEngine. No method reads it to decide what to do.
     */
    private boolean inited = false;

    /**
     * Without the beauty plugin this answers ok=false with errMsg no-SutuiBeauty and leaves inited
     * untouched. Otherwise it marks the module initialised, registers both texture consumers and
     * answers with fixed engine labels and beautyPluginPresent true. A throw during registration
     * is swallowed, so the reply is ok=true even if a consumer could not be registered.
     */
    @UniJSMethod(uiThread = true)
    public void initEngine(JSONObject args, final UniJSCallback cb) {
        if (!SutuiBeautyGate.isPluginPresent()) {
            Map<String, Object> res = new HashMap<>();
            res.put("ok", false);
            res.put("errMsg", "no-SutuiBeauty");
            res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
            if (cb != null) cb.invoke(res);
            return;
        }
        inited = true;
        try {
            // Both registrations share one try block, so if the first throws, the second consumer
            // is not registered on this call.
            SutuiZegoTextureConsumer.ensureRegistered();
            SutuiVolcTextureConsumer.ensureRegistered();
        } catch (Throwable ignored) {
        }
        Map<String, Object> res = new HashMap<>();
        res.put("ok", true);
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        res.put("engine", "BeautyEngine-M1-facelandmarker478");
        res.put("beautyPluginPresent", true);
        if (cb != null) cb.invoke(res);
    }

    /**
     * Null args or a missing sleep key read as false, which wakes the texture bus and reactivates
     * the consumer. The bus flag and the consumer's active state are kept opposite: sleep=true
     * deactivates the consumer. The reply is always ok.
     */
    @UniJSMethod(uiThread = true)
    public void setBeautyVoiceOnlySleep(JSONObject args, UniJSCallback cb) {
        boolean sleep = args != null && args.getBooleanValue("sleep");
        SutuiBeautyTextureBus.setVoiceOnlySleep(sleep);
        try {
            // ensureRegistered() returns the consumer, so this both registers it on first use and
            // toggles it. A failure here does not undo the bus change made just above.
            SutuiZegoTextureConsumer.ensureRegistered().setActive(!sleep);
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    /** JS 开关：火山纹理消费者是否接入本地纹理总线。 */
    @UniJSMethod(uiThread = true)
    public void setBeautyVolcPush(JSONObject args, UniJSCallback cb) {
        // Enabling also wakes the texture bus. Disabling only deactivates this consumer and leaves
        // the bus sleep flag as it was. A missing enable key counts as false.
        boolean enable = args != null && args.getBooleanValue("enable");
        try {
            SutuiVolcTextureConsumer.ensureRegistered().setActive(enable);
            if (enable) SutuiBeautyTextureBus.setVoiceOnlySleep(false);
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    /**
     * This clears inited, then stops the RTC session and cancels any offline job. Each step has
     * its own try, so one failure does not block the other. The reply is always ok, with inited
     * now false.
     */
    @UniJSMethod(uiThread = true)
    public void releaseEngine(JSONObject args, final UniJSCallback cb) {
        inited = false;
        try {
            SutuiRtcBeautySession.get().stop();
        } catch (Throwable ignored) {
        }
        try {
            SutuiBeautyOfflineSession.get().cancel();
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    /** 启动 RTC 美颜采集，并激活 Zego 纹理消费者。 */
    @UniJSMethod(uiThread = true)
    public void startRtcBeautyCapture(JSONObject args, UniJSCallback cb) {
        // The Activity comes from the uni-app instance context, and a non-Activity context fails
        // with no-activity. front is true when args or the key is absent, so only an explicit
        // front:false passes false. After the session starts, the consumer is activated and then
        // the bus is woken. Any throw along that chain is reported as rtc-start with the exception
        // message, and inited is then left as it was.
        try {
            Activity act = null;
            if (mUniSDKInstance != null) {
                Object c = mUniSDKInstance.getContext();
                if (c instanceof Activity) act = (Activity) c;
            }
            boolean front = args == null || !args.containsKey("front") || args.getBooleanValue("front");
            if (act == null) {
                fail(cb, "no-activity", "无 Activity，无法启动 RTC 美颜采集");
                return;
            }
            SutuiRtcBeautySession.get().start(act, front);
            SutuiZegoTextureConsumer.ensureRegistered().setActive(true);
            SutuiBeautyTextureBus.setVoiceOnlySleep(false);
            inited = true;
            ok(cb);
        } catch (Throwable t) {
            fail(cb, "rtc-start", t.getMessage() != null ? t.getMessage() : "fail");
        }
    }

    /**
     * This stops the RTC session and answers ok even when stopping throws. Unlike releaseEngine,
     * it neither clears inited nor touches the offline session.
     */
    @UniJSMethod(uiThread = true)
    public void stopRtcBeautyCapture(JSONObject args, UniJSCallback cb) {
        try {
            SutuiRtcBeautySession.get().stop();
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    /**
     * setSmooth, setWhiten, setRuddy, setThinFace and setBigEye all funnel into pushOne with an
     * internal key. setWhiten passes white, so pushOne reads value or white, not whiten.
     */
    @UniJSMethod(uiThread = true)
    public void setSmooth(JSONObject args, UniJSCallback cb) {
        pushOne("smooth", args, cb);
    }

    @UniJSMethod(uiThread = true)
    public void setWhiten(JSONObject args, UniJSCallback cb) {
        pushOne("white", args, cb);
    }

    @UniJSMethod(uiThread = true)
    public void setRuddy(JSONObject args, UniJSCallback cb) {
        pushOne("ruddy", args, cb);
    }

    @UniJSMethod(uiThread = true)
    public void setThinFace(JSONObject args, UniJSCallback cb) {
        // pushOne clamps the value to 0..100, so a negative thin-face amount cannot be sent
        // through this method. setBeautyParams passes signed values through optSigned.
        pushOne("thinFace", args, cb);
    }

    /** 小脸（0..100）；同时入栈给离线导出。 */
    @UniJSMethod(uiThread = true)
    public void setSmallFace(JSONObject args, UniJSCallback cb) {
        // smallFace is read as an integer 0..100. When it is absent or negative and a value key
        // exists, value is treated as a 0..1 fraction and scaled: 0.37 gives 37, and 1.5 clamps to
        // 100. A result still below 0 means nothing is applied or stashed.
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        int sf = optInt(args, "smallFace");
        // sf is reset to -1 before the float read, so a failed read leaves the item unchanged
        // rather than carrying over a negative smallFace.
        if (sf < 0 && args != null && args.containsKey("value")) {
            sf = -1;
            try {
                float v = args.getFloatValue("value");
                sf = Math.max(0, Math.min(100, Math.round(v * 100f)));
            } catch (Throwable ignored) {
            }
        }
        // A camera host is optional here. With no host, the value is still stashed for offline
        // export and the call still answers ok.
        if (host != null && sf >= 0) {
            host.setSmallFace(sf);
        }
        // 把本次参数入栈，供离线导出使用。
        if (sf >= 0) {
            try {
                // The stash receives a new object that holds only smallFace. How it combines with
                // earlier stashed keys is left to stashParams.
                JSONObject pend = new JSONObject();
                pend.put("smallFace", sf);
                SutuiBeautyOfflineSession.get().stashParams(pend);
            } catch (Throwable ignored) {
            }
        }
        ok(cb);
    }

    @UniJSMethod(uiThread = true)
    public void setBigEye(JSONObject args, UniJSCallback cb) {
        pushOne("bigEye", args, cb);
    }

    @UniJSMethod(uiThread = true)
    public void setLongLeg(JSONObject args, UniJSCallback cb) {
        // 长腿暂未实现，仅回调成功。
        ok(cb);
    }

    /** 实时相机切换滤镜（兼容 filter / name / filterKey 键）。 */
    @UniJSMethod(uiThread = true)
    public void setFilter(JSONObject args, UniJSCallback cb) {
        // This requires a camera host. The filter key is taken from filter, then name, then
        // filterKey. With none of them the key stays none, so a call carrying only a strength also
        // resets the filter to none.
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        String key = "none";
        if (args != null) {
            if (args.containsKey("filter")) key = args.getString("filter");
            else if (args.containsKey("name")) key = args.getString("name");
            else if (args.containsKey("filterKey")) key = args.getString("filterKey");
        }
        host.setFilterKey(key);
        // filterStrength is an integer 0..100. If it is negative and strength is present, strength
        // is read as a 0..1 fraction, clamped and scaled: 0.6 gives 60 and 1.4 gives 100. A
        // negative filterStrength without strength is passed through unchanged.
        if (args != null && args.containsKey("filterStrength")) {
            try {
                int fs = args.getIntValue("filterStrength");
                if (fs < 0 && args.containsKey("strength")) {
                    float u = Math.max(0f, Math.min(1f, args.getFloatValue("strength")));
                    fs = Math.round(u * 100f);
                }
                host.setFilterStrength(fs);
            } catch (Throwable ignored) {
            }
        } else if (args != null && args.containsKey("strength")) {
            try {
                float u = Math.max(0f, Math.min(1f, args.getFloatValue("strength")));
                host.setFilterStrength(Math.round(u * 100f));
            } catch (Throwable ignored) {
            }
        }
        ok(cb);
    }

    /** 相机与 RTC 同参下发；数值可为 0..1 或 0..100。 */
    @UniJSMethod(uiThread = true)
    public void setParams01(JSONObject a, UniJSCallback cb) {
        // Every value goes through to100, so callers may send 0..1 or 0..100, and absent keys
        // become -1. When a camera host exists it gets the grouped call plus the per-key setters.
        // The RTC session always gets the raw object. The call fails with no-host only when there
        // is no camera host and the RTC session is not running.
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host != null) {
            // 统一换算为 0..100（-1 表示不改）
            int smooth = to100(a, "smooth");
            // Both whiten and white are accepted. to100 takes the first key present, so whiten
            // wins when both are sent.
            int white = to100(a, "whiten", "white");
            int ruddy = to100(a, "ruddy");
            int sharpen = to100(a, "sharpen");
            int contrast = to100(a, "contrast");
            int saturation = to100(a, "saturation");
            int vignette = to100(a, "vignette");
            // to100 clamps to 0..100, so this path only ever sends a non-negative thinFace: a
            // request of -0.3 arrives as 0, not as a reverse slim.
            int thinFace = to100(a, "thinFace", "thin_face");
            // thinFace is signed downstream, where only -999 and below mean unchanged.
            if (thinFace < 0) thinFace = -999;
            int bigEye = to100(a, "bigEye", "big_eye");
            int eyeBright = to100(a, "eyeBright");
            int narrowNose = to100(a, "narrowNose");
            int chin = to100(a, "chin");
            int lipstick = to100(a, "lipstick");
            int blush = to100(a, "blush");
            int whitenTeeth = to100(a, "whitenTeeth");
            int bgSoft = to100(a, "bgSoft");
            int highlight = to100(a, "highlight");
            int contour = to100(a, "contour");
            // Items that were not sent reach the host as -1 (thinFace as -999).
            host.setBeautyParamsExt(smooth, white, ruddy, sharpen, contrast, saturation,
                    vignette, thinFace, bigEye, eyeBright, narrowNose, chin,
                    lipstick, blush, whitenTeeth, bgSoft, highlight, contour, null);
            // 其余单项键按需下发。
            if (a != null) {
                // All per-key setters share one try block. If any one throws, the keys after it in
                // this list are not applied, while the earlier ones stay applied.
                try {
                    if (a.containsKey("tnrAmount")) host.setTnrAmount(to100(a, "tnrAmount"));
                    if (a.containsKey("bodySoft")) host.setBodySoft(to100(a, "bodySoft"));
                    if (a.containsKey("underEye")) host.setUnderEye(to100(a, "underEye"));
                    if (a.containsKey("clear")) host.setClear(to100(a, "clear"));
                    // skinTexture takes priority over textureStrength when both are present.
                    if (a.containsKey("skinTexture") || a.containsKey("textureStrength")) {
                        host.setTextureStrength(a.containsKey("skinTexture") ? to100(a, "skinTexture") : to100(a, "textureStrength"));
                    }
                    if (a.containsKey("skinGrain")) host.setSkinGrain(to100(a, "skinGrain"));
                    if (a.containsKey("smoothFull")) host.setSmoothFull(to100(a, "smoothFull"));
                    if (a.containsKey("deYellow")) host.setDeYellow(to100(a, "deYellow"));
                    // Only the third band of setFreqBands is driven from this key; the first two
                    // are always passed as 0.
                    if (a.containsKey("freqCoarse")) host.setFreqBands(0, 0, to100(a, "freqCoarse"));
                    if (a.containsKey("skinClean")) host.setSkinClean(to100(a, "skinClean"));
                    if (a.containsKey("pinkGlow")) host.setPinkGlow(to100(a, "pinkGlow"));
                    if (a.containsKey("skinElegant")) host.setSkinElegant(to100(a, "skinElegant"));
                    if (a.containsKey("faceColor")) host.setFaceColor(to100(a, "faceColor"));
                    if (a.containsKey("faceFill")) host.setFaceFill(to100(a, "faceFill"));
                    // The four makeup keys travel together: any one of them triggers the call, and
                    // the absent ones are sent as null.
                    if (a.containsKey("lipstickKey") || a.containsKey("blushKey")
                            || a.containsKey("lipFinish") || a.containsKey("blushStyle")) {
                        host.setMakeupKeys(
                                a.containsKey("lipstickKey") ? a.getString("lipstickKey") : null,
                                a.containsKey("blushKey") ? a.getString("blushKey") : null,
                                a.containsKey("lipFinish") ? a.getString("lipFinish") : null,
                                a.containsKey("blushStyle") ? a.getString("blushStyle") : null);
                    }
                    if (a.containsKey("smilesFolds")) host.setSmilesFolds(to100(a, "smilesFolds"));
                    if (a.containsKey("noseRed")) host.setNoseRed(to100(a, "noseRed"));
                    if (a.containsKey("toneGlobal")) host.setToneGlobal(to100(a, "toneGlobal"));
                    if (a.containsKey("toneFace")) host.setToneFace(to100(a, "toneFace"));
                    if (a.containsKey("chromaSmooth")) host.setChromaSmooth(to100(a, "chromaSmooth"));
                    if (a.containsKey("smartLight")) host.setSmartLight(to100(a, "smartLight"));
                    if (a.containsKey("maskFeather")) host.setMaskFeather(to100(a, "maskFeather"));
                    // maskEnable is the one boolean in this list and is passed without scaling.
                    if (a.containsKey("maskEnable")) host.setMaskEnable(a.getBooleanValue("maskEnable"));
                    if (a.containsKey("oilControl")) host.setOilControl(to100(a, "oilControl"));
                    if (a.containsKey("waterGlow")) host.setWaterGlow(to100(a, "waterGlow"));
                    // Any one of the nine feature keys triggers setFeatureBeauty with all nine
                    // values, and to100 supplies -1 for the absent ones. The argument order
                    // follows the setFeatureBeauty parameters, from browEnhance first to lipGloss
                    // last, not the order of the key check.
                    if (a.containsKey("cheekSmooth") || a.containsKey("foreSmooth")
                            || a.containsKey("browEnhance") || a.containsKey("aegyoSal")
                            || a.containsKey("eyelid") || a.containsKey("noseShadow")
                            || a.containsKey("jawContour") || a.containsKey("cheekWhite")
                            || a.containsKey("lipGloss")) {
                        host.setFeatureBeauty(
                                to100(a, "browEnhance"), to100(a, "aegyoSal"), to100(a, "eyelid"),
                                to100(a, "noseShadow"), to100(a, "cheekSmooth"), to100(a, "foreSmooth"),
                                to100(a, "jawContour"), to100(a, "cheekWhite"), to100(a, "lipGloss"));
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            // The RTC session receives the whole object, null included, whether or not a camera
            // host exists. Exceptions are swallowed so they cannot skip the reply.
            SutuiRtcBeautySession.get().applyParamsObject(a);
        } catch (Throwable ignored) {
        }
        // A call with no camera host and a stopped RTC session is reported as no-host, but only
        // after the RTC apply above has already been attempted.
        if (host == null && !SutuiRtcBeautySession.get().isRunning()) {
            fail(cb, "no-host", "自定义相机/RTC 美颜未就绪");
            return;
        }
        ok(cb);
    }

    // Helpers
    private void pushOne(String k, JSONObject a, UniJSCallback cb) {
        // The level comes from value first, then from the item's own key, else 0, so a call with
        // neither key applies 0 rather than leaving the item alone.
        float v = a != null ? (a.containsKey("value") ? a.getFloatValue("value") : a.containsKey(k) ? a.getFloatValue(k) : 0f) : 0f;
        // thinFace is signed, so its unchanged mark is -999 (setParamsExt applies anything above).
        int smooth = -1, white = -1, ruddy = -1, thinFace = -999, bigEye = -1;
        // Unlike to100, this always treats the input as a fraction: 0.42 gives 42, -0.2 gives 0,
        // and 45 gives 4500, which clamps to 100.
        int in100 = Math.max(0, Math.min(100, Math.round(v * 100f)));
        // An unrecognised k leaves every item at its unchanged mark, so nothing changes on either target.
        if ("smooth".equals(k)) smooth = in100;
        else if ("white".equals(k)) white = in100;
        else if ("ruddy".equals(k)) ruddy = in100;
        else if ("thinFace".equals(k)) thinFace = in100;
        else if ("bigEye".equals(k)) bigEye = in100;
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host != null) {
            host.setBeautyParamsExt(smooth, white, ruddy, -1, -1, -1, -1,
                    thinFace, bigEye, -1, -1, -1, -1, -1, -1, -1, null);
        }
        // The RTC session gets the unclamped float v for the chosen item and -1 for every other
        // slot. For example, setBigEye with value 0.5 sends -1, -1, -1, -1, 0.5, -1, -1.
        try {
            SutuiRtcBeautySession.get().applyParams01(
                    "smooth".equals(k) ? v : -1f, "white".equals(k) ? v : -1f,
                    "ruddy".equals(k) ? v : -1f, "thinFace".equals(k) ? v : -1f,
                    "bigEye".equals(k) ? v : -1f, -1f, -1f);
        } catch (Throwable ignored) {
        }
        // Failure is reported only when neither target can take the value. If a host exists, its
        // call above has already run by this point.
        if (host == null && !SutuiRtcBeautySession.get().isRunning()) {
            fail(cb, "no-host", "自定义相机/RTC 美颜未就绪");
            return;
        }
        ok(cb);
    }

    /**
     * This converts through to100 and back to a fraction: 0.25 gives 25 and then 0.25, 40 gives 40
     * and then 0.4, and an absent key stays -1.
     */
    private static float unit(JSONObject a, String... keys) {
        int v = to100(a, keys);
        return v < 0 ? -1f : v / 100f;
    }

    /** 前端归一 0~1 或 0~100 → 内部 0~100 */
    private static int to100(JSONObject a, String... keys) {
        // Keys are tried in order and the first present one wins. If reading it throws, the next
        // key is tried. Values up to 1.0001 count as fractions and larger ones as percentages:
        // 0.35 gives 35, 1 gives 100, 1.5 gives round(1.5)=2, 80 gives 80, 250 clamps to 100 and
        // -0.4 clamps to 0. A percentage of 1 therefore cannot be expressed, because it means full
        // strength.
        if (a == null) return -1;
        for (String k : keys) {
            if (!a.containsKey(k)) continue;
            try {
                float v = a.getFloatValue(k);
                // The small margin above 1 makes a float such as 1.00005 still count as the
                // fraction 1 and give 100 instead of 1.
                if (v <= 1.0001f) {
                    return Math.max(0, Math.min(100, Math.round(v * 100f)));
                }
                return Math.max(0, Math.min(100, Math.round(v)));
            } catch (Throwable ignored) {
            }
        }
        return -1;
    }

    /**
     * This needs a camera host. Without the plugin the level is forced to 0 and the reply is ok
     * with skipped no-SutuiBeauty. Otherwise beautyLevel is passed as an integer, and it is 0 when
     * args is null or, through fastjson getIntValue, when the key is missing.
     */
    @UniJSMethod(uiThread = true)
    public void setBeautyLevel(JSONObject args, UniJSCallback cb) {
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) { fail(cb, "no-host", "自定义相机未就绪"); return; }
        // 无美颜插件：等级固定为 0。
        if (!SutuiBeautyGate.isPluginPresent()) {
            host.setBeautyLevel(0);
            Map<String, Object> res = new HashMap<>();
            res.put("ok", true);
            res.put("skipped", "no-SutuiBeauty");
            res.put("beautyPluginPresent", false);
            res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
            if (cb != null) cb.invoke(res);
            return;
        }
        int lvl = args != null ? args.getIntValue("beautyLevel") : 0;
        host.setBeautyLevel(lvl);
        ok(cb);
    }

    /**
     * Stabilisation defaults to on. With no args, or none of enabled, on or faceStabilize present,
     * the host is told true. The first key present wins, in that order, and a read error keeps
     * true.
     */
    @UniJSMethod(uiThread = true)
    public void setFaceStabilize(JSONObject args, UniJSCallback cb) {
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) {
            fail(cb, "no-host", "自定义相机未就绪");
            return;
        }
        boolean on = true;
        try {
            if (args != null) {
                if (args.containsKey("enabled")) on = args.getBooleanValue("enabled");
                else if (args.containsKey("on")) on = args.getBooleanValue("on");
                else if (args.containsKey("faceStabilize")) on = args.getBooleanValue("faceStabilize");
            }
        } catch (Throwable ignored) {
        }
        host.setFaceStabilize(on);
        ok(cb);
    }

    /**
     * Without the plugin, the filter is reset to none with strength 0 and the reply is still ok.
     * Otherwise filterKey and filterStrength are each applied only when present, so either can be
     * changed alone. The strength is an integer and is not scaled from 0..1.
     */
    @UniJSMethod(uiThread = true)
    public void setFilterKey(JSONObject args, UniJSCallback cb) {
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) { fail(cb, "no-host", "自定义相机未就绪"); return; }
        if (!SutuiBeautyGate.isPluginPresent()) {
            host.setFilterKey("none");
            host.setFilterStrength(0);
            ok(cb);
            return;
        }
        if (args != null && args.containsKey("filterKey")) host.setFilterKey(args.getString("filterKey"));
        if (args != null && args.containsKey("filterStrength")) host.setFilterStrength(optInt(args, "filterStrength"));
        ok(cb);
    }

    /**
     * An absent filterStrength reaches the host as -1 from optInt. The value is taken as an
     * integer and is not scaled from a fraction.
     */
    @UniJSMethod(uiThread = true)
    public void setFilterStrength(JSONObject args, UniJSCallback cb) {
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) { fail(cb, "no-host", "自定义相机未就绪"); return; }
        if (!SutuiBeautyGate.isPluginPresent()) {
            host.setFilterStrength(0);
            ok(cb);
            return;
        }
        host.setFilterStrength(optInt(args, "filterStrength"));
        ok(cb);
    }

    /**
     * The key comes from skinToneKey, else key. The strength comes from skinToneStrength, else
     * strength, as an integer. Absent items reach the host as null and -1.
     */
    @UniJSMethod(uiThread = true)
    public void setSkinTone(JSONObject args, UniJSCallback cb) {
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) { fail(cb, "no-host", "自定义相机未就绪"); return; }
        String key = null;
        int st = -1;
        if (args != null) {
            if (args.containsKey("skinToneKey")) key = args.getString("skinToneKey");
            else if (args.containsKey("key")) key = args.getString("key");
            if (args.containsKey("skinToneStrength")) st = optInt(args, "skinToneStrength");
            else if (args.containsKey("strength")) st = optInt(args, "strength");
        }
        host.setSkinTone(key, st);
        ok(cb);
    }

    /**
     * The id is looked up under styleId, styleKey, id and key, in that order, and is null if none
     * is present. The reply reports what the host's debug map holds under sutuiStyleId after the
     * call, falling back to the requested id or an empty string.
     */
    @UniJSMethod(uiThread = true)
    public void setStylePreset(JSONObject args, UniJSCallback cb) {
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) { fail(cb, "no-host", "自定义相机未就绪"); return; }
        String id = null;
        if (args != null) {
            if (args.containsKey("styleId")) id = args.getString("styleId");
            else if (args.containsKey("styleKey")) id = args.getString("styleKey");
            else if (args.containsKey("id")) id = args.getString("id");
            else if (args.containsKey("key")) id = args.getString("key");
        }
        host.setStylePreset(id);
        // With no callback, the host's debug map is not read at all.
        if (cb == null) return;
        Map<String, Object> res = new HashMap<>();
        res.put("ok", true);
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        Object cur = host.getBeautyDebugMap().get("sutuiStyleId");
        res.put("styleId", cur != null ? cur : (id == null ? "" : id));
        cb.invoke(res);
    }

    /**
     * This follows the same pattern as setStylePreset. The id comes from nodeId, then effectNode,
     * then id, and the reply echoes the debug map entry sutuiEffectNode.
     */
    @UniJSMethod(uiThread = true)
    public void setEffectNode(JSONObject args, UniJSCallback cb) {
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) { fail(cb, "no-host", "自定义相机未就绪"); return; }
        String id = null;
        if (args != null) {
            if (args.containsKey("nodeId")) id = args.getString("nodeId");
            else if (args.containsKey("effectNode")) id = args.getString("effectNode");
            else if (args.containsKey("id")) id = args.getString("id");
        }
        host.setEffectNode(id);
        if (cb == null) return;
        Map<String, Object> res = new HashMap<>();
        res.put("ok", true);
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        Object cur = host.getBeautyDebugMap().get("sutuiEffectNode");
        res.put("effectNode", cur != null ? cur : (id == null ? "" : id));
        cb.invoke(res);
    }

    /**
     * This reports fixed backend and face-engine labels plus the live plugin check. It needs no
     * host and always answers ok.
     */
    @UniJSMethod(uiThread = true)
    public void getBeautyBackend(JSONObject args, UniJSCallback cb) {
        Map<String, Object> res = new HashMap<>();
        res.put("ok", true);
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        res.put("backend", "sutui-glsl");
        res.put("faceEng", "facelandmarker478");
        res.put("beautyPluginPresent", SutuiBeautyGate.isPluginPresent());
        if (cb != null) cb.invoke(res);
    }

    /**
     * Without the plugin this answers ok with warmed false. With a camera host, the host warms
     * itself. Without a host, a throwaway bridge is built on the Application context, warmed, and
     * released in finally. ok then reflects only whether that context was found, and warmed is set
     * only when a bridge was created and its warmup returned. A throw from warmup propagates after
     * release and becomes warmup-failed.
     */
    @UniJSMethod(uiThread = true)
    public void warmupBeautyEngines(JSONObject args, UniJSCallback cb) {
        try {
            Map<String, Object> res = new HashMap<>();
            res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
            res.put("beautyPluginPresent", SutuiBeautyGate.isPluginPresent());
            if (!SutuiBeautyGate.isPluginPresent()) {
                res.put("ok", true);
                res.put("warmed", false);
                res.put("skipped", "no-SutuiBeauty");
                if (cb != null) cb.invoke(res);
                return;
            }
            SutuiCameraHost host = SutuiCameraComponent.getLastHost();
            if (host != null) {
                host.warmupBeautyEngines();
                res.put("ok", true);
                res.put("warmed", true);
            } else {
                // 尚无相机宿主：用进程级 Application Context 构造一次桥接做资产暖机。
                Context appCtx = null;
                try {
                    // android.app.ActivityThread.currentApplication is not public SDK API, so it
                    // is reached by reflection. Any failure leaves appCtx null, and the reply is
                    // ok=false with no warmed key.
                    Class<?> at = Class.forName("android.app.ActivityThread");
                    Object app = at.getMethod("currentApplication").invoke(null);
                    if (app instanceof Context) appCtx = (Context) app;
                } catch (Throwable ignored) {}
                if (appCtx != null) {
                    BeautyPreviewBridge bridge = BeautyPreviewBridgeLoader.create(appCtx);
                    if (bridge != null) {
                        try { bridge.warmupAssets(appCtx.getApplicationContext()); res.put("warmed", true); }
                        finally { bridge.release(); }
                    }
                }
                res.put("ok", appCtx != null);
            }
            if (cb != null) cb.invoke(res);
        } catch (Throwable t) {
            fail(cb, "warmup-failed", t.getMessage() != null ? t.getMessage() : "warmup-failed");
        }
    }

    /** 返回美颜调试信息（来自相机宿主或文件预览会话）。 */
    @UniJSMethod(uiThread = true)
    public void getBeautyDebug(JSONObject args, UniJSCallback cb) {
        // Debug data comes from the first available source: the camera host's debug map, then the
        // file preview session's map while it runs, and otherwise a placeholder map. The
        // placeholder has ok=false, face centre 0.5,0.5, zero sizes and levels, and multiplier
        // 1.0. Every reply then gets buildId and the livePreview flag added.
        Map<String, Object> res;
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host != null) {
            res = host.getBeautyDebugMap();
            res.put("ok", true);
        } else if (SutuiBeautyFilePreviewSession.get().isRunning()) {
            res = SutuiBeautyFilePreviewSession.get().debugMap();
            res.put("ok", true);
            res.put("errMsg", "");
        } else {
            res = new HashMap<>();
            res.put("ok", false);
            res.put("errMsg", "no-host");
            res.put("hasFace", false);
            res.put("fade", 0f);
            res.put("faceCx", 0.5f);
            res.put("faceCy", 0.5f);
            res.put("faceHw", 0f);
            res.put("smooth", 0);
            res.put("white", 0);
            res.put("engineTag", "none");
            res.put("mul", 1.0f);
            res.put("uSmoothLoc", -1);
        }
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        res.put("livePreview", SutuiBeautyFilePreviewSession.get().isRunning());
        if (cb != null) cb.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void setBeautyParams(JSONObject args, UniJSCallback cb) {
        // Values here are plain integers read by optInt, with no 0..1 scaling as in setParams01,
        // so send 0..100. Without a camera host nothing goes to a camera. The whole object goes to
        // the file preview if it is running and is stashed for offline export, and the reply marks
        // itself deferred and offline.
        SutuiCameraHost host = SutuiCameraComponent.getLastHost();
        if (host == null) {
            // 无相机：下发给文件预览会话，并入栈给离线导出。
            try {
                if (SutuiBeautyFilePreviewSession.get().isRunning()) {
                    SutuiBeautyFilePreviewSession.get().applyParams(args);
                }
            } catch (Throwable ignored) {}
            try {
                SutuiBeautyOfflineSession.get().stashParams(args);
            } catch (Throwable ignored) {}
            Map<String, Object> res = new HashMap<>();
            res.put("ok", true);
            res.put("deferred", true);
            res.put("offline", true);
            res.put("livePreview", SutuiBeautyFilePreviewSession.get().isRunning());
            res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
            if (cb != null) cb.invoke(res);
            return;
        }
        if (!SutuiBeautyGate.isPluginPresent()) {
            // Without the plugin, every grouped item is zeroed, including thinFace and chin, and
            // faceRestrict is true. The per-key setters below are not reached.
            host.setBeautyParamsExt(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, true);
            Map<String, Object> res = new HashMap<>();
            res.put("ok", true);
            res.put("skipped", "no-SutuiBeauty");
            res.put("beautyPluginPresent", false);
            res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
            if (cb != null) cb.invoke(res);
            return;
        }
        // 0..100（-1 表示不改；thinFace/chin 带符号，-999 表示不改）
        int smooth = optInt(args, "smooth");
        int white = optInt(args, "white");
        int ruddy = optInt(args, "ruddy");
        int sharpen = optInt(args, "sharpen");
        int contrast = optInt(args, "contrast");
        int saturation = optInt(args, "saturation");
        int vignette = optInt(args, "vignette");
        // thinFace and chin use optSigned, so negative values pass through and only an absent or
        // unreadable key gives -999.
        int thinFace = optSigned(args, "thinFace");
        int bigEye = optInt(args, "bigEye");
        int eyeBright = optInt(args, "eyeBright");
        int narrowNose = optInt(args, "narrowNose");
        int chin = optSigned(args, "chin");
        int lipstick = optInt(args, "lipstick");
        int blush = optInt(args, "blush");
        int whitenTeeth = optInt(args, "whitenTeeth");
        int bgSoft = optInt(args, "bgSoft");
        int highlight = optInt(args, "highlight");
        int contour = optInt(args, "contour");
        // faceRestrict stays null when neither key is sent. An explicit faceRestrict wins.
        // Otherwise a beautyMode of landscape or scene, in any letter case, gives false, and any
        // other non-null mode, such as portrait, gives true.
        Boolean faceRestrict = null;
        if (args != null) {
            try {
                if (args.containsKey("faceRestrict")) {
                    faceRestrict = args.getBooleanValue("faceRestrict");
                } else if (args.containsKey("beautyMode")) {
                    String bm = args.getString("beautyMode");
                    if (bm != null) faceRestrict = !("landscape".equalsIgnoreCase(bm)
                            || "scene".equalsIgnoreCase(bm));
                }
            } catch (Throwable ignored) {
            }
        }
        host.setBeautyParamsExt(smooth, white, ruddy, sharpen, contrast, saturation,
                vignette, thinFace, bigEye, eyeBright, narrowNose, chin,
                lipstick, blush, whitenTeeth, bgSoft, highlight, contour, faceRestrict);
        // setBeautyParamsExt 不携带的参数，按键单独下发。
        if (args != null) {
            // As in setParams01, the per-key setters share one try, so a throw from one setter
            // stops every key after it in this sequence.
            try {
                if (args.containsKey("meshViz")) {
                    host.setMeshViz(args.getBooleanValue("meshViz"));
                }
                if (args.containsKey("tnrAmount")) {
                    host.setTnrAmount(optInt(args, "tnrAmount"));
                }
                if (args.containsKey("bodySoft")) {
                    host.setBodySoft(optInt(args, "bodySoft"));
                }
                if (args.containsKey("toneGlobal")) {
                    host.setToneGlobal(optInt(args, "toneGlobal"));
                }
                if (args.containsKey("toneFace")) {
                    host.setToneFace(optInt(args, "toneFace"));
                }
                // filterStrength can also be set through this bulk call, as an integer.
                if (args.containsKey("filterStrength")) {
                    host.setFilterStrength(optInt(args, "filterStrength"));
                }
                if (args.containsKey("oilControl")) {
                    host.setOilControl(optInt(args, "oilControl"));
                }
                if (args.containsKey("waterGlow")) {
                    host.setWaterGlow(optInt(args, "waterGlow"));
                }
                if (args.containsKey("underEye")) {
                    host.setUnderEye(optInt(args, "underEye"));
                }
                if (args.containsKey("clear")) {
                    host.setClear(optInt(args, "clear"));
                }
                // skinTexture takes priority over textureStrength here as well.
                if (args.containsKey("skinTexture") || args.containsKey("textureStrength")) {
                    host.setTextureStrength(
                            args.containsKey("skinTexture") ? optInt(args, "skinTexture") : optInt(args, "textureStrength"));
                }
                if (args.containsKey("skinGrain")) host.setSkinGrain(optInt(args, "skinGrain"));
                if (args.containsKey("smoothFull")) host.setSmoothFull(optInt(args, "smoothFull"));
                if (args.containsKey("deYellow")) host.setDeYellow(optInt(args, "deYellow"));
                if (args.containsKey("freqCoarse")) host.setFreqBands(0, 0, optInt(args, "freqCoarse"));
                if (args.containsKey("skinClean")) host.setSkinClean(optInt(args, "skinClean"));
                if (args.containsKey("pinkGlow")) host.setPinkGlow(optInt(args, "pinkGlow"));
                if (args.containsKey("skinElegant")) host.setSkinElegant(optInt(args, "skinElegant"));
                if (args.containsKey("faceColor")) host.setFaceColor(optInt(args, "faceColor"));
                if (args.containsKey("faceFill")) host.setFaceFill(optInt(args, "faceFill"));
                // 唇妆/腮红色号与质感。
                if (args.containsKey("lipstickKey") || args.containsKey("blushKey")
                        || args.containsKey("lipFinish") || args.containsKey("blushStyle")) {
                    host.setMakeupKeys(
                            args.containsKey("lipstickKey") ? args.getString("lipstickKey") : null,
                            args.containsKey("blushKey") ? args.getString("blushKey") : null,
                            args.containsKey("lipFinish") ? args.getString("lipFinish") : null,
                            args.containsKey("blushStyle") ? args.getString("blushStyle") : null);
                }
                if (args.containsKey("smilesFolds")) host.setSmilesFolds(optInt(args, "smilesFolds"));
                if (args.containsKey("noseRed")) host.setNoseRed(optInt(args, "noseRed"));
                if (args.containsKey("hairDeepen")) host.setHairDeepen(optInt(args, "hairDeepen"));
                if (args.containsKey("browFade")) host.setBrowFade(optInt(args, "browFade"));
                if (args.containsKey("beardFade")) host.setBeardFade(optInt(args, "beardFade"));
                if (args.containsKey("browEnhance") || args.containsKey("aegyoSal") || args.containsKey("eyelid")
                        || args.containsKey("noseShadow") || args.containsKey("cheekSmooth") || args.containsKey("foreSmooth")
                        || args.containsKey("jawContour") || args.containsKey("cheekWhite") || args.containsKey("lipGloss")) {
                    host.setFeatureBeauty(
                            optInt(args, "browEnhance"), optInt(args, "aegyoSal"), optInt(args, "eyelid"),
                            optInt(args, "noseShadow"), optInt(args, "cheekSmooth"), optInt(args, "foreSmooth"),
                            optInt(args, "jawContour"), optInt(args, "cheekWhite"), optInt(args, "lipGloss"));
                }
                if (args.containsKey("chromaSmooth")) host.setChromaSmooth(optInt(args, "chromaSmooth"));
                if (args.containsKey("smartLight")) host.setSmartLight(optInt(args, "smartLight"));
                if (args.containsKey("maskFeather")) host.setMaskFeather(optInt(args, "maskFeather"));
                if (args.containsKey("maskEnable")) host.setMaskEnable(args.getBooleanValue("maskEnable"));
                // Skin tone is applied when either its key or its strength is present, and the
                // missing one arrives as null or -1.
                if (args.containsKey("skinToneKey") || args.containsKey("skinToneStrength")) {
                    host.setSkinTone(
                            args.containsKey("skinToneKey") ? args.getString("skinToneKey") : null,
                            args.containsKey("skinToneStrength") ? optInt(args, "skinToneStrength") : -1);
                }
                // styleId takes priority over styleKey. The id and key fallbacks of setStylePreset
                // are not read here.
                if (args.containsKey("styleId") || args.containsKey("styleKey")) {
                    host.setStylePreset(args.getString(args.containsKey("styleId") ? "styleId" : "styleKey"));
                }
                // effectNode takes priority over nodeId, which is the reverse of the order
                // setEffectNode uses.
                if (args.containsKey("effectNode") || args.containsKey("nodeId")) {
                    host.setEffectNode(args.getString(args.containsKey("effectNode") ? "effectNode" : "nodeId"));
                }
                // 变形开关：reshapeEnable 优先，其次 reshape。
                if (args.containsKey("reshapeEnable")) {
                    host.setReshapeEnable(args.getBooleanValue("reshapeEnable"));
                } else if (args.containsKey("reshape")) {
                    host.setReshapeEnable(args.getBooleanValue("reshape"));
                }
                // smallFace is applied last and, unlike in setSmallFace, is not stashed for
                // offline export.
                if (args.containsKey("smallFace")) host.setSmallFace(optInt(args, "smallFace"));
            } catch (Throwable ignored) {
            }
        }
        ok(cb);
    }

    /** 无相机时对本地视频/图片做文件级实时美颜预览；图片先编码为短视频。 */
    @UniJSMethod(uiThread = true)
    public void startFileBeautyPreview(JSONObject args, UniJSCallback cb) {
        // This requires the plugin and an Activity context. The source is src, else path. loop and
        // playAudio default to true and stillImage to false. Beauty params come from a nested
        // beautyParams object or, failing that, from the whole args object, so flat keys work too.
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        Activity act = null;
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx instanceof Activity) act = (Activity) ctx;
        if (act == null) {
            fail(cb, "no-activity", "无 Activity");
            return;
        }
        String src = args != null ? args.getString("src") : null;
        if (src == null || src.length() == 0) {
            src = args != null ? args.getString("path") : null;
        }
        boolean loop = true;
        boolean playAudio = true;
        boolean holdStill = false;
        try {
            if (args != null && args.containsKey("loop")) loop = args.getBooleanValue("loop");
            if (args != null && args.containsKey("playAudio")) playAudio = args.getBooleanValue("playAudio");
            if (args != null && args.containsKey("stillImage")) holdStill = args.getBooleanValue("stillImage");
        } catch (Throwable ignored) {
        }
        JSONObject beautyParams = null;
        try {
            if (args != null && args.containsKey("beautyParams")) {
                Object v = args.get("beautyParams");
                if (v instanceof JSONObject) beautyParams = (JSONObject) v;
            }
            if (beautyParams == null && args != null) beautyParams = args;
        } catch (Throwable ignored) {
        }
        JSONObject layout = null;
        // layout is the nested layout object if one is given. Otherwise it is assembled from flat
        // keys when any of them exists, preferring layoutLeft over left and likewise for top,
        // width and height, each read as an integer. With no layout keys at all, it stays null.
        try {
            if (args != null) {
                Object lo = args.get("layout");
                if (lo instanceof JSONObject) {
                    layout = (JSONObject) lo;
                } else if (args.containsKey("left") || args.containsKey("top")
                        || args.containsKey("width") || args.containsKey("height")
                        || args.containsKey("layoutLeft") || args.containsKey("layoutTop")
                        || args.containsKey("layoutWidth") || args.containsKey("layoutHeight")) {
                    layout = new JSONObject();
                    if (args.containsKey("layoutLeft")) layout.put("left", args.getIntValue("layoutLeft"));
                    else if (args.containsKey("left")) layout.put("left", args.getIntValue("left"));
                    if (args.containsKey("layoutTop")) layout.put("top", args.getIntValue("layoutTop"));
                    else if (args.containsKey("top")) layout.put("top", args.getIntValue("top"));
                    if (args.containsKey("layoutWidth")) layout.put("width", args.getIntValue("layoutWidth"));
                    else if (args.containsKey("width")) layout.put("width", args.getIntValue("width"));
                    if (args.containsKey("layoutHeight")) layout.put("height", args.getIntValue("layoutHeight"));
                    else if (args.containsKey("height")) layout.put("height", args.getIntValue("height"));
                }
            }
        } catch (Throwable ignored) {
        }
        // Any running offline job is cancelled before the preview starts. processOfflineVideo does
        // the converse and stops the preview.
        try {
            SutuiBeautyOfflineSession.get().cancel();
        } catch (Throwable ignored) {
        }
        // These final copies are needed because act is reassigned above, and the worker thread and
        // UI runnable below must capture fixed values.
        final Activity activityForStart = act;
        final JSONObject beautyParamsFinal = beautyParams;
        final JSONObject layoutFinal = layout;
        // 预览播放结束时向前端发全局事件。
        SutuiBeautyFilePreviewSession.get().setEndedCallback(() -> {
            // If the uni-app instance is gone when playback ends, the event is dropped silently.
            try {
                if (mUniSDKInstance == null) return;
                Map<String, Object> ev = new HashMap<>();
                ev.put("ended", true);
                ev.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                mUniSDKInstance.fireGlobalEventCallback("sutuiBeautyFilePreviewEnded", ev);
            } catch (Throwable ignored) {
            }
        });
        // Progress events carry the playback position and face data. meshOk is true when meshCount
        // reaches 100, so 478 gives true and 0 gives false.
        SutuiBeautyFilePreviewSession.get().setProgressCallback((currentMs, durationMs, hasFace, meshCount) -> {
            try {
                if (mUniSDKInstance == null) return;
                Map<String, Object> ev = new HashMap<>();
                ev.put("currentMs", currentMs);
                ev.put("durationMs", durationMs);
                ev.put("hasFace", hasFace);
                ev.put("meshCount", meshCount);
                ev.put("meshOk", meshCount >= 100);
                ev.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                mUniSDKInstance.fireGlobalEventCallback("sutuiBeautyFilePreviewProgress", ev);
            } catch (Throwable ignored) {
            }
        });
        // The source is resolved to a local file where possible, and the original string is kept
        // otherwise. The still-image check and the player therefore see the same path.
        String local = SutuiMediaPath.toLocalFile(ctx, src);
        if (local == null || local.length() == 0) local = src;
        // Either stillImage:true or an image extension sends the source down the still path. That
        // path encodes the clip off the UI thread and replies only after the clip exists and the
        // preview has started.
        if (holdStill || looksLikeStillImage(local)) {
            final String stillSrc = local;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Encoding runs on this worker thread, so a failure calls fail from here
                        // rather than from the UI thread.
                        final String videoPath = prepareStillPreviewMp4(ctx, stillSrc);
                        if (videoPath == null || videoPath.length() == 0) {
                            fail(cb, "still-preview-fail", "静帧实时预览准备失败");
                            return;
                        }
                        activityForStart.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The still clip is always looped with audio off, whatever the
                                // caller passed for loop and playAudio.
                                SutuiBeautyFilePreviewSession.get().start(activityForStart, videoPath, beautyParamsFinal, true, false, layoutFinal);
                                Map<String, Object> res = new HashMap<>();
                                res.put("ok", true);
                                res.put("live", true);
                                res.put("still", true);
                                res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                                if (cb != null) cb.invoke(res);
                            }
                        });
                    } catch (Throwable t) {
                        fail(cb, "still-preview-fail", t.getMessage() != null ? t.getMessage() : "still-fail");
                    }
                }
            }, "sutui-still-live").start();
            return;
        }
        // A video source starts at once on the calling UI thread, with the caller's loop and
        // playAudio settings.
        SutuiBeautyFilePreviewSession.get().start(act, local, beautyParams, loop, playAudio, layout);
        Map<String, Object> res = new HashMap<>();
        res.put("ok", true);
        res.put("live", true);
        res.put("still", false);
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        if (cb != null) cb.invoke(res);
    }

    /**
     * The decision rests on the extension only, after trimming, lower-casing and cutting
     * everything from the first question mark: photo.JPG?x=1 becomes photo.jpg and matches. A
     * question mark at index 0 is not cut.
     */
    private static boolean looksLikeStillImage(String path) {
        if (path == null) return false;
        String p = path.trim().toLowerCase();
        int q = p.indexOf('?');
        if (q > 0) p = p.substring(0, q);
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png")
                || p.endsWith(".webp") || p.endsWith(".heic") || p.endsWith(".heif");
    }

    /** 静帧图片编码为短视频（按源文件缓存），供文件实时预览使用。 */
    private static String prepareStillPreviewMp4(Context ctx, String imagePath) {
        // Each source path maps to one cache file named from the hex of its hash code. The cached
        // clip is reused when it is over 1024 bytes and not older than the image. A newer image or
        // a tiny file triggers a fresh encode as a single-image clip with a 2000 hold and the hold
        // effect.
        if (ctx == null) return null;
        String local = SutuiMediaPath.toLocalFile(ctx, imagePath);
        if (local == null || local.length() == 0) return null;
        File src = new File(local);
        if (!src.isFile()) return null;
        File out = new File(ctx.getCacheDir(), "sutui_still_hold_" + Integer.toHexString(local.hashCode()) + ".mp4");
        if (out.isFile() && out.length() > 1024 && out.lastModified() >= src.lastModified()) {
            return out.getAbsolutePath();
        }
        List<String> paths = new ArrayList<>();
        paths.add(local);
        boolean ok = SutuiImagesToVideo.encode(paths, out.getAbsolutePath(), 2000, "hold", true);
        // A false return, a missing output file or an empty one all yield null, which the caller
        // turns into still-preview-fail.
        if (!ok || !out.isFile() || out.length() <= 0) return null;
        return out.getAbsolutePath();
    }

    /**
     * This stops the preview and answers ok even if stopping throws.
     */
    @UniJSMethod(uiThread = true)
    public void stopFileBeautyPreview(JSONObject args, UniJSCallback cb) {
        try {
            SutuiBeautyFilePreviewSession.get().stop();
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    /**
     * The default is to pause. paused, then pause, is read if present, so {paused:false} resumes.
     * The reply is ok even when the session throws.
     */
    @UniJSMethod(uiThread = true)
    public void pauseFileBeautyPreview(JSONObject args, UniJSCallback cb) {
        boolean paused = true;
        try {
            if (args != null && args.containsKey("paused")) {
                paused = args.getBooleanValue("paused");
            } else if (args != null && args.containsKey("pause")) {
                paused = args.getBooleanValue("pause");
            }
        } catch (Throwable ignored) {
        }
        try {
            SutuiBeautyFilePreviewSession.get().setPaused(paused);
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    /**
     * This requires the plugin and an Activity, and it stops any file preview first. As with the
     * preview, params come from beautyParams or else the whole args. Progress goes out as the
     * global event sutuiBeautyOfflineProgress with percent and a non-null stage, and the result or
     * error comes through cb from the session callback.
     */
    @UniJSMethod(uiThread = true)
    public void processOfflineVideo(JSONObject args, final UniJSCallback cb) {
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        Activity act = null;
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx instanceof Activity) act = (Activity) ctx;
        if (act == null) {
            fail(cb, "no-activity", "无 Activity");
            return;
        }
        try {
            SutuiBeautyFilePreviewSession.get().stop();
        } catch (Throwable ignored) {
        }
        String src = args != null ? args.getString("src") : null;
        // src and out are handed to the session as given, unchecked, unresolved and possibly null.
        String out = args != null ? args.getString("out") : null;
        JSONObject beautyParams = null;
        try {
            if (args != null && args.containsKey("beautyParams")) {
                Object v = args.get("beautyParams");
                if (v instanceof JSONObject) beautyParams = (JSONObject) v;
            }
        } catch (Throwable ignored) {
        }
        if (beautyParams == null) beautyParams = args;
        SutuiBeautyOfflineSession.get().process(act, src, out, beautyParams,
                new SutuiBeautyOfflineSession.Callback() {
                    @Override
                    public void onProgress(int percent, String stage) {
                        try {
                            if (mUniSDKInstance == null) return;
                            Map<String, Object> push = new HashMap<>();
                            push.put("percent", percent);
                            push.put("stage", stage == null ? "" : stage);
                            mUniSDKInstance.fireGlobalEventCallback("sutuiBeautyOfflineProgress", push);
                        } catch (Throwable ignored) {
                        }
                    }

                    @Override
                    public void onFinished(String outPath) {
                        Map<String, Object> res = new HashMap<>();
                        res.put("ok", true);
                        res.put("outPath", outPath);
                        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                        if (cb != null) cb.invoke(res);
                    }

                    @Override
                    public void onError(String msg) {
                        fail(cb, "offline-fail", msg == null ? "offline-fail" : msg);
                    }
                });
    }

    @UniJSMethod(uiThread = true)
    public void cancelOfflineVideo(JSONObject args, UniJSCallback cb) {
        try {
            SutuiBeautyOfflineSession.get().cancel();
        } catch (Throwable ignored) {
        }
        ok(cb);
    }

    /** 离线单张图片美颜。 */
    @UniJSMethod(uiThread = true)
    public void processOfflineImage(JSONObject args, final UniJSCallback cb) {
        // This follows the same flow as processOfflineVideo but goes through
        // SutuiBeautyOfflineImage, which also receives the context. It does not stop the file
        // preview, and it reports errors as offline-image-fail. Its progress uses the same
        // sutuiBeautyOfflineProgress event name as video jobs.
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        Activity act = null;
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx instanceof Activity) act = (Activity) ctx;
        if (act == null) {
            fail(cb, "no-activity", "无 Activity");
            return;
        }
        String src = args != null ? args.getString("src") : null;
        String out = args != null ? args.getString("out") : null;
        JSONObject beautyParams = null;
        try {
            if (args != null && args.containsKey("beautyParams")) {
                Object v = args.get("beautyParams");
                if (v instanceof JSONObject) beautyParams = (JSONObject) v;
            }
        } catch (Throwable ignored) {
        }
        if (beautyParams == null) beautyParams = args;
        SutuiBeautyOfflineImage.process(act, ctx, src, out, beautyParams,
                new SutuiBeautyOfflineImage.Callback() {
                    @Override
                    public void onProgress(int percent, String stage) {
                        try {
                            if (mUniSDKInstance == null) return;
                            Map<String, Object> push = new HashMap<>();
                            push.put("percent", percent);
                            push.put("stage", stage == null ? "" : stage);
                            mUniSDKInstance.fireGlobalEventCallback("sutuiBeautyOfflineProgress", push);
                        } catch (Throwable ignored) {
                        }
                    }

                    @Override
                    public void onFinished(String outPath) {
                        Map<String, Object> res = new HashMap<>();
                        res.put("ok", true);
                        res.put("outPath", outPath);
                        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                        if (cb != null) cb.invoke(res);
                    }

                    @Override
                    public void onError(String msg) {
                        fail(cb, "offline-image-fail", msg == null ? "offline-image-fail" : msg);
                    }
                });
    }

    /** 给视频叠加背景音乐；在工作线程执行。 */
    @UniJSMethod(uiThread = false)
    public void muxBgm(JSONObject args, final UniJSCallback cb) {
        // Although declared with uiThread=false, this still runs the work on its own sutui-mux-bgm
        // thread. video falls back to src and bgm falls back to music, and both are required.
        // Without out, the result goes to sutui_mux_<millis>.mp4 in the cache dir, or under
        // /data/local/tmp when there is no context. The output path is fixed before the thread
        // starts and is returned as outPath.
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        final Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        String videoArg = args != null ? args.getString("video") : null;
        if (videoArg == null || videoArg.length() == 0) {
            videoArg = args != null ? args.getString("src") : null;
        }
        final String videoF = videoArg;
        String bgmArg = args != null ? args.getString("bgm") : null;
        if (bgmArg == null || bgmArg.length() == 0) {
            bgmArg = args != null ? args.getString("music") : null;
        }
        final String bgmF = bgmArg;
        String outArg = args != null ? args.getString("out") : null;
        if (videoF == null || videoF.length() == 0 || bgmF == null || bgmF.length() == 0) {
            fail(cb, "bad-args", "需要 video 与 bgm");
            return;
        }
        final String outF = (outArg != null && outArg.length() != 0) ? outArg
                : ((ctx != null ? ctx.getCacheDir().getAbsolutePath() : "/data/local/tmp") + "/sutui_mux_" + System.currentTimeMillis() + ".mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    // Both inputs are resolved to local files before muxing, and an empty
                    // resolution fails with mux-fail.
                    String v = SutuiMediaPath.toLocalFile(ctx, videoF);
                    String b = SutuiMediaPath.toLocalFile(ctx, bgmF);
                    if (v.length() == 0 || b.length() == 0) {
                        fail(cb, "mux-fail", "无法读取视频或配乐文件");
                        return;
                    }
                    ok = SutuiBgmMuxer.mux(v, b, outF);
                } catch (Throwable t) {
                    fail(cb, "mux-fail", t.getMessage() != null ? t.getMessage() : "mux-fail");
                    return;
                }
                // On a false return, the muxer's static lastError supplies the message. Being
                // static, it holds the latest failure from any caller, including stripVideoAudio.
                if (!ok) {
                    String err = SutuiBgmMuxer.lastError;
                    fail(cb, "mux-fail", (err != null && err.length() > 0) ? err : "叠配乐失败");
                    return;
                }
                Map<String, Object> res = new HashMap<>();
                res.put("ok", true);
                res.put("outPath", outF);
                res.put("burned", true);
                res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                if (cb != null) cb.invoke(res);
            }
        }, "sutui-mux-bgm").start();
    }

    /** 多图合成视频；在工作线程执行。 */
    @UniJSMethod(uiThread = false)
    public void imagesToVideo(JSONObject args, final UniJSCallback cb) {
        // paths is required. Entries are trimmed and blanks are dropped, so [" a.jpg ", "", null]
        // leaves one path. The defaults are holdMs 2500, effect mix (with effectStyle as the
        // fallback key) and fast false. The reply's imageCount counts accepted input paths, not
        // the number resolved locally.
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        final Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        final JSONArray arr = args != null ? args.getJSONArray("paths") : null;
        if (arr == null || arr.isEmpty()) {
            fail(cb, "bad-args", "需要 paths");
            return;
        }
        final List<String> paths = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            String s = arr.getString(i);
            if (s != null && s.trim().length() > 0) paths.add(s.trim());
        }
        if (paths.isEmpty()) {
            fail(cb, "bad-args", "paths 为空");
            return;
        }
        int holdMs = 2500;
        String effect = "mix";
        boolean fast = false;
        try {
            // holdMs is passed on as read, with no range check.
            if (args != null && args.containsKey("holdMs")) holdMs = args.getIntValue("holdMs");
        } catch (Throwable ignored) {
        }
        try {
            String e = args != null ? args.getString("effect") : null;
            if (e == null || e.length() == 0) e = args != null ? args.getString("effectStyle") : null;
            if (e != null && e.trim().length() > 0) effect = e.trim();
        } catch (Throwable ignored) {
        }
        try {
            if (args != null) fast = args.getBooleanValue("fast");
        } catch (Throwable ignored) {
        }
        String outArg = args != null ? args.getString("out") : null;
        final int holdF = holdMs;
        final String effectF = effect;
        final boolean fastF = fast;
        final String outF = (outArg != null && outArg.length() != 0) ? outArg
                : ((ctx != null ? ctx.getCacheDir().getAbsolutePath() : "/data/local/tmp") + "/sutui_slides_" + System.currentTimeMillis() + ".mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    // The job fails only when the resolved list is empty.
                    List<String> local = SutuiMediaPath.toLocalFiles(ctx, paths);
                    if (local.isEmpty()) {
                        fail(cb, "slides-fail", "无法读取图片（content/file）");
                        return;
                    }
                    ok = SutuiImagesToVideo.encode(local, outF, holdF, effectF, fastF);
                } catch (Throwable t) {
                    fail(cb, "slides-fail", t.getMessage() != null ? t.getMessage() : "slides-fail");
                    return;
                }
                if (!ok) {
                    String err = SutuiImagesToVideo.lastError;
                    fail(cb, "slides-fail", (err != null && err.length() > 0) ? err : "多图合成失败");
                    return;
                }
                Map<String, Object> res = new HashMap<>();
                res.put("ok", true);
                res.put("outPath", outF);
                res.put("imageCount", paths.size());
                res.put("effect", effectF);
                res.put("fast", fastF);
                res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                if (cb != null) cb.invoke(res);
            }
        }, "sutui-images-to-video").start();
    }

    /** 把 content:/file: 等路径解析为本地文件路径。 */
    @UniJSMethod(uiThread = false)
    public void resolveLocalMediaPath(JSONObject args, UniJSCallback cb) {
        // There are two modes. With a non-empty paths array, the non-blank entries are resolved on
        // a worker thread and the reply lists results in input order. An unresolved entry keeps
        // its original string, and ok is always true. Otherwise a single path, or src, is
        // resolved, ok reports whether it resolved, and both outPath and path carry the result.
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        final Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        final JSONArray arr = args != null ? args.getJSONArray("paths") : null;
        if (arr != null && arr.size() > 0) {
            final List<String> paths = new ArrayList<>();
            for (int j = 0; j < arr.size(); j++) {
                try {
                    String p = arr.getString(j);
                    if (p != null && p.trim().length() > 0) paths.add(p.trim());
                } catch (Throwable ignored) {
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> outs = new ArrayList<>();
                    for (int k = 0; k < paths.size(); k++) {
                        String src = paths.get(k);
                        String local = SutuiMediaPath.toLocalFile(ctx, src);
                        outs.add((local != null && local.length() > 0) ? local : (src != null ? src : ""));
                    }
                    Map<String, Object> res = new HashMap<>();
                    res.put("ok", true);
                    res.put("paths", outs);
                    res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                    if (cb != null) cb.invoke(res);
                }
            }, "sutui-resolve-paths").start();
            return;
        }
        String src = args != null ? args.getString("path") : null;
        if (src == null || src.length() == 0) src = args != null ? args.getString("src") : null;
        if (src == null || src.length() == 0) {
            fail(cb, "bad-args", "需要 path");
            return;
        }
        final String srcF = src;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String local = SutuiMediaPath.toLocalFile(ctx, srcF);
                Map<String, Object> res = new HashMap<>();
                res.put("ok", local != null && local.length() > 0);
                res.put("outPath", local != null ? local : "");
                res.put("path", local != null ? local : "");
                res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                if (cb != null) cb.invoke(res);
            }
        }, "sutui-resolve-path").start();
    }

    /** 去除视频音轨；在工作线程执行。 */
    @UniJSMethod(uiThread = false)
    public void stripVideoAudio(JSONObject args, final UniJSCallback cb) {
        // video falls back to src. Unlike muxBgm, the path is given to stripAudio without
        // toLocalFile. The default output is sutui_silent_<millis>.mp4 in the cache dir. Failure
        // messages come from SutuiBgmMuxer.lastError, which muxBgm also uses.
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        final Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        String videoArg = args != null ? args.getString("video") : null;
        if (videoArg == null || videoArg.length() == 0) {
            videoArg = args != null ? args.getString("src") : null;
        }
        final String videoF = videoArg;
        String outArg = args != null ? args.getString("out") : null;
        if (videoF == null || videoF.length() == 0) {
            fail(cb, "bad-args", "需要 video");
            return;
        }
        final String outF = (outArg != null && outArg.length() != 0) ? outArg
                : ((ctx != null ? ctx.getCacheDir().getAbsolutePath() : "/data/local/tmp") + "/sutui_silent_" + System.currentTimeMillis() + ".mp4");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    ok = SutuiBgmMuxer.stripAudio(videoF, outF);
                } catch (Throwable t) {
                    fail(cb, "strip-fail", t.getMessage() != null ? t.getMessage() : "strip-fail");
                    return;
                }
                if (!ok) {
                    String err = SutuiBgmMuxer.lastError;
                    fail(cb, "strip-fail", (err != null && err.length() > 0) ? err : "去麦失败");
                    return;
                }
                Map<String, Object> res = new HashMap<>();
                res.put("ok", true);
                res.put("outPath", outF);
                res.put("stripped", true);
                res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                if (cb != null) cb.invoke(res);
            }
        }, "sutui-strip-audio").start();
    }

    /** 分段视频拼接；在工作线程执行。 */
    @UniJSMethod(uiThread = false)
    public void concatVideos(JSONObject args, final UniJSCallback cb) {
        // Segments are trimmed and blank ones are dropped. reencode forces the re-encoding path.
        // maxClipMs overrides the 30-second default cap only when it is above 200: 5000 gives
        // 5,000,000 µs, while 150 or an absent key keeps 30,000,000.
        if (!SutuiBeautyGate.isPluginPresent()) {
            fail(cb, "no-SutuiBeauty", "未勾选美颜插件");
            return;
        }
        final Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        final JSONArray arr = args != null ? args.getJSONArray("paths") : null;
        if (arr == null || arr.isEmpty()) {
            fail(cb, "bad-args", "需要 paths");
            return;
        }
        final List<String> paths = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            String s = arr.getString(i);
            if (s != null && s.trim().length() > 0) paths.add(s.trim());
        }
        if (paths.isEmpty()) {
            fail(cb, "bad-args", "paths 为空");
            return;
        }
        String outArg = args != null ? args.getString("out") : null;
        final String outF = (outArg != null && outArg.length() != 0) ? outArg
                : ((ctx != null ? ctx.getCacheDir().getAbsolutePath() : "/data/local/tmp") + "/sutui_seg_" + System.currentTimeMillis() + ".mp4");
        boolean reencode = false;
        long maxClipUs = 30_000_000L;
        if (args != null) {
            try {
                reencode = args.getBooleanValue("reencode");
            } catch (Throwable ignored) {
            }
            try {
                int ms = args.getIntValue("maxClipMs");
                if (ms > 200) maxClipUs = ms * 1000L;
            } catch (Throwable ignored) {
            }
        }
        final boolean forceReencodeF = reencode;
        final long maxClipUsF = maxClipUs;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                boolean reencoded = false;
                try {
                    List<String> local = SutuiMediaPath.toLocalFiles(ctx, paths);
                    if (local.isEmpty()) {
                        fail(cb, "concat-fail", "无法读取视频（content/file）");
                        return;
                    }
                    // 强制重编码或多段尺寸不一致时统一重编码拼接，否则直接拼接。
                    if (forceReencodeF || (local.size() > 1 && !SutuiVideoReencodeConcat.sameVideoSize(local))) {
                        // A single segment skips the size comparison and is joined directly unless
                        // reencode is set.
                        ok = SutuiVideoReencodeConcat.concat(local, outF, maxClipUsF);
                        // A re-encode failure reports that class's own lastError and returns here,
                        // so the shared check below only sees results from the direct path.
                        if (!ok) {
                            String err = SutuiVideoReencodeConcat.lastError;
                            fail(cb, "concat-fail", (err != null && err.length() > 0) ? err : "统一重编码拼接失败");
                            return;
                        }
                        reencoded = true;
                    } else {
                        ok = SutuiVideoConcat.concat(local, outF);
                    }
                } catch (Throwable t) {
                    fail(cb, "concat-fail", t.getMessage() != null ? t.getMessage() : "concat-fail");
                    return;
                }
                if (!ok) {
                    String err = SutuiVideoConcat.lastError;
                    fail(cb, "concat-fail", (err != null && err.length() > 0) ? err : "分段合并失败");
                    return;
                }
                Map<String, Object> res = new HashMap<>();
                res.put("ok", true);
                res.put("outPath", outF);
                // segmentCount is the number of accepted input paths, not the size of the resolved
                // list.
                res.put("segmentCount", paths.size());
                res.put("reencoded", reencoded);
                res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
                if (cb != null) cb.invoke(res);
            }
        }, "sutui-concat-videos").start();
    }

    /**
     * This returns -1 for a null object, an absent key or a read that throws. Otherwise it returns
     * the integer as given, unclamped, so 150 stays 150.
     */
    private static int optInt(JSONObject a, String k) {
        if (a == null || !a.containsKey(k)) return -1;
        try {
            return a.getIntValue(k);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** 带符号字段（thinFace/chin）：未设置时返回 -999 */
    private static int optSigned(JSONObject a, String k) {
        // -999 is used as the mark here because negative values such as -1 must pass through as
        // real settings.
        if (a == null || !a.containsKey(k)) return -999;
        try {
            return a.getIntValue(k);
        } catch (Throwable ignored) {
            return -999;
        }
    }

    /**
     * Every success reply built here carries ok, the build string and the current inited flag.
     * Replies built inline elsewhere do not include inited.
     */
    private void ok(UniJSCallback cb) {
        if (cb == null) return;
        Map<String, Object> res = new HashMap<>();
        res.put("ok", true);
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        res.put("inited", inited);
        cb.invoke(res);
    }

    /**
     * All error paths share this shape: ok false, errCode, errMsg and the build string. Worker
     * threads call it directly, so cb may be invoked off the UI thread.
     */
    private void fail(UniJSCallback cb, String code, String msg) {
        if (cb == null) return;
        Map<String, Object> res = new HashMap<>();
        res.put("ok", false);
        res.put("errCode", code);
        res.put("errMsg", msg);
        res.put("buildId", "20260817-sutui-beauty-p12-v1097-thinBoost");
        cb.invoke(res);
    }
}
