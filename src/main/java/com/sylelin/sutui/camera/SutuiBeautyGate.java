/*
 * Reports whether the beauty plugin's marker class can be loaded, keeping the answer in a static
 * field until resetCache() clears it.
 */
package com.sylelin.sutui.camera;

/**
 * Beauty plugin presence probe.
 * Uses reflection only; the result is cached until resetCache().
 */
public final class SutuiBeautyGate {
    private static final String PRESENCE = "com.sylelin.sutui.beauty.SutuiBeautyPresence";
    private static Boolean cached;

    private SutuiBeautyGate() {}

    public static boolean isPluginPresent() {
        if (cached != null) {
            return cached;
        }
        boolean ok = false;
        try {
            // Any loading error, including a linkage error, counts as the plugin being absent.
            Class.forName(PRESENCE);
            ok = true;
        } catch (Throwable ignored) {
            ok = false;
        }
        cached = ok;
        return ok;
    }

    public static void resetCache() {
        cached = null;
    }
}
