/*
 * Picks one of three fixed capability profiles (low, mid, flagship) at runtime from total device
 * RAM and the Android API level, each held as an immutable set of feature flags, detection sizes
 * and encoder settings. detect reads memory through ActivityManager, tests the flagship thresholds
 * before the mid ones, and falls back to the low profile when neither matches. label turns the
 * numeric tier back into a short name.
 */
package com.sylelin.sutui.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * 设备梯队：决定检测频率、是否启用 TNR、预览/录制分辨率与码率。
 */
public final class SutuiDeviceTier {

    public static final int LOW = 0;
    public static final int MID = 1;
    public static final int FLAGSHIP = 2;

    public final int tier;
    /** 每 N 帧做一次人脸/肤色采样 */
    public final int analyzeEveryN;
    /** 检测用小图长边上限 */
    public final int maxDetectEdge;
    /** 是否启用时域降噪混合 */
    public final boolean allowTnr;
    public final boolean allowDynamicLight;
    public final boolean allowToneFbo;
    public final boolean allowAlbedoGpuHeavy;
    public final int encodeW;
    public final int encodeH;
    public final int encodeBitrate;

    private SutuiDeviceTier(
            int tier,
            int analyzeEveryN,
            int maxDetectEdge,
            boolean allowTnr,
            boolean allowDynamicLight,
            boolean allowToneFbo,
            boolean allowAlbedoGpuHeavy,
            int encodeW,
            int encodeH,
            int encodeBitrate) {
        this.tier = tier;
        this.analyzeEveryN = analyzeEveryN;
        this.maxDetectEdge = maxDetectEdge;
        this.allowTnr = allowTnr;
        this.allowDynamicLight = allowDynamicLight;
        this.allowToneFbo = allowToneFbo;
        this.allowAlbedoGpuHeavy = allowAlbedoGpuHeavy;
        this.encodeW = encodeW;
        this.encodeH = encodeH;
        this.encodeBitrate = encodeBitrate;
    }

    public static SutuiDeviceTier detect(Context context) {
        // Fallback in MB used when the service is missing or the query throws; with API O or later
        // it still yields MID rather than LOW.
        int totalMem = 2048;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Converts bytes to MB, e.g. a 6 GiB device gives 6144, which clears the 4096
                // flagship threshold when the API is P or later.
                totalMem = (int) (mi.totalMem / (1024 * 1024));
            }
        } catch (Throwable ignore) {
        }
        int api = Build.VERSION.SDK_INT;
        // Memory and API level must both qualify, so a 6144 MB device on API 27 falls through to
        // MID.
        if (totalMem >= 4096 && api >= Build.VERSION_CODES.P) {
            return new SutuiDeviceTier(
                    FLAGSHIP, 1, 720, true, true, true, true,
                    1440, 2560, 20_000_000);
        }
        if (totalMem >= 2048 && api >= Build.VERSION_CODES.O) {
            return new SutuiDeviceTier(
                    MID, 1, 640, true, true, true, true,
                    1440, 2560, 16_000_000);
        }
        // LOW turns off TNR, dynamic light, tone FBO and heavy albedo GPU work; every tier samples
        // every frame and encodes at 1440x2560, differing only in detection edge and bitrate.
        return new SutuiDeviceTier(
                LOW, 1, 560, false, false, false, false,
                1440, 2560, 12_000_000);
    }

    public String label() {
        // Uses >= comparisons, so any tier value above FLAGSHIP also reads "flagship".
        return tier >= FLAGSHIP ? "flagship" : tier >= MID ? "mid" : "low";
    }
}
