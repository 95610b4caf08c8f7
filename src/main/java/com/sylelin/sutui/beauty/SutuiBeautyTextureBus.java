package com.sylelin.sutui.beauty;

import android.util.Log;

/**
 * 预览侧美颜后纹理的进程内总线。
 *
 * <p>Zego / Volc 的 consumer 注册进来后，每帧本地渲染结束时本类把美颜纹理 ID 广播给它们；
 * {@link #setVoiceOnlySleep(boolean)} 可让本总线休眠，休眠期间不分发。</p>
 */
public final class SutuiBeautyTextureBus {

    private static final String TAG = "SutuiTexBus";

    /**
     * 一个 GL 上下文消费者；{@link #onBeautyFrame} 在分发方的线程上同步调用。
     */
    public interface Consumer {
        /**
         * @return 消费者标识，用于日志。
         */
        String name();

        /**
         * @param texId 美颜后纹理 id。
         * @param width 帧宽。
         * @param height 帧高。
         * @param timestampNs 帧时间戳（System.nanoTime，纳秒）。
         */
        void onBeautyFrame(int texId, int width, int height, long timestampNs);
    }

    private static volatile Consumer zego;
    private static volatile Consumer volc;
    /** 为 true 时 {@link #dispatch} 不分发任何帧。 */
    private static volatile boolean voiceOnlySleep;

    private SutuiBeautyTextureBus() {}

    public static void setZegoConsumer(Consumer consumer) {
        zego = consumer;
        Log.i(TAG, "zego consumer=" + (consumer == null ? "null" : consumer.name()));
    }

    public static void setVolcConsumer(Consumer consumer) {
        volc = consumer;
        Log.i(TAG, "volc consumer=" + (consumer == null ? "null" : consumer.name()));
    }

    public static void setVoiceOnlySleep(boolean sleep) {
        voiceOnlySleep = sleep;
        Log.i(TAG, "voiceOnlySleep=" + sleep);
    }

    /**
     * GL 线程每帧在本地渲染完成后调用；休眠或纹理 id 无效时直接返回。
     * 单个 consumer 抛出的异常只记日志，不影响另一个 consumer。
     */
    public static void dispatch(int texId, int width, int height, long timestampNs) {
        if (voiceOnlySleep) return;
        // Texture name 0 means no texture in GL, so ids of 0 or below are dropped here.
        if (texId <= 0) return;
        // 共享组自检不通过时不分发
        if (!SutuiSharedGlContext.assertShareableOrLog("texture-bus")) return;
        // Read each volatile field once into a local so that a setter running on another thread
        // cannot null it between the check and the call.
        Consumer z = zego;
        if (z != null) {
            try { z.onBeautyFrame(texId, width, height, timestampNs); }
            catch (Throwable t) { Log.w(TAG, "zego dispatch", t); }
        }
        // volc still gets the frame when the zego call threw, because each call has its own catch.
        Consumer v = volc;
        if (v != null) {
            try { v.onBeautyFrame(texId, width, height, timestampNs); }
            catch (Throwable t) { Log.w(TAG, "volc dispatch", t); }
        }
    }

    /** 清空 consumer 并退出休眠。 */
    public static void clear() {
        zego = null;
        volc = null;
        voiceOnlySleep = false;
    }
}
