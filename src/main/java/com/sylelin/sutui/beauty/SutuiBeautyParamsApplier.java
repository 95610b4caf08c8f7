/*
 * Copies settings from a fastjson JSONObject into a SutuiBeautyParams. apply first hands the core
 * sliders to setParamsExt in one call, turning each missing, null or unreadable key into the skip
 * mark (-1, or -999 for the signed ones). It then handles further keys one at a time, only when
 * they are present. Each extra slider is clamped to 0-100 with negatives ignored; string keys go
 * through the params setters or are assigned directly, and any read that throws is swallowed so
 * the field keeps its value.
 */
package com.sylelin.sutui.beauty;

import com.alibaba.fastjson.JSONObject;

final class SutuiBeautyParamsApplier {
    private SutuiBeautyParamsApplier() {
    }

    /**
     * Returns -1, the "leave unchanged" mark, for a null object, a missing key, a JSON null or a
     * value getIntValue cannot convert; an explicit negative number in the JSON is also returned
     * and skipped by the setters in the same way.
     */
    static int optInt(JSONObject j, String key) {
        if (j == null || !j.containsKey(key) || j.get(key) == null) return -1;
        try {
            return j.getIntValue(key);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Same lookup with -999 as the mark, so a negative value such as thinFace -40 passes through;
     * a JSON value of -999 or lower is treated by setParamsExt like an absent key.
     */
    static int optSigned(JSONObject j, String key) {
        if (j == null || !j.containsKey(key) || j.get(key) == null) return -999;
        try {
            return j.getIntValue(key);
        } catch (Throwable ignored) {
            return -999;
        }
    }

    /**
     * Does nothing when either argument is null; keys absent from j leave their fields alone, so a
     * partial object updates only what it names.
     */
    static void apply(SutuiBeautyParams params, JSONObject j) {
        if (params == null || j == null) return;
        params.setParamsExt(
                optInt(j, "smooth"),
                optInt(j, "white"),
                optInt(j, "ruddy"),
                optInt(j, "sharpen"),
                optInt(j, "contrast"),
                optInt(j, "saturation"),
                optInt(j, "vignette"),
                optSigned(j, "thinFace"),
                optInt(j, "bigEye"),
                optInt(j, "eyeBright"),
                optInt(j, "narrowNose"),
                optSigned(j, "chin"),
                optInt(j, "lipstick"),
                optInt(j, "blush"),
                optInt(j, "whitenTeeth"),
                optInt(j, "bgSoft"),
                optInt(j, "highlight"),
                optInt(j, "contour")
        );
        // faceRestrict keeps its value if the key's value cannot be read as a boolean.
        try {
            if (j.containsKey("faceRestrict")) {
                params.faceRestrict = j.getBooleanValue("faceRestrict");
            }
        } catch (Throwable ignored) {
        }
        if (j.containsKey("skinClean")) {
            int v = optInt(j, "skinClean");
            // Negative or unreadable values are skipped; 250 is stored as 100.
            if (v >= 0) params.skinClean = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("underEye")) {
            int v = optInt(j, "underEye");
            if (v >= 0) params.underEye = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("pinkGlow")) {
            int v = optInt(j, "pinkGlow");
            if (v >= 0) params.pinkGlow = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("clear")) {
            int v = optInt(j, "clear");
            if (v >= 0) params.clear = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("tnrAmount")) {
            int v = optInt(j, "tnrAmount");
            if (v >= 0) params.tnrAmount = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("smartLight")) {
            int v = optInt(j, "smartLight");
            if (v >= 0) params.smartLight = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("chromaSmooth")) {
            int v = optInt(j, "chromaSmooth");
            if (v >= 0) params.chromaSmooth = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("deYellow")) {
            int v = optInt(j, "deYellow");
            if (v >= 0) params.deYellow = Math.max(0, Math.min(100, v));
        }
        if (j.containsKey("filterKey")) {
            try {
                params.setFilterKey(j.getString("filterKey"));
            } catch (Throwable ignored) {
            }
        }
        if (j.containsKey("filterStrength")) {
            int v = optInt(j, "filterStrength");
            // setFilterStrength clamps to 0-100; the strength only takes effect while filterKey is
            // not "none".
            if (v >= 0) params.setFilterStrength(v);
        }
        // Sending only skinToneStrength keeps the current key (null), and sending only skinToneKey
        // keeps the current strength (-1).
        if (j.containsKey("skinToneKey") || j.containsKey("skinToneStrength")) {
            String key = null;
            try {
                if (j.containsKey("skinToneKey")) key = j.getString("skinToneKey");
            } catch (Throwable ignored) {
            }
            // Here a negative or unreadable strength becomes 0 rather than the -1 skip mark, so
            // {"skinToneStrength": -5} sets the strength to 0.
            int strength = j.containsKey("skinToneStrength") ? Math.max(0, optInt(j, "skinToneStrength")) : -1;
            params.setSkinTone(key, strength);
        }
        if (j.containsKey("lipstickKey") || j.containsKey("blushKey") || j.containsKey("lipFinish") || j.containsKey("blushStyle")) {
            // One try covers all four reads, so if one throws, the keys after it in this block are
            // not applied; a JSON null is stored as null.
            try {
                if (j.containsKey("lipstickKey")) params.lipstickKey = j.getString("lipstickKey");
                if (j.containsKey("blushKey")) params.blushKey = j.getString("blushKey");
                if (j.containsKey("lipFinish")) params.lipFinish = j.getString("lipFinish");
                if (j.containsKey("blushStyle")) params.blushStyle = j.getString("blushStyle");
            } catch (Throwable ignored) {
            }
        }
        // 布尔 true 或正整数均视为开启
        if (j.containsKey("reshapeEnable")) {
            try {
                // If the read throws, reshapeEnable keeps its previous value.
                params.reshapeEnable = j.getBooleanValue("reshapeEnable") || optInt(j, "reshapeEnable") > 0;
            } catch (Throwable ignored) {
            }
        }
        if (j.containsKey("smallFace")) {
            int v = optInt(j, "smallFace");
            if (v >= 0) params.smallFace = Math.max(0, Math.min(100, v));
        }
    }
}
