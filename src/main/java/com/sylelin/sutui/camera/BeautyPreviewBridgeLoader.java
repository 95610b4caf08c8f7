/*
 * Obtains the plugin's BeautyPreviewBridge by reflectively calling the static create(Context)
 * method on a factory class. It returns null when SutuiBeautyGate reports no plugin, when anything
 * is thrown (which is logged), or when the result is not a BeautyPreviewBridge.
 */
package com.sylelin.sutui.camera;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;

public final class BeautyPreviewBridgeLoader {

    private static final String FACTORY = "com.sylelin.sutui.beauty.SutuiBeautyPreviewFactory";

    private BeautyPreviewBridgeLoader() {
    }

    @Nullable
    public static BeautyPreviewBridge create(Context context) {
        if (!SutuiBeautyGate.isPluginPresent()) {
            return null;
        }
        try {
            Class<?> factoryCls = Class.forName(FACTORY);
            Method create = factoryCls.getMethod("create", Context.class);
            // The receiver is null because create must be static.
            Object bridge = create.invoke(null, context);
            if (bridge instanceof BeautyPreviewBridge) {
                return (BeautyPreviewBridge) bridge;
            }
        } catch (Throwable t) {
            Log.e("SutuiBeautyBridge", "create failed", t);
        }
        return null;
    }
}
