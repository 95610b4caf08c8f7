package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

/**
 * 美颜渲染器：渲染预览画面，录制时同时向编码器 Surface 输出画面。
 */
public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private volatile boolean allowTnr = true;
    private volatile boolean allowPreprocess = true;
    private volatile boolean allowToneFbo = true;
    private volatile boolean allowHalfBeauty = false;
    private float preShadowBoost = 0.15f;
    private float preSharpen = 0.1f;
    private float preNoiseReduce = 0.16f;
    private float preTnrBlend = 0.22f;
    private float preCrSuppress = 0.085f;
    private float preGammaLift = 0.14f;

    private Surface encoderSurface;
    private GLSurfaceView glView;
    private long recordStartNs = 0L;
    private volatile boolean recording = false;
    private volatile boolean encodeBeautyPixels = true;
    private volatile long encodePtsNsOverride = -1L;
    private final Object encodeFrameLock = new Object();
    private boolean encodeFrameDone = false;

    public void setRenderTierFlags(boolean allowTnr, boolean halfBeauty) {
        setRenderTierFlags(allowTnr, halfBeauty, true);
    }

    public void setRenderTierFlags(boolean allowTnr, boolean halfBeauty, boolean allowToneFbo) {
        this.allowTnr = allowTnr;
        this.allowToneFbo = allowToneFbo;
        // 始终全分辨率并启用预处理，halfBeauty 参数不再生效
        this.allowHalfBeauty = false;
        this.allowPreprocess = true;
        if (allowTnr) {
            this.preShadowBoost = 0.15f;
            this.preSharpen = 0.1f;
            this.preNoiseReduce = 0.16f;
            this.preTnrBlend = 0.2f;
            this.preCrSuppress = 0.085f;
            this.preGammaLift = 0.14f;
        } else {
            this.preShadowBoost = 0.12f;
            this.preSharpen = 0.06f;
            this.preNoiseReduce = 0.12f;
            this.preTnrBlend = 0.12f;
            this.preCrSuppress = 0.05f;
            this.preGammaLift = 0.1f;
        }
    }

    /**
     * The fourth argument is ignored.
     */
    public void setRenderTierFlags(boolean allowTnr, boolean halfBeauty, boolean allowToneFbo, boolean unusedPreprocess) {
        setRenderTierFlags(allowTnr, halfBeauty, allowToneFbo);
    }

    public void setEncodeBeautyPixels(boolean on) {
        this.encodeBeautyPixels = on;
    }

    public void startEncodeToSurface(Surface encoderSurface) {
        this.encoderSurface = encoderSurface;
        // A null surface starts no recording.
        this.recording = encoderSurface != null;
        this.recordStartNs = System.nanoTime();
        // Drop any leftover override so the new recording is timed from its start.
        this.encodePtsNsOverride = -1L;
        GLSurfaceView glView = this.glView;
        if (glView != null) {
            glView.queueEvent(this::setupEncoderEgl);
        }
    }

    /**
     * 设置下一编码帧的显示时间（微秒）；负值取消覆盖，恢复按录制起点计时。
     */
    public void setEncodePresentationTimeUs(long presentationTimeUs) {
        if (presentationTimeUs < 0L) {
            this.encodePtsNsOverride = -1L;
            return;
        }
        // Clear the done flag before publishing the new pts, so a waiter never sees the previous
        // frame's completion as this one's.
        synchronized (encodeFrameLock) {
            encodeFrameDone = false;
        }
        // Microseconds to nanoseconds, e.g. 33333 µs becomes 33,333,000 ns.
        this.encodePtsNsOverride = presentationTimeUs * 1000L;
    }

    // 清除pts
    public void clearEncodePresentationTimeOverride() {
        this.encodePtsNsOverride = -1L;
    }

    public boolean awaitEncodeFrame(long timeoutMs) {
        // A zero or negative timeout still waits at least 1 ms.
        long deadline = System.currentTimeMillis() + Math.max(1L, timeoutMs);
        synchronized (encodeFrameLock) {
            while (!encodeFrameDone && System.currentTimeMillis() < deadline) {
                try {
                    // Waits in 16 ms slices, so the deadline is rechecked even if no notify
                    // arrives.
                    encodeFrameLock.wait(16);
                } catch (InterruptedException e) {
                    // Restore the interrupt flag and report that the frame did not complete.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // May still be true if the frame finished right at the deadline.
            return encodeFrameDone;
        }
    }

    // 下一编码帧的 pts：有覆盖值时用覆盖值，否则为距录制开始的纳秒数
    private long nextEncodePtsNs() {
        // Read the volatile once so the check and the return use the same value.
        long o = encodePtsNsOverride;
        if (o >= 0L) {
            return o;
        }
        return System.nanoTime() - recordStartNs;
    }
    // 仅在指定 pts 的逐帧模式下通知等待方
    private void markEncodeFrameDone() {
        // In wall-clock mode nobody waits, so no notification is sent.
        if (encodePtsNsOverride < 0L) {
            return;
        }
        synchronized (encodeFrameLock) {
            encodeFrameDone = true;
            encodeFrameLock.notifyAll();
        }
    }

    public void stopEncode() {
        this.recording = false;
        this.encodePtsNsOverride = -1L;
        GLSurfaceView glView = this.glView;
        if (glView != null) {
            // Encoder EGL is released on the GL thread; with no view it is released on the
            // caller's thread.
            glView.queueEvent(this::releaseEncoderEgl);
        } else {
            releaseEncoderEgl();
        }
        this.encoderSurface = null;
    }

    public boolean isRecording() {
        return recording;
    }
}
