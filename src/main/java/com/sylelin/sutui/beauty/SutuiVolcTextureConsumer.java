/*
 * Receives beauty-processed texture frames from SutuiBeautyTextureBus as a single registered
 * consumer. While active, it records the latest frame's timestamp and size and checks by
 * reflection whether the LiveCore class can be loaded, logging that only at verbose level; no
 * frame data is passed on.
 */
package com.sylelin.sutui.beauty;

import android.util.Log;

/**
 * 字节外部纹理推流适配：目前仅记录帧信息并探测 SDK 是否存在。
 */
public final class SutuiVolcTextureConsumer implements SutuiBeautyTextureBus.Consumer {

    private static final String TAG = "SutuiVolcTex";

    private static volatile SutuiVolcTextureConsumer INSTANCE;
    private volatile boolean active;
    private volatile long lastFrameNs;
    private volatile int lastW;
    private volatile int lastH;

    /**
     * Lazily creates the singleton with double-checked locking and registers it with the bus on
     * every call, so calling again re-attaches the same instance.
     */
    public static SutuiVolcTextureConsumer ensureRegistered() {
        if (INSTANCE == null) {
            synchronized (SutuiVolcTextureConsumer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SutuiVolcTextureConsumer();
                }
            }
        }
        SutuiBeautyTextureBus.setVolcConsumer(INSTANCE);
        return INSTANCE;
    }

    public void setActive(boolean on) {
        active = on;
        Log.i(TAG, "active=" + on);
    }

    public boolean isActive() {
        return active;
    }

    public long lastFrameNs() {
        return lastFrameNs;
    }

    @Override
    public String name() {
        return "volc-external-video-hook";
    }

    @Override
    public void onBeautyFrame(int texId, int width, int height, long timestampNs) {
        // Frames arriving while inactive, or with a texture id of zero or less, are dropped before
        // any field changes.
        if (!active || texId <= 0) return;
        lastFrameNs = timestampNs;
        lastW = width;
        lastH = height;
        // 字节 SDK：com.ss.avframework.livestream.LiveCore
        probeLiveCore(texId, width, height, timestampNs);
    }

    /** 纯反射，无 SDK 类时静默跳过。 */
    private void probeLiveCore(int texId, int width, int height, long timestampNs) {
        try {
            // Class.forName also initializes the class when it is found; a missing class is the
            // normal case and is ignored silently.
            Class.forName("com.ss.avframework.livestream.LiveCore");
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "volc sdk seen, tex=" + texId + " " + width + "x" + height);
            }
        } catch (ClassNotFoundException ignore) {
        } catch (Throwable t) {
            Log.w(TAG, "volc reflect", t);
        }
    }
}
