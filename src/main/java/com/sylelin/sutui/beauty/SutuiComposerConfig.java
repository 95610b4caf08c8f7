/*
 * Loads a JSON asset once into a static cache and copies parameter values from its enabled nodes
 * onto a SutuiBeautyParams. load must run first; while nothing is cached, applyToParams leaves the
 * params untouched. Nodes are applied in array order, so a later node overwrites keys set by an
 * earlier one. applyParamMap clamps most values to 0..100, and thinFace to -100..100. It also
 * zeroes a fixed set of fields every time it runs.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从 assets/composer/sutui_beauty_nodes.json 读取默认美颜开关与参数（0–100）。
 */
public final class SutuiComposerConfig {

    private static final String TAG = "SutuiComposer";
    private static final String ASSET = "composer/sutui_beauty_nodes.json";
    /**
     * Volatile so the unlocked check in load sees a fully built object. null means either not
     * loaded yet or the load failed.
     */
    private static volatile JSONObject cached;

    private SutuiComposerConfig() {}

    public static void load(Context context) {
        // Lock-free fast path once loaded. Because a failed load leaves this null, a later call
        // tries again.
        if (cached != null || context == null) return;
        synchronized (SutuiComposerConfig.class) {
            if (cached != null) return;
            try (InputStream in = context.getAssets().open(ASSET)) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                cached = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
                Log.i(TAG, "loaded " + ASSET + " id=" + cached.optString("id")
                    + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            } catch (Throwable t) {
                Log.w(TAG, "load failed, keep code defaults", t);
                // Any read or JSON parse failure leaves nothing cached, so applyToParams becomes a
                // no-op.
                cached = null;
            }
        }
    }

    /** 把 assets 里启用的节点参数写入 params（仅部分字段，未知键忽略） */
    public static void applyToParams(SutuiBeautyParams p) {
        if (p == null || cached == null) return;
        try {
            JSONArray nodes = cached.optJSONArray("nodes");
            if (nodes == null) return;
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                // A node without an enabled key counts as enabled; only an explicit false skips
                // it.
                if (node == null || !node.optBoolean("enabled", true)) continue;
                JSONObject pm = node.optJSONObject("params");
                if (pm == null) continue;
                applyParamMap(p, pm);
            }
            Log.i(TAG, "applied open profile from composer json smooth=" + p.smooth
                + " white=" + p.white + " teeth=" + p.whitenTeeth
                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        } catch (Throwable t) {
            Log.w(TAG, "applyToParams", t);
        }
    }

    /**
     * Applies one params object directly, with the same clamping and the same forced zeroing as
     * nodes from the asset.
     */
    public static void applyParamMapPublic(SutuiBeautyParams p, JSONObject pm) {
        applyParamMap(p, pm);
    }

    private static void applyParamMap(SutuiBeautyParams p, JSONObject pm) {
        if (pm.has("smooth")) p.smooth = clamp100(pm.optInt("smooth"));
        if (pm.has("white")) p.white = clamp100(pm.optInt("white"));
        // Fields set to 0 unconditionally here and below are overwritten every time a map is
        // applied, so a value given for them in the JSON has no effect.
        p.freqMid = 0;
        if (pm.has("freqCoarse")) p.freqCoarse = clamp100(pm.optInt("freqCoarse"));
        p.cheekSmooth = 0;
        p.foreSmooth = 0;
        if (pm.has("underEye")) p.underEye = clamp100(pm.optInt("underEye"));
        p.smilesFolds = 0;
        if (pm.has("clear")) p.clear = clamp100(pm.optInt("clear"));
        p.freqFine = 0;
        p.beardFade = 0;
        p.oilControl = 0;
        p.waterGlow = 0;
        if (pm.has("eyeBright")) p.eyeBright = clamp100(pm.optInt("eyeBright"));
        p.hairDeepen = 0;
        p.browEnhance = 0;
        if (pm.has("lipstick")) p.lipstick = clamp100(pm.optInt("lipstick"));
        if (pm.has("blush")) p.blush = clamp100(pm.optInt("blush"));
        p.bgSoft = 0;
        p.bodySoft = 0;
        p.maskFeather = 0;
        p.ruddy = 0;
        // The tone key and strength go through setSkinTone together; a missing strength is passed
        // as 0.
        if (pm.has("skinToneKey")) {
            p.setSkinTone(pm.optString("skinToneKey", "none"),
                pm.has("skinToneStrength") ? clamp100(pm.optInt("skinToneStrength")) : 0);
        }
        if (pm.has("filterKey")) p.filterKey = pm.optString("filterKey", "none");
        if (pm.has("filterStrength")) p.filterStrength = clamp100(pm.optInt("filterStrength"));
        if (pm.has("tnrAmount")) p.tnrAmount = clamp100(pm.optInt("tnrAmount"));
        if (pm.has("chromaSmooth")) p.chromaSmooth = clamp100(pm.optInt("chromaSmooth"));
        if (pm.has("sharpen")) p.sharpen = clamp100(pm.optInt("sharpen"));
        if (pm.has("contrast")) p.contrast = clamp100(pm.optInt("contrast"));
        // Any non-zero number enables reshaping. A value that optInt cannot read as a number falls
        // back to 1, which also enables it.
        if (pm.has("reshapeEnable")) p.reshapeEnable = pm.optInt("reshapeEnable", 1) != 0;
        // thinFace is the only signed field; for example, -150 is clamped to -100.
        if (pm.has("thinFace")) p.thinFace = clampSigned(pm.optInt("thinFace"));
        if (pm.has("smallFace")) p.smallFace = clamp100(pm.optInt("smallFace"));
        if (pm.has("bigEye")) p.bigEye = clamp100(pm.optInt("bigEye"));
        if (pm.has("narrowNose")) p.narrowNose = clamp100(pm.optInt("narrowNose"));
        p.chin = 0;
        if (pm.has("whitenTeeth")) p.whitenTeeth = clamp100(pm.optInt("whitenTeeth"));
        if (pm.has("smartLight")) p.smartLight = clamp100(pm.optInt("smartLight"));
        if (pm.has("toneGlobal")) p.toneGlobal = clamp100(pm.optInt("toneGlobal"));
        if (pm.has("toneFace")) p.toneFace = clamp100(pm.optInt("toneFace"));
        if (pm.has("saturation")) p.saturation = clamp100(pm.optInt("saturation"));
    }

    /**
     * Example: 130 becomes 100 and -5 becomes 0. Callers use optInt, which returns 0 for
     * non-numeric values, so those end up as 0.
     */
    private static int clamp100(int v) {
        return Math.max(0, Math.min(100, v));
    }

    private static int clampSigned(int v) {
        return Math.max(-100, Math.min(100, v));
    }
}
