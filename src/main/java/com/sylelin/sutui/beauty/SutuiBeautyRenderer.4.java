package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.ViewParent;

import com.sylelin.sutui.camera.BeautyPreviewBridge;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.khronos.opengles.GL10;

/**
 * Beauty renderer.
 * <p>
 * Graph: OES camera texture -> preprocess FBO -> beauty composer FBO -> optional tone FBO ->
 * GLSurfaceView screen + recording encoder surface.
 */
public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private final SutuiBeautyParams params;

    private FloatBuffer vertexBuf;
    private FloatBuffer texBuf;

    private int preProgram;
    private int preAPos;
    private int preATex;
    private int preUSTMatrix;
    private int preUCoverScale;
    private int preSTex;
    private int preSPrev;
    private int preUTexel;
    private int preUFaceC;
    private int preUFaceHalf;
    private int preULeftEye;
    private int preURightEye;
    private int preUNosePos;
    private int preUHasFace;
    private int preUShadow;
    private int preUSharp;
    private int preUNoise;
    private int preUTnrBlend;
    private int preUPrevValid;
    private int preUCr;
    private int preUGamma;
    private int preUToneGlobal;
    private int preUToneFace;
    private int preUChroma;
    private int preULocalContrast;
    private int preUSmartLight;

    private int toneProgram;

    private SutuiGlFbo beautyFbo;
    private SutuiGlFbo toneFbo;
    private SutuiGlFbo prevFbo;
    private SutuiGlFbo preprocessFbo;
    private SutuiGlFbo smoothFbo;
    private SutuiGlFbo beautyHalfFbo;
    private SutuiGlFbo mpTempFbo;
    private int composerSrcTex;

    private final AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private final SutuiRuntimeAdapt runtimeAdapt = new SutuiRuntimeAdapt();

    /** 预览最后一帧美颜纹理，某帧无新 OES 时复用 */
    private int lastScreenTex;
    /** 上帧实际采用的美颜链路（供诊断/对齐） */
    private volatile int lastMpPath;
    private volatile float lastGlSmooth;
    private volatile float lastGlWhite;
    private int lastBlitW;
    private int lastBlitH;
    /** 是否正在录制：编码 Surface 有效时同步写入编码器 */
    private volatile boolean recording;
    private boolean prevValid;
    private EGLSurface encoderEglSurface = EGL14.EGL_NO_SURFACE;

    /** 上次 UV 对位是否走 accept 快路径 */
    private boolean lastUvAcceptOk;

    /** 相机切换后剩余的暖机帧数 */
    private volatile int facingWarmLeft;
    /** OES 纹理的 ST 矩阵 */
    private final float[] stMatrix = new float[16];
    /** OES 直通绘制时的 cover UV 缩放 */
    private final float[] coverScaleTmp = new float[2];
    /** 相机分辨率，决定管线尺寸 */
    private int cameraW = 1920;
    private int cameraH = 1080;

    private int oesTexId;
    private SurfaceTexture surfaceTexture;

    private int viewW;
    private int viewH;
    private volatile long texFrameCount;
    /** 最近一次更新 OES 纹理的纳秒时间戳 */
    private volatile long lastTexNs;
    /** 同帧妆容分析使用的渲染帧号 */
    private long beautyRenderFrameId;

    private volatile boolean allowPreprocess = true;
    private volatile boolean allowToneFbo = true;
    /** 1/2 分辨率美颜开关，默认关闭；预览与编码走全分辨率。 */
    private volatile boolean allowHalfBeauty = false;

    private int drawFailLog;
    private int drawTick;

    /** GLSurfaceView 引用：异常尺寸时触发 host requestLayout / re-cover */
    private GLSurfaceView glView;
    private long lastCoverRequestMs;

    /**
     * Surface 宽高比与模式内容宽高比偏差过大时，请求宿主重新 cover 布局（限频）。
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Compares the surface aspect with the mode aspect. A difference above 0.04 asks the host
        // to redo the cover layout, at most once every 900 ms of wall time.
        viewW = width;
        viewH = height;
        GLES20.glViewport(0, 0, width, height);
        float wantAsp = modeContentAspect();
        // A height of 0 gives aspect 0, which counts as drift against any positive target.
        float gotAsp = height > 0 ? ((float) width / (float) height) : 0f;
        if (Math.abs(gotAsp - wantAsp) > 0.04f) {
            Log.w("SutuiBeautyGL", "surfaceAspect drift got=" + width + "x" + height + " asp=" + gotAsp + " want=" + wantAsp
                    + " \u2192 request host cover");
            if (glView != null) {
                long nowMs = System.currentTimeMillis();
                if (nowMs - lastCoverRequestMs >= 900L) {
                    lastCoverRequestMs = nowMs;
                    // View calls are posted to the UI thread because this callback runs on the GL
                    // thread.
                    glView.post(() -> {
                        try {
                            ViewParent parent = glView.getParent();
                            // A parent implementing HostCallbacks gets a forced cover layout. Any
                            // other parent gets a plain requestLayout. Failures are ignored.
                            if (parent instanceof BeautyPreviewBridge.HostCallbacks) {
                                ((BeautyPreviewBridge.HostCallbacks) parent).forcePreviewCoverLayout();
                            } else {
                                glView.requestLayout();
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        drawTick++;
        boolean haveNewFrame = false;
        // Clearing the flag before updateTexImage means a callback that lands during the update
        // raises it again and is latched on the next draw instead of being lost.
        if (frameAvailable.compareAndSet(true, false)) {
            try {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                SutuiBeautyUv.applyStMatrix(stMatrix);
                texFrameCount++;
                lastTexNs = System.nanoTime();
                haveNewFrame = true;
            } catch (Throwable t) {
                Log.w("SutuiBeautyGL", "updateTexImage", t);
            }
        }
        long oesAgeMs = getOesAgeMs();

        // No frame-available callback for a while: try to latch a frame anyway.
        if (!haveNewFrame && texFrameCount > 0 && oesAgeMs > 180L) {
            try {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                SutuiBeautyUv.applyStMatrix(stMatrix);
                texFrameCount++;
                lastTexNs = System.nanoTime();
                haveNewFrame = true;
            } catch (Throwable ignore) {
                // ignore
            }
        }

        // OES stale for too long: ask the host to rebind the camera (throttled by draw tick).
        if (!haveNewFrame && oesAgeMs > 900L) {
            GLSurfaceView gv = glView;
            // Posts at most once every 30 draws while the stale condition holds.
            if (gv != null && (drawTick % 30) == 1) {
                gv.post(() -> {
                    try {
                        ViewParent parent = glView.getParent();
                        if (parent instanceof BeautyPreviewBridge.HostCallbacks) {
                            ((BeautyPreviewBridge.HostCallbacks) parent).scheduleBindCamera("stale-oes");
                        }
                    } catch (Throwable ignore) {
                        // ignore
                    }
                });
            }
        }

        // Before onSurfaceChanged the view size is 0. Using 1 keeps the size arithmetic below free
        // of division by zero.
        int vw = viewW > 0 ? viewW : 1;
        int vh = viewH > 0 ? viewH : 1;
        // Pipeline size: view aspect, short edge at least the camera short edge (min 1080), capped at 2560.
        int camShort = Math.min(Math.max(1, cameraW), Math.max(1, cameraH));
        int shortEdge = Math.max(Math.min(vw, vh), Math.min(2560, Math.max(camShort, 1080)));
        int fitW;
        int fitH;
        if (vw >= vh) {
            fitW = Math.min(2560, Math.max(vw, Math.round((float) shortEdge * vw / Math.max(1, vh))));
            fitH = Math.max(2, Math.round((float) fitW * vh / Math.max(1, vw)));
        } else {
            fitH = Math.min(2560, Math.max(vh, Math.round((float) shortEdge * vh / Math.max(1, vw))));
            fitW = Math.max(2, Math.round((float) fitH * vw / Math.max(1, vh)));
        }
        // Both pipeline dimensions stay within 2..2560.
        int pipelineW = Math.min(2560, Math.max(2, fitW));
        int pipelineH = Math.min(2560, Math.max(2, fitH));

        // FBOs are not allocated until the first camera frame. Until then the screen is cleared
        // and the encoder gets nothing.
        if (texFrameCount <= 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            if (drawTick % 90 == 1) {
                Log.w("SutuiBeautyGL", "waiting OES frames view=" + vw + "x" + vh + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
            GLES20.glClearColor(0.02f, 0.02f, 0.03f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }

        // With null params the full pipeline path is taken.
        boolean beautyAllOff = params != null && params.isAllOff();
        boolean mpOk = isBeautyProgramOk() && preProgram != 0;

        // FBOs are sized before the reuse check, so a view resize reallocates them even on frames
        // that only re-blit.
        boolean fboReady = ensurePipelineFbos(pipelineW, pipelineH);

        // No new frame but OES still fresh: reuse the previous screen texture.
        if (!beautyAllOff && !haveNewFrame && texFrameCount > 0 && lastScreenTex > 0
                && oesAgeMs < 250L) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            blit2D(lastScreenTex, vw, vh, true);
            return;
        }

        // Path 4 marks beauty-off. lastScreenTex is cleared when the OES texture is drawn
        // directly, because there is no 2D copy to reuse.
        if (beautyAllOff) {
            lastMpPath = 4;
            lastGlSmooth = 0f;
            lastGlWhite = 0f;
            lastUvAcceptOk = false;
            int beautyOffEncTex = 0;
            if (fboReady && preprocessFbo != null && preprocessFbo.bind()) {
                drawOesPassthrough(pipelineW, pipelineH);
                SutuiGlFbo.unbind();
                beautyOffEncTex = preprocessFbo.texId;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            if (beautyOffEncTex > 0) {
                blit2D(beautyOffEncTex, vw, vh, true);
                lastScreenTex = beautyOffEncTex;
                lastBlitW = vw;
                lastBlitH = vh;
            } else if (preProgram != 0) {
                drawOesPassthrough(vw, vh);
                lastScreenTex = 0;
            } else {
                GLES20.glClearColor(0.05f, 0.05f, 0.08f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                lastScreenTex = 0;
            }
            if (recording && encoderEglSurface != EGL14.EGL_NO_SURFACE) {
                blitPassthroughToEncoder();
            }
            if (haveNewFrame && (texFrameCount == 1 || texFrameCount % 90 == 0)) {
                Log.i("SutuiBeautyGL", "preview beautyOff stable OES frames=" + texFrameCount + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
            return;
        }

        if (!mpOk || !fboReady) {
            // The post-increment logs on the second failure, then every 60 failures.
            if (drawFailLog++ % 60 == 1) {
                Log.e("SutuiBeautyGL", "preview fallback OES passthrough mpOk=" + isBeautyProgramOk()
                        + " pre=" + preProgram + " fboOk=" + fboReady
                        + " view=" + vw + "x" + vh + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
            // The preprocess FBO is still filled on this path, but the screen is drawn straight
            // from OES and lastScreenTex is not updated.
            if (fboReady && preprocessFbo != null && preprocessFbo.bind()) {
                drawOesPassthrough(pipelineW, pipelineH);
                SutuiGlFbo.unbind();
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            if (preProgram != 0) {
                drawOesPassthrough(vw, vh);
            } else {
                GLES20.glClearColor(0.05f, 0.05f, 0.08f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            if (recording && encoderEglSurface != EGL14.EGL_NO_SURFACE) {
                blitPassthroughToEncoder();
            }
            if (haveNewFrame && (texFrameCount == 1 || texFrameCount % 120 == 0)) {
                Log.i("SutuiBeautyGL", "preview OES-only frames=" + texFrameCount + " view=" + vw + "x" + vh + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
            return;
        }

        // The preprocess gate is queried, but the passthrough preprocess pass below runs regardless.
        if (allowPreprocess) {
            runtimeAdapt.enablePreprocess();
        }
        refreshMotionKill(params != null ? params.face : null);

        // On bind failure the OES image goes straight to the screen. The encoder, texture bus and
        // lastScreenTex are left untouched.
        if (!preprocessFbo.bind()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            drawOesPassthrough(vw, vh);
            return;
        }
        drawOesPassthrough(pipelineW, pipelineH);
        SutuiGlFbo.unbind();
        // The frame id advances only for newly latched frames, so analysis sees each camera frame
        // once.
        if (haveNewFrame) {
            beautyRenderFrameId++;
            offerSameFrameMakeupAnalyze(preprocessFbo.texId, pipelineW, pipelineH, beautyRenderFrameId);
        }

        // The composer source is the full-size preprocessed texture, even when the composer
        // renders at half size.
        composerSrcTex = preprocessFbo.texId;

// 1/2 路径默认关闭；打开时输出须 blit 回全分辨率再进入 beautyFbo。
        if (allowHalfBeauty && beautyHalfFbo != null && beautyHalfFbo.fboId != 0 && beautyFbo != null && beautyFbo.fboId != 0) {
            // Example: a 1080x2400 pipeline composes at 540x1200 and is then upscaled into
            // beautyFbo. If the half FBO will not bind, the composer runs at full size instead.
            int halfW = Math.max(2, pipelineW / 2);
            int halfH = Math.max(2, pipelineH / 2);
            if (beautyHalfFbo.bind()) {
                drawComposerPipeline(halfW, halfH);
                SutuiGlFbo.unbind();
                if (beautyFbo.bind()) {
                    blit2D(beautyHalfFbo.texId, pipelineW, pipelineH, true);
                    SutuiGlFbo.unbind();
                }
            } else if (beautyFbo.bind()) {
                drawComposerPipeline(pipelineW, pipelineH);
                SutuiGlFbo.unbind();
            } else {
                // If beautyFbo will not bind, the screen shows the preprocessed frame, and tone,
                // encoder and texture bus are all skipped for this draw.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, vw, vh);
                blit2D(preprocessFbo.texId, vw, vh, true);
                return;
            }
        } else {
            if (beautyFbo.bind()) {
                drawComposerPipeline(pipelineW, pipelineH);
                SutuiGlFbo.unbind();
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, vw, vh);
                blit2D(preprocessFbo.texId, vw, vh, true);
                return;
            }
        }

        int encTex = beautyFbo.texId;

        // If the tone FBO is missing or will not bind, encTex stays the beautyFbo texture.
        if (allowToneFbo && toneProgram != 0 && toneFbo != null && toneFbo.fboId != 0) {
            if (toneFbo.bind()) {
                drawTone(pipelineW, pipelineH, encTex);
                SutuiGlFbo.unbind();
                encTex = toneFbo.texId;
            }
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, vw, vh);
// Facing-switch warm-up: while no new frame arrives, keep showing the last screen texture.
        boolean warmup = facingWarmLeft > 0;
        if (warmup) {
            facingWarmLeft--;
        }
        // The previous screen texture is shown only during warm-up, and only when no new frame
        // arrived.
        boolean blitPass = warmup && !haveNewFrame && lastScreenTex > 0;
        int screenTex = encTex;
        if (blitPass) {
            blit2D(lastScreenTex, vw, vh, true, true);
            screenTex = lastScreenTex;
        } else if (encTex > 0) {
            blit2D(encTex, vw, vh, true, true);
        } else if (preprocessFbo != null && preprocessFbo.texId > 0) {
            screenTex = preprocessFbo.texId;
            blit2D(preprocessFbo.texId, vw, vh, true, true);
        } else {
            drawOesPassthrough(vw, vh);
            screenTex = 0;
        }
        // A screenTex of 0 (direct OES draw) keeps the previous lastScreenTex, because no 2D
        // texture holds that image.
        if (screenTex > 0) {
            lastScreenTex = screenTex;
            lastBlitW = vw;
            lastBlitH = vh;
        }

        if (recording && encoderEglSurface != EGL14.EGL_NO_SURFACE) {
            blitBeautyToEncoder();
        }

        prevValid = false;

        // 将本帧最终美颜纹理发布到纹理总线。
        try {
            // The bus gets the view size together with the pipeline-sized texture. Exceptions are
            // swallowed so the draw always completes.
            SutuiBeautyTextureBus.dispatch(encTex, vw, vh, System.nanoTime());
        } catch (Throwable ignore) {
            // ignore
        }
        if (haveNewFrame && (texFrameCount == 1 || texFrameCount % 120 == 0)) {
            Log.i("SutuiBeautyGL", "preview frames=" + texFrameCount + " view=" + vw + "x" + vh
                    + " sameBus=true 20260817-sutui-beauty-p12-v1097-thinBoost");
        }
    }

    /**
     * Creates each FBO on first use and resizes it afterwards. The first resize failure returns
     * false and leaves later FBOs at their old size. Only beautyFbo and preprocessFbo must be
     * valid for true. The tone, half, prev, smooth and temp FBOs are checked again where they are
     * used.
     */
    private boolean ensurePipelineFbos(int pipelineW, int pipelineH) {
        try {
            if (beautyFbo == null) beautyFbo = SutuiGlFbo.create(pipelineW, pipelineH);
            else if (!beautyFbo.ensureSize(pipelineW, pipelineH)) { return false; }
            if (allowHalfBeauty) {
                int halfW = Math.max(2, pipelineW / 2);
                int halfH = Math.max(2, pipelineH / 2);
                if (beautyHalfFbo == null) beautyHalfFbo = SutuiGlFbo.create(halfW, halfH);
                else if (!beautyHalfFbo.ensureSize(halfW, halfH)) { return false; }
            }
            if (toneFbo == null) toneFbo = SutuiGlFbo.create(pipelineW, pipelineH);
            else if (!toneFbo.ensureSize(pipelineW, pipelineH)) { return false; }
            if (prevFbo == null) prevFbo = SutuiGlFbo.create(pipelineW, pipelineH);
            else if (!prevFbo.ensureSize(pipelineW, pipelineH)) { return false; }
            if (preprocessFbo == null) preprocessFbo = SutuiGlFbo.create(pipelineW, pipelineH);
            else if (!preprocessFbo.ensureSize(pipelineW, pipelineH)) { return false; }
            if (smoothFbo == null) smoothFbo = SutuiGlFbo.create(pipelineW, pipelineH);
            else if (!smoothFbo.ensureSize(pipelineW, pipelineH)) { return false; }
            if (mpTempFbo == null) mpTempFbo = SutuiGlFbo.create(pipelineW, pipelineH);
            else if (!mpTempFbo.ensureSize(pipelineW, pipelineH)) { return false; }
            return beautyFbo != null && beautyFbo.fboId != 0 && beautyFbo.texId != 0
                    && preprocessFbo != null && preprocessFbo.fboId != 0 && preprocessFbo.texId != 0;
        } catch (Throwable t) {
            Log.e("SutuiBeautyGL", "ensurePipelineFbos", t);
            return false;
        }
    }

    /**
     * Draws the OES frame with every effect strength and hasFace set to 0 and fixed default face
     * positions, so only the ST matrix and cover scale shape the output. It does nothing when
     * preProgram is 0, and each caller provides its own clear fallback.
     */
    private void drawOesPassthrough(int w, int h) {
        if (preProgram == 0) {
            return;
        }
        // Clearing to opaque black first leaves uncovered areas black rather than holding stale
        // content.
        GLES20.glViewport(0, 0, Math.max(1, w), Math.max(1, h));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(preProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexId);
        // Each uniform is set only when the shader declares it (location >= 0).
        if (preSTex >= 0) {
            GLES20.glUniform1i(preSTex, 0);
        }
        if (preUSTMatrix >= 0) {
            GLES20.glUniformMatrix4fv(preUSTMatrix, 1, false, stMatrix, 0);
        }
        coverUvScale(w, h, false, coverScaleTmp);
        if (preUCoverScale >= 0) {
            GLES20.glUniform2f(preUCoverScale, coverScaleTmp[0], coverScaleTmp[1]);
        }
        if (preUShadow >= 0) {
            GLES20.glUniform1f(preUShadow, 0f);
        }
        if (preUSharp >= 0) {
            GLES20.glUniform1f(preUSharp, 0f);
        }
        if (preUNoise >= 0) {
            GLES20.glUniform1f(preUNoise, 0f);
        }
        if (preUTnrBlend >= 0) {
            GLES20.glUniform1f(preUTnrBlend, 0f);
        }
        if (preUPrevValid >= 0) {
            GLES20.glUniform1f(preUPrevValid, 0f);
        }
        if (preUCr >= 0) {
            GLES20.glUniform1f(preUCr, 0f);
        }
        if (preUGamma >= 0) {
            GLES20.glUniform1f(preUGamma, 0f);
        }
        if (preUToneGlobal >= 0) {
            GLES20.glUniform1f(preUToneGlobal, 0f);
        }
        if (preUToneFace >= 0) {
            GLES20.glUniform1f(preUToneFace, 0f);
        }
        if (preUChroma >= 0) {
            GLES20.glUniform1f(preUChroma, 0f);
        }
        if (preULocalContrast >= 0) {
            GLES20.glUniform1f(preULocalContrast, 0f);
        }
        if (preUSmartLight >= 0) {
            GLES20.glUniform1f(preUSmartLight, 0f);
        }
        if (preUHasFace >= 0) {
            GLES20.glUniform1f(preUHasFace, 0f);
        }
        if (preUFaceC >= 0) {
            GLES20.glUniform2f(preUFaceC, 0.5f, 0.5f);
        }
        if (preUFaceHalf >= 0) {
            GLES20.glUniform2f(preUFaceHalf, 0.2f, 0.25f);
        }
        if (preULeftEye >= 0) {
            GLES20.glUniform2f(preULeftEye, 0.4f, 0.55f);
        }
        if (preURightEye >= 0) {
            GLES20.glUniform2f(preURightEye, 0.6f, 0.55f);
        }
        if (preUNosePos >= 0) {
            GLES20.glUniform2f(preUNosePos, 0.5f, 0.48f);
        }
        if (preUTexel >= 0) {
            GLES20.glUniform2f(preUTexel, 1.0f / Math.max(1, w), 1.0f / Math.max(1, h));
        }
        // Unit 1 is bound to texture 0 so the prev sampler never reads a texture left over from
        // another pass. Unit 0 is made active again afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (preSPrev >= 0) {
            GLES20.glUniform1i(preSPrev, 1);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnableVertexAttribArray(preAPos);
        GLES20.glVertexAttribPointer(preAPos, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        GLES20.glEnableVertexAttribArray(preATex);
        GLES20.glVertexAttribPointer(preATex, 2, GLES20.GL_FLOAT, false, 0, texBuf);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(preAPos);
        GLES20.glDisableVertexAttribArray(preATex);
    }

}
