package com.sylelin.sutui.beauty;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Log;

/**
 * The beauty renderer's EGL context, registered when its surface is created, so that consumers in
 * other contexts (the texture bus) only take beauty texture ids while a context they can share
 * with exists.
 */
final class SutuiSharedGlContext {
    private static final String TAG = "SutuiSharedGl";

    private static volatile EGLContext beautyContext;
    /** Only the first refusal after each change is logged, since the bus asks every frame. */
    private static volatile boolean refusalLogged;

    private SutuiSharedGlContext() {}

    static void registerBeautyContext(EGLContext ctx) {
        beautyContext = ctx;
        refusalLogged = false;
        Log.i(TAG, "beauty context " + (isUsable(ctx) ? "registered" : "none"));
    }

    static void clear() {
        beautyContext = null;
        refusalLogged = false;
    }

    /** True while a usable beauty context is registered; otherwise logs once for who and returns false. */
    static boolean assertShareableOrLog(String who) {
        if (isUsable(beautyContext)) {
            return true;
        }
        if (!refusalLogged) {
            refusalLogged = true;
            Log.w(TAG, who + ": no shareable beauty GL context");
        }
        return false;
    }

    private static boolean isUsable(EGLContext ctx) {
        return ctx != null && !ctx.equals(EGL14.EGL_NO_CONTEXT);
    }
}
