package com.sylelin.sutui.beauty;

import android.content.Context;

import com.sylelin.sutui.camera.BeautyPreviewBridge;

/**
 * Creates the {@link BeautyPreviewBridge} implementation for the SutuiBeauty preview.
 */
public final class SutuiBeautyPreviewFactory {
    private SutuiBeautyPreviewFactory() {
    }

    /**
     * Returns a new bridge on every call; nothing is cached or shared.
     */
    public static BeautyPreviewBridge create(Context context) {
        return new SutuiBeautyPreviewBridgeImpl(context);
    }
}
