package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private GLSurfaceView glView;
    private int viewW;
    private int viewH;
    private int lastBlitW;
    private int lastBlitH;

    private FloatBuffer vertexBuf;
    private FloatBuffer texBuf;

    private final SutuiBeautyParams params;

    private SutuiGlFbo beautyFbo;
    private SutuiGlFbo preprocessFbo;
    private SutuiGlFbo toneFbo;
    /** 同帧妆容分析用的缩小 RGBA 回读 FBO。 */
    private SutuiGlFbo makeupAnalyzeFbo;
    /** glReadPixels 直接目标（nativeOrder）。 */
    private ByteBuffer makeupReadBuf;
    /** glReadPixels 完成后 rewind+get 到的独立数组。 */
    private byte[] makeupRgbaCopy;
    /** 为 true 时编码可使用 toneFbo。 */
    private volatile boolean allowToneFbo = true;

    private final SutuiSameFrameLandmarker sameFrameFace = new SutuiSameFrameLandmarker();
    /** 同帧手部检测。 */
    private final SutuiSameFrameHandLandmarker sameFrameHand = new SutuiSameFrameHandLandmarker();

    private int presentProgram;
    private int presentAPos;
    private int presentATex;
    private int presentUTex;
    /** uCover uniform 位置；小于 0 表示着色器中没有该 uniform。 */
    private int presentUCover;

    private int preProgram;
    private int composerSrcTex;
    private int activeBeautySrcTex;
    private int activeComposerNode;
    private volatile boolean cameraFront = true;
    private final float[] stMatrix = new float[16];

    private int cameraW = 1920;
    private int cameraH = 1080;

    /** 是否正在录制。 */
    private volatile boolean recording;

    private int encodeW = 720;
    private int encodeH = 1280;
    private volatile boolean captureLandscape = false;
    private volatile boolean encodeBeautyPixels = true;

    /** 编码器 EGL 环境。 */
    private EGLDisplay encoderEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext encoderEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface encoderEglSurface = EGL14.EGL_NO_SURFACE;
    private final float[] coverScaleTmp = new float[2];

    private static void unbindTex2dSlot0() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void offerSameFrameMakeupAnalyze(int srcTex, int cameraSurfaceW, int cameraSurfaceH, long ptsUs) {
        final boolean whitenWant = params != null && params.whitenTeeth > 0;
        final boolean lipWant =
                params != null
                        && (params.lipstick > 0
                        || params.blush > 0
                        || params.eyeBright > 0);
        final boolean rec = recording;
        if (!whitenWant && !lipWant && !rec) {
            return;
        }
        if (srcTex <= 0 || cameraSurfaceW < 16 || cameraSurfaceH < 16) {
            return;
        }
        if (params == null || glView == null) {
            return;
        }
        try {
            sameFrameFace.ensure(glView.getContext());
        } catch (Throwable ignore) {
            return;
        }
        if (!sameFrameFace.isReady()) {
            return;
        }
        // Short side of the analysis readback is always 192 pixels, since the max of the two
        // constants is taken.
        final int shortSide = Math.max(128, 192);
        int rw;
        int rh;
        // The short side is pinned and the long side scaled, so the camera aspect is kept. For
        // example, 1920x1080 gives rh 192 and rw round(341.33) = 341, rounded up to 342.
        if (cameraSurfaceW >= cameraSurfaceH) {
            rh = shortSide;
            rw = Math.max(8, Math.round((float) shortSide * cameraSurfaceW / cameraSurfaceH));
        } else {
            rw = shortSide;
            rh = Math.max(8, Math.round((float) shortSide * cameraSurfaceH / cameraSurfaceW));
        }
        /* 回读尺寸对齐到偶数。 */
        rw = (rw + 1) & ~1;
        rh = (rh + 1) & ~1;
        // Created on first use. If it cannot be resized to the new readback size, this frame is
        // skipped instead of reading at a stale size.
        if (makeupAnalyzeFbo == null) {
            makeupAnalyzeFbo = SutuiGlFbo.create(rw, rh);
        } else if (!makeupAnalyzeFbo.ensureSize(rw, rh)) {
            return;
        }
        if (!makeupAnalyzeFbo.bind()) {
            return;
        }
        // Fill mode sets uCover to 1,1, so the whole source is squeezed into the readback with no
        // crop. Landmark coordinates then cover the full camera frame.
        blit2D(srcTex, rw, rh, true);
        // For example, 342x192 RGBA is 262656 bytes.
        final int bytes = rw * rh * 4;
        // The direct buffer only ever grows. A smaller later readback reuses the larger buffer and
        // reads only the first bytes.
        if (makeupReadBuf == null || makeupReadBuf.capacity() < bytes) {
            makeupReadBuf =
                    ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }
        // Resets the position to 0 so glReadPixels writes from the start of the buffer.
        makeupReadBuf.clear();
        GLES20.glReadPixels(0, 0, rw, rh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, makeupReadBuf);
        SutuiGlFbo.unbind();
        // The byte array also only grows and can be longer than bytes. The detectors are given rw
        // and rh to know how much is valid.
        if (makeupRgbaCopy == null || makeupRgbaCopy.length < bytes) {
            makeupRgbaCopy = new byte[bytes];
        }
        makeupReadBuf.rewind();
        makeupReadBuf.get(makeupRgbaCopy, 0, bytes);
        // While recording, the current face result seeds detection. Outside recording, detection
        // starts fresh.
        SutuiFaceLandmarks seed = rec ? params.face : null;
        /* 同一次 GPU 读回同时供人脸与手部检测。 */
        SutuiFaceLandmarks syncPrimed =
                sameFrameFace.detectSync(
                        ptsUs,
                        rw,
                        rh,
                        makeupRgbaCopy,
                        seed);
        // Hand detection runs only for lip, blush, eye or teeth effects, not for recording alone.
        // Its failures are swallowed so face results still stand.
        if (lipWant || whitenWant) {
            try {
                sameFrameHand.ensure(glView.getContext());
                if (sameFrameHand.isReady()) {
                    sameFrameHand.detectSync(ptsUs, rw, rh, makeupRgbaCopy);
                }
            } catch (Throwable ignore) {
            }
        }
        if (!rec || (syncPrimed != null && syncPrimed.hasFace)) {
            return;
        }
        if (params.face == null || !params.face.hasFace) {
            return;
        }
    }

    private void blit2D(int srcTex, int vpW, int vpH, boolean scaleFillRgb) {
        blit2D(srcTex, vpW, vpH, scaleFillRgb, false);
    }

    private void blit2D(int srcTex, int vpW, int vpH, boolean scaleFillRgb, boolean linearFilter) {
        // No-op until the present program exists or with no source texture. The target is left
        // untouched, not cleared.
        if (presentProgram == 0 || srcTex <= 0) {
            return;
        }
        // Viewport is at least 1x1, so a zero size cannot reach GL.
        GLES20.glViewport(0, 0, Math.max(1, vpW), Math.max(1, vpH));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(presentProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        SutuiGlFbo.setTexFilter(
                srcTex, linearFilter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        if (presentUTex >= 0) {
            GLES20.glUniform1i(presentUTex, 0);
        }
        if (presentUCover >= 0) {
            if (scaleFillRgb) {
                GLES20.glUniform2f(presentUCover, 1f, 1f);
            } else {
                coverUvScale(vpW, vpH, false, coverScaleTmp);
                GLES20.glUniform2f(presentUCover, coverScaleTmp[0], coverScaleTmp[1]);
            }
        }
        GLES20.glEnableVertexAttribArray(presentAPos);
        GLES20.glVertexAttribPointer(presentAPos, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        GLES20.glEnableVertexAttribArray(presentATex);
        GLES20.glVertexAttribPointer(presentATex, 2, GLES20.GL_FLOAT, false, 0, texBuf);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(presentAPos);
        GLES20.glDisableVertexAttribArray(presentATex);
        // Linear filtering is only for this draw. The texture goes back to nearest so other users
        // of it keep nearest sampling.
        if (linearFilter) {
            SutuiGlFbo.setTexFilter(srcTex, GLES20.GL_NEAREST);
        }
    }

    /**
     * 按编码视口与源纹理的宽高比计算 uCover 裁剪缩放。
     */
    private void setPresentCoverForEncode(int beautyVpW, int beautyVpH) {
        if (presentUCover < 0) {
            return;
        }
        // Both aspects clamp sides to at least 1, so zero sizes cannot divide by zero.
        final float encT = Math.max(1, encodeW) / (float) Math.max(1, encodeH);
        final float bt = Math.max(1, beautyVpW) / (float) Math.max(1, beautyVpH);
        float cx = 1f;
        float cy = 1f;
        // Ratios within 0.012 are drawn uncropped. Otherwise the wider axis is cropped. For
        // example, encode 720x1280 (0.5625) from a 1920x1080 source (1.7778) gives cx 0.3164 and
        // cy 1.
        if (bt > 0.01f && Math.abs(encT - bt) >= 0.012f) {
            if (bt > encT) {
                cx = encT / bt;
                cy = 1f;
            } else {
                cx = 1f;
                cy = bt / encT;
            }
        }
        // Scale stays within 0.01 to 1, so uCover never magnifies past the source or collapses to
        // zero.
        cx = Math.min(1f, Math.max(0.01f, cx));
        cy = Math.min(1f, Math.max(0.01f, cy));
        GLES20.glUniform2f(presentUCover, cx, cy);
    }

    /**
     * 复用 {@code presentProgram} 将 preprocess/tone/beauty FBO 的纹理画到编码 EGL surface。
     */
    private void blitBeautyToEncoder() {
        // The caller's EGL binding is saved so the preview context can be restored after drawing
        // into the encoder surface.
        final EGLDisplay prevDpy = EGL14.eglGetCurrentDisplay();
        final EGLSurface prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        final EGLSurface prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        final EGLContext prevCtx = EGL14.eglGetCurrentContext();
        // If the encoder surface cannot be made current, no frame is drawn, timed or marked done.
        if (!EGL14.eglMakeCurrent(
                encoderEglDisplay,
                encoderEglSurface,
                encoderEglSurface,
                encoderEglContext)) {
            return;
        }
        GLES20.glViewport(0, 0, Math.max(1, encodeW), Math.max(1, encodeH));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(presentProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        final int idBound;
        final int beautyTexW;
        final int beautyTexH;
        /* 源纹理优先级：不编码美颜像素时用 preprocess，否则 tone，最后 beauty。 */
        if (!encodeBeautyPixels
                && preprocessFbo != null
                && preprocessFbo.texId > 0) {
            idBound = preprocessFbo.texId;
            beautyTexW = preprocessFbo.width;
            beautyTexH = preprocessFbo.height;
        } else if (allowToneFbo && toneFbo != null && toneFbo.texId > 0) {
            idBound = toneFbo.texId;
            beautyTexW = toneFbo.width;
            beautyTexH = toneFbo.height;
        } else {
            idBound = beautyFbo != null ? beautyFbo.texId : 0;
            beautyTexW = beautyFbo != null ? beautyFbo.width : 0;
            beautyTexH = beautyFbo != null ? beautyFbo.height : 0;
        }
        /* 纹理尺寸无效时退回上次 blit 或预览视图尺寸。 */
        final int coverW;
        final int coverH;
        if (beautyTexW > 0 && beautyTexH > 0) {
            coverW = beautyTexW;
            coverH = beautyTexH;
        } else {
            // A source texture with no valid size falls back to the last blit size, then the view
            // size, and is never below 1.
            coverW = Math.max(1, lastBlitW > 0 ? lastBlitW : viewW);
            coverH = Math.max(1, lastBlitH > 0 ? lastBlitH : viewH);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, idBound);
        if (presentUTex >= 0) {
            GLES20.glUniform1i(presentUTex, 0);
        }
        setPresentCoverForEncode(coverW, coverH);

        GLES20.glEnableVertexAttribArray(presentAPos);
        GLES20.glVertexAttribPointer(presentAPos, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        GLES20.glEnableVertexAttribArray(presentATex);
        GLES20.glVertexAttribPointer(presentATex, 2, GLES20.GL_FLOAT, false, 0, texBuf);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(presentAPos);
        GLES20.glDisableVertexAttribArray(presentATex);

        // The presentation time must be set before the swap, because it applies to the next buffer
        // queued to the encoder.
        final long pts = nextEncodePtsNs();
        EGLExt.eglPresentationTimeANDROID(encoderEglDisplay, encoderEglSurface, pts);
        EGL14.eglSwapBuffers(encoderEglDisplay, encoderEglSurface);
        markEncodeFrameDone();

        // Restores only when a full previous binding existed. Otherwise the encoder context stays
        // current.
        if (prevDpy != EGL14.EGL_NO_DISPLAY
                && prevDraw != EGL14.EGL_NO_SURFACE
                && prevCtx != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglMakeCurrent(prevDpy, prevDraw, prevRead, prevCtx);
        }
    }

    /** 直通编码：优先把 preprocess 纹理经 present 送编码，否则走 OES 直通。 */
    private void blitPassthroughToEncoder() {
        final EGLDisplay prevDpy = EGL14.eglGetCurrentDisplay();
        final EGLSurface prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        final EGLSurface prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        final EGLContext prevCtx = EGL14.eglGetCurrentContext();
        if (!EGL14.eglMakeCurrent(
                encoderEglDisplay,
                encoderEglSurface,
                encoderEglSurface,
                encoderEglContext)) {
            return;
        }
        final int w = Math.max(1, encodeW);
        final int h = Math.max(1, encodeH);
        GLES20.glViewport(0, 0, w, h);
        // Fallback order: preprocess texture through the present program, then OES passthrough,
        // then a black frame. Some frame is swapped in every case, so each call queues exactly one
        // encoder frame once the encoder surface is current.
        if (preprocessFbo != null
                && preprocessFbo.texId > 0
                && presentProgram != 0) {
            /* 与 {@link #blitBeautyToEncoder} 一致：按源纹理尺寸设置 uCover。 */
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(presentProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, preprocessFbo.texId);
            if (presentUTex >= 0) {
                GLES20.glUniform1i(presentUTex, 0);
            }
            setPresentCoverForEncode(
                    Math.max(1, preprocessFbo.width), Math.max(1, preprocessFbo.height));
            GLES20.glEnableVertexAttribArray(presentAPos);
            GLES20.glVertexAttribPointer(
                    presentAPos, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
            GLES20.glEnableVertexAttribArray(presentATex);
            GLES20.glVertexAttribPointer(
                    presentATex, 2, GLES20.GL_FLOAT, false, 0, texBuf);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(presentAPos);
            GLES20.glDisableVertexAttribArray(presentATex);
        } else if (preProgram != 0) {
            drawOesPassthrough(w, h);
        } else {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        final long pts = nextEncodePtsNs();
        EGLExt.eglPresentationTimeANDROID(encoderEglDisplay, encoderEglSurface, pts);
        EGL14.eglSwapBuffers(encoderEglDisplay, encoderEglSurface);
        markEncodeFrameDone();
        if (prevDpy != EGL14.EGL_NO_DISPLAY
                && prevDraw != EGL14.EGL_NO_SURFACE
                && prevCtx != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglMakeCurrent(prevDpy, prevDraw, prevRead, prevCtx);
        }
    }

    /** 按 OES st 矩阵方向得到的相机内容宽高比。 */
    private float oesOrientedAspect() {
        final float wIn = Math.max(1f, (float) cameraW);
        final float hIn = Math.max(1f, (float) cameraH);
        // A larger magnitude in stMatrix[1] than in stMatrix[0] means the transform swaps axes, so
        // width and height swap. For example, 1920x1080 rotated gives 0.5625.
        final boolean rotated = Math.abs(stMatrix[1]) > Math.abs(stMatrix[0]);
        return rotated ? (hIn / wIn) : (wIn / hIn);
    }

    /** 按采集模式返回内容宽高比（竖 9:16 / 横 16:9）。 */
    private float modeContentAspect() {
        return captureLandscape ? (16f / 9f) : (9f / 16f);
    }

    /**
     * 由 {@code cameraW/H} 和采集模式得到的源 buffer 内容比，不经过 OES st 矩阵。
     */
    private float stableBufferContentAspect() {
        // Orientation comes only from captureLandscape, not from which of cameraW and cameraH is
        // larger. For example, 1920x1080 in portrait gives 1080/1920 = 0.5625.
        final float wIn = Math.max(1f, (float) cameraW);
        final float hIn = Math.max(1f, (float) cameraH);
        final float lo = Math.min(wIn, hIn);
        final float hi = Math.max(wIn, hIn);
        return captureLandscape ? (hi / lo) : (lo / hi);
    }

    /**
     * 预览 cover 用内容比：st 矩阵比例有效且与 buffer 比明显不同时用矩阵比例，
     * 否则用 buffer 比，都无效时退回采集模式比例。
     */
    private float contentAspectForCover(int vpW, int vpH) {
        final float buffer = stableBufferContentAspect();
        final float uv = oesOrientedAspect();
        // The matrix ratio wins only when it lies in 0.2 to 2.8 and differs from the buffer ratio
        // by more than 0.08. Small differences keep the more stable buffer ratio.
        if (uv > 0.2f
                && uv < 2.8f
                && buffer > 0.2f
                && Math.abs(uv - buffer) > 0.08f) {
            return uv;
        }
        if (buffer > 0.2f && buffer < 2.8f) {
            return buffer;
        }
        return modeContentAspect();
    }

    private void logReentryGeometry(int vpW, int vpH, float coverX, float coverY, SutuiFaceLandmarks face, float smooth) {
        // A zero height logs aspect 0 instead of dividing.
        final float viewAspect = vpH > 0 ? (float) vpW / vpH : 0f;
        // Logging failures are swallowed so they can never break a render pass.
        try {
            final float uv = oesOrientedAspect();
            final float faceHh = face != null && face.hasFace ? face.faceHh : -1f;
            final boolean cropTight = face != null && face.hasTightAnalysisCrop();
            Log.i("SutuiBeautyGL",
                    "reentryGeom view=" + vpW + "x" + vpH + " asp=" + String.format(Locale.US, "%.4f", viewAspect)
                    + " cam=" + cameraW + "x" + cameraH + " front=" + cameraFront + " oesAsp="
                    + String.format(Locale.US, "%.4f", uv) + " cover="
                    + String.format(Locale.US, "%.4f,%.4f", coverX, coverY) + " bufAsp="
                    + String.format(Locale.US, "%.4f", stableBufferContentAspect())
                    + " stableBuf=true landSkip=" + SutuiBeautyUv.isLandmarkSkipCover() + " cropTight=" + cropTight
                    + " faceHh=" + String.format(Locale.US, "%.3f", faceHh) + " smooth="
                    + String.format(Locale.US, "%.2f", smooth)
                    + " noReshape=false 20260817-sutui-beauty-p12-v1097-thinBoost");
        } catch (Throwable ignore) {
        }
    }

    /**
     * 计算预览 cover 的 UV 缩放；比例接近时为 1,1，否则只裁掉比例差的 55%。
     */
    private void coverUvScale(int vpW, int vpH, boolean modeOnly, float[] out) {
        out[0] = 1f;
        out[1] = 1f;
        if (vpW <= 0 || vpH <= 0) {
            return;
        }
        final float viewAspect = (float) vpW / vpH;
        final float content = modeOnly ? modeContentAspect() : contentAspectForCover(vpW, vpH);
        final boolean full;
        // Preview tolerates a 0.04 mismatch before cropping. Mode-only requests use the tighter
        // 0.012 threshold.
        if (!modeOnly && Math.abs(viewAspect - content) < 0.04f) {
            full = true;
        } else {
            if (content < 0.01f) {
                return;
            }
            if (Math.abs(viewAspect - content) < 0.012f) {
                full = true;
            } else {
                // The wider side is cropped toward the exact cover scale. Only 55 percent of that
                // crop is applied, so some letterboxing is traded for less zoom.
                if (content > viewAspect) {
                    out[0] = viewAspect / content;
                    out[1] = 1f;
                } else {
                    out[0] = 1f;
                    out[1] = content / viewAspect;
                }
                full = false;
            }
        }
        if (full) {
            out[0] = 1f;
            out[1] = 1f;
        } else {
            // For example, view 1080x2400 (0.45) against content 0.5625 gives a raw 0.8, blended
            // to 0.8 * 0.55 + 0.45 = 0.89.
            out[0] = out[0] * 0.55f + 0.45f;
            out[1] = out[1] * 0.55f + 0.45f;
        }
        out[0] = Math.min(1f, Math.max(0.01f, out[0]));
        out[1] = Math.min(1f, Math.max(0.01f, out[1]));
    }

    private void drawComposerPipeline(int vpW, int vpH) {
        // Falls back to the preprocess texture when no composer source is set. With neither, 0 is
        // passed on as the source.
        int srcTex = composerSrcTex;
        if (srcTex <= 0) {
            srcTex = preprocessFbo != null ? preprocessFbo.texId : 0;
        }
        activeComposerNode = 0;
        activeBeautySrcTex = srcTex;
        drawBeauty(vpW, vpH, recording);
    }

}
