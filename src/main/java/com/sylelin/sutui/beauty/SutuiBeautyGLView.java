/*
 * Shows a live beauty-filtered camera preview on a GLSurfaceView, drawn by a SutuiBeautyRenderer
 * that shares one SutuiBeautyParams instance with the view. Construction picks a parameter profile
 * depending on whether the plugin is present. When it is, construction also loads configuration
 * and resource packs and starts a background model load. It then configures an OpenGL ES 2 surface
 * that redraws continuously. Measurement enlarges one side so the view matches the capture aspect
 * ratio, and the remaining public methods forward camera size, orientation, encoding and release
 * calls to the renderer.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.sylelin.sutui.camera.SutuiBeautyGate;

/**
 * 插件内美颜实时预览 View（GLSurfaceView）。
 */
public class SutuiBeautyGLView extends GLSurfaceView {

    /**
     * Created at field initialization so both constructors can pass it to the renderer, and the
     * renderer and getParams() hand out the same object.
     */
    private final SutuiBeautyParams params = new SutuiBeautyParams();
    private final SutuiBeautyRenderer renderer;
    /** 采集横屏：View 比例与宽画面一致；竖屏采集时用竖版比例 —— 由 setCaptureLandscape 切换 */
    private boolean captureLandscape;

    public SutuiBeautyGLView(Context context) {
        super(context);
        renderer = new SutuiBeautyRenderer(params);
        init();
    }

    public SutuiBeautyGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new SutuiBeautyRenderer(params);
        init();
    }

    private void init() {
        // 无插件时仅采集；有插件时加载美颜配置与资源包
        if (!SutuiBeautyGate.isPluginPresent()) {
            params.applyCaptureOnlyProfile();
        } else {
            // The three loads run in order, and a throw from any of them skips the rest and is
            // swallowed. The product profile below is applied either way.
            try {
                SutuiComposerConfig.load(getContext().getApplicationContext());
                SutuiEffectPack.load(getContext().getApplicationContext());
                SutuiStylePack.load(getContext().getApplicationContext());
            } catch (Throwable ignore) {
            }
            params.applyOpenCameraProductProfile();
            // 在后台线程加载 3DMM 模型，避免阻塞主线程
            final Context appCtx = getContext().getApplicationContext();
            // Rendering can begin before this load completes, and a failure is only logged, so the
            // view is still created.
            new Thread(() -> {
                try {
                    SutuiFace3dmmFit.get().ensureLoaded(appCtx);
                } catch (Throwable t) {
                    Log.w("SutuiBeautyGL", "3dmm async load", t);
                }
            }, "sutui-3dmm-load").start();
        }
        try {
            // Stacks this surface as a media overlay, a setting that only takes effect before the
            // surface is attached to a window, which holds here because init runs from the
            // constructor.
            setZOrderMediaOverlay(true);
        } catch (Throwable ignore) {
        }
        // GLSurfaceView requires the client version and config chooser before setRenderer, and
        // setRenderMode only after it, so this order must be kept. The config asks for 8-bit RGBA
        // with no depth or stencil buffer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        renderer.setGlView(this);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified or zero size gives no basis for a ratio, so the default measurement is
        // used.
        if (w <= 0 || h <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // View 按「采集长宽比类型」布局：默认横版采集 16:9，竖版采集 9:16；已知摄像头尺寸时按其比例
        float typeRatio = captureLandscape ? 16f / 9f : 9f / 16f;
        try {
            int camW = renderer.getCameraW();
            int camH = renderer.getCameraH();
            // A known camera size replaces the default ratio, oriented by captureLandscape. For
            // example, 1920x1080 gives about 1.778 in landscape and 0.5625 in portrait.
            if (camW > 0 && camH > 0) {
                float shortSide = Math.min(camW, camH);
                float longSide = Math.max(camW, camH);
                typeRatio = captureLandscape ? longSide / shortSide : shortSide / longSide;
            }
        } catch (Throwable ignore) {
        }
        float cur = w / (float) Math.max(1, h);
        // Within 0.02 of the target ratio the offered size is kept, and the measured size is never
        // below 2 pixels per side.
        if (Math.abs(cur - typeRatio) < 0.02f) {
            setMeasuredDimension(Math.max(2, w), Math.max(2, h));
            return;
        }
        // 按比例放大较短的一边（cover 铺满）
        if (cur > typeRatio) {
            h = Math.round(w / typeRatio);
        } else {
            w = Math.round(h * typeRatio);
        }
        setMeasuredDimension(Math.max(2, w), Math.max(2, h));
    }

    public SutuiBeautyParams getParams() {
        return params;
    }

    public SutuiBeautyRenderer getRenderer() {
        return renderer;
    }

    /** 实时预览 Surface 就绪后回调 */
    public void setSurfaceReadyCallback(SutuiBeautyRenderer.SurfaceReadyCallback cb) {
        renderer.setSurfaceReadyCallback(cb);
    }

    /** 摄像头实际帧分辨率 */
    public void setCameraSize(int camW, int camH) {
        // No re-layout is requested here, so a new camera ratio only reaches onMeasure on the next
        // measure pass.
        renderer.setCameraSize(camW, camH);
    }

    /** 按 SurfaceRequest 给出的分辨率设置摄像头尺寸 */
    public void setCameraSizeFromSurfaceRequest(int camW, int camH) {
        renderer.setCameraSizeFromSurfaceRequest(camW, camH);
    }

    /** 清除 request 尺寸锁定 */
    public void clearCameraSizeLock() {
        renderer.clearCameraSizeLock();
    }

    public void setEncodeSize(int encW, int encH) {
        renderer.setEncodeSize(encW, encH);
    }

    /** 采集是否为横屏；与 View 比例及预览矩阵一致 */
    public void setCaptureLandscape(boolean landscape) {
        // Kept locally because onMeasure reads it, and requestLayout triggers that re-measure with
        // the new ratio.
        this.captureLandscape = landscape;
        renderer.setCaptureLandscape(landscape);
        requestLayout();
    }

    /**
     * 编码到指定 Surface —— 编码画面带美颜像素。
     * @param surface 编码输入 Surface
     */
    public void startEncode(Surface surface) {
        renderer.setEncodeBeautyPixels(true);
        renderer.startEncodeToSurface(surface);
    }

    /** 直播录屏：编码画面不叠加美颜像素 */
    public void startLiveRecordEncode(Surface surface) {
        renderer.setEncodeBeautyPixels(false);
        renderer.startEncodeToSurface(surface);
    }

    /** 停止美颜录制编码（与 startEncode / startLiveRecordEncode 对应） */
    public void stopEncode() {
        renderer.stopEncode();
        // Resets the flag to true after stopping, so whichever start method was used, the renderer
        // is left with beauty pixels enabled.
        renderer.setEncodeBeautyPixels(true);
    }

    /** 覆盖编码帧时间戳（微秒） */
    public void setEncodePresentationTimeUs(long presentationTimeUs) {
        renderer.setEncodePresentationTimeUs(presentationTimeUs);
    }

    public void clearEncodePresentationTimeOverride() {
        renderer.clearEncodePresentationTimeOverride();
    }

    public boolean awaitEncodeFrame(long timeoutMs) {
        return renderer.awaitEncodeFrame(timeoutMs);
    }

    /** 释放 GL 资源（在 GL 线程执行） */
    public void releaseGl() {
        // queueEvent only schedules the release on the GL thread, so this method returns before
        // the renderer's resources are freed.
        queueEvent(renderer::release);
    }
}
