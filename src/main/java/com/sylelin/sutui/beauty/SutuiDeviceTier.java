/*
 * Sorts the device into LOW, MID or FLAGSHIP using total RAM and SDK level, and bundles the
 * settings for that tier: analysis interval, maximum detection edge, which effects are allowed,
 * and export size. detect builds an immutable instance, and label gives its tier name.
 */
package com.sylelin.sutui.beauty;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * 按内存 / API 粗分机型档位，并按档位下调人脸检测分辨率。
 */
public final class SutuiDeviceTier {

    public final int tier;
    public final int analyzeEveryN;
    public final int maxDetectEdge;
    public final boolean allowTnr;
    public final boolean allowDynamicLight;
    public final boolean allowToneFbo;
    /** 竖屏导出宽高 */
    public final int encodeW;
    public final int encodeH;

    private SutuiDeviceTier(int tier, int analyzeEveryN, int maxDetectEdge,
                            boolean allowTnr, boolean allowDynamicLight,
                            boolean allowToneFbo,
                            int encodeW, int encodeH) {
        this.tier = tier;
        this.analyzeEveryN = analyzeEveryN;
        this.maxDetectEdge = maxDetectEdge;
        this.allowTnr = allowTnr;
        this.allowDynamicLight = allowDynamicLight;
        this.allowToneFbo = allowToneFbo;
        this.encodeW = encodeW;
        this.encodeH = encodeH;
    }

    public static final int LOW = 0;
    public static final int MID = 1;
    public static final int FLAGSHIP = 2;

    public static SutuiDeviceTier detect(Context ctx) {
        // 2048 MB is assumed if memory cannot be read, which places any device on API O or newer
        // in MID.
        int memMb = 2048;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Bytes to whole megabytes by integer division; a device reporting 3891 MB falls
                // below the 4096 cutoff and lands in MID.
                memMb = (int) (mi.totalMem / (1024L * 1024L));
            }
        } catch (Throwable ignored) {}

        int sdk = Build.VERSION.SDK_INT;
        // FLAGSHIP needs both conditions; for example, 6 GB on an API level below P is MID.
        if (memMb >= 4096 && sdk >= Build.VERSION_CODES.P) {
            // All tiers share analyzeEveryN 1, the tone FBO and a 1440x2560 export. Only the
            // detection edge (720/640/560) and the TNR and dynamic-light flags differ.
            return new SutuiDeviceTier(FLAGSHIP, 1, 720, true, true, true, 1440, 2560);
        }
        if (memMb >= 2048 && sdk >= Build.VERSION_CODES.O) {
            return new SutuiDeviceTier(MID, 1, 640, true, true, true, 1440, 2560);
        }
        // 低端：仍每帧检测，检测分辨率下调至 560，关闭 TNR 与动态光
        return new SutuiDeviceTier(LOW, 1, 560, false, false, true, 1440, 2560);
    }

    public String label() {
        if (tier == FLAGSHIP) return "flagship";
        if (tier == MID) return "mid";
        return "low";
    }
}
