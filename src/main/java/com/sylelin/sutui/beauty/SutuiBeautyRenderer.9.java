package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;

public class SutuiBeautyRenderer
        implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /** EGL_RECORDABLE_ANDROID, needed for a MediaCodec input surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private SurfaceTexture surfaceTexture;
    private Surface cameraSurface;
    private Surface encoderSurface;
    private final AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private GLSurfaceView glView;
    private int presentProgram;
    private int toneProgram;
    private int preProgram;
    private SutuiGlFbo beautyFbo;
    private SutuiGlFbo beautyHalfFbo;
    private SutuiGlFbo toneFbo;
    private SutuiGlFbo prevFbo;
    private SutuiGlFbo preprocessFbo;
    private boolean prevValid;
    private int preprocessWarmFrames;

    private volatile boolean recording;
    private SutuiGlFbo smoothFbo;
    private SutuiGlFbo mpTempFbo;
    private SutuiGlFbo makeupAnalyzeFbo;
    private int mpBlendProgram;
    private int mpWhitenProgram;
    private int mpSharpenProgram;
    private int mpReshapeProgram;
    private final SutuiMakeupMeshMaterial makeupMeshMaterial = new SutuiMakeupMeshMaterial();
    private final SutuiTeethWhitenPass teethWhitenPass = new SutuiTeethWhitenPass();
    private final SutuiFaceMeshThinPass meshThinPass = new SutuiFaceMeshThinPass();
    private final SutuiSameFrameLandmarker sameFrameFace = new SutuiSameFrameLandmarker();
    private final SutuiSameFrameHandLandmarker sameFrameHand = new SutuiSameFrameHandLandmarker();

    private EGLDisplay encoderEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext encoderEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface encoderEglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Always releases any earlier encoder EGL state first, so calling this again never keeps stale
     * handles. With no encoder surface, all three handles stay at their NO_* values.
     */
    private void setupEncoderEgl() {
        releaseEncoderEgl();
        if (encoderSurface == null) {
            return;
        }
        try {
            encoderEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // The encoder context shares resources with the current (preview) context.
            EGLContext display = EGL14.eglGetCurrentContext();
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only one matching config is requested, and configs[0] is used for both the context
            // and the window surface.
            EGL14.eglChooseConfig(encoderEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
            
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            encoderEglContext = EGL14.eglCreateContext(encoderEglDisplay, configs[0],
                    display, contextAttribs, 0);
            
            int[] surfaceAttribs = {EGL14.EGL_NONE};
            encoderEglSurface = EGL14.eglCreateWindowSurface(encoderEglDisplay, configs[0],
                    encoderSurface, surfaceAttribs, 0);
            Log.i("SutuiBeautyGL", "encoder EGL ready");
        } catch (Throwable t) {
            Log.e("SutuiBeautyGL", "setupEncoderEgl", t);
            releaseEncoderEgl();
            // A failed setup also switches recording off, so no frame is sent to an encoder that
            // has no EGL surface.
            recording = false;
        }
    }

    private void drawToEncoder() {
        blitBeautyToEncoder();
    }

    /**
     * Safe to call repeatedly: all three handles are reset to their NO_* values even when no
     * display was ever set.
     */
    private void releaseEncoderEgl() {
        if (encoderEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(encoderEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (encoderEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(encoderEglDisplay, encoderEglSurface);
            }
            if (encoderEglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(encoderEglDisplay, encoderEglContext);
            }
        }
        encoderEglDisplay = EGL14.EGL_NO_DISPLAY;
        encoderEglContext = EGL14.EGL_NO_CONTEXT;
        encoderEglSurface = EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The listener may fire on a thread other than the GL thread, so the flag is atomic.
        frameAvailable.set(true);
        // A failure in either session is swallowed so it can never stop the preview render request
        // below.
        try {
            SutuiBeautyOfflineSession.get().notifyFrameAvailable();
        } catch (Throwable ignored) {
        }
        try {
            SutuiBeautyFilePreviewSession.get().notifyFrameAvailable();
        } catch (Throwable ignored) {
        }
        // Reads the field once, so a concurrent change to null between the check and the call
        // cannot throw.
        GLSurfaceView glView = this.glView;
        if (glView != null) {
            glView.requestRender();
        }
    }

    public void release() {
        // Encoding stops before any texture or program it reads from is deleted.
        stopEncode();
        SutuiSharedGlContext.clear();
        // A throw here skips the remaining GL frees, but the camera surface and SurfaceTexture
        // below are still released.
        try {
            if (beautyFbo != null) {
                beautyFbo.release();
                beautyFbo = null;
            }
            if (beautyHalfFbo != null) {
                beautyHalfFbo.release();
                beautyHalfFbo = null;
            }
            if (toneFbo != null) {
                toneFbo.release();
                toneFbo = null;
            }
            if (prevFbo != null) {
                prevFbo.release();
                prevFbo = null;
            }
            if (preprocessFbo != null) {
                preprocessFbo.release();
                preprocessFbo = null;
            }
            // Reset so a later setup starts without a stale previous frame or warm-up count.
            prevValid = false;
            preprocessWarmFrames = 0;
            if (smoothFbo != null) {
                smoothFbo.release();
                smoothFbo = null;
            }
            if (mpTempFbo != null) {
                mpTempFbo.release();
                mpTempFbo = null;
            }
            if (mpBlendProgram != 0) {
                GLES20.glDeleteProgram(mpBlendProgram);
                mpBlendProgram = 0;
            }
            if (mpWhitenProgram != 0) {
                GLES20.glDeleteProgram(mpWhitenProgram);
                mpWhitenProgram = 0;
            }
            if (mpSharpenProgram != 0) {
                GLES20.glDeleteProgram(mpSharpenProgram);
                mpSharpenProgram = 0;
            }
            if (mpReshapeProgram != 0) {
                GLES20.glDeleteProgram(mpReshapeProgram);
                mpReshapeProgram = 0;
            }
            // A failure in one pass skips the passes after it, but not the FBO and program frees
            // that follow.
            try {
                makeupMeshMaterial.release();
                teethWhitenPass.release();
                meshThinPass.releaseGl();
                sameFrameFace.release();
                sameFrameHand.release();
            } catch (Throwable ignored) {
            }
            if (makeupAnalyzeFbo != null) {
                makeupAnalyzeFbo.release();
                makeupAnalyzeFbo = null;
            }
            if (presentProgram != 0) {
                GLES20.glDeleteProgram(presentProgram);
                presentProgram = 0;
            }
            if (toneProgram != 0) {
                GLES20.glDeleteProgram(toneProgram);
                toneProgram = 0;
            }
            if (preProgram != 0) {
                GLES20.glDeleteProgram(preProgram);
                preProgram = 0;
            }
        } catch (Throwable ignored) {
        }
        if (cameraSurface != null) {
            cameraSurface.release();
            cameraSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /** Clamps to [0, 1]; values above 0.5 rise more steeply, capped at 1.35. */
    private static float midBoost01(float mid01) {
        float c = Math.max(0f, Math.min(1f, mid01));
        if (c <= 0.5f) {
            return c * 1.08f;
        }
        return Math.min(1.35f, 0.54f + (c - 0.5f) * 2f * 2.15f * 0.5f);
    }

    /**
     * When smoothBlend is true only capL counts; otherwise the larger of capL and capA is used.
     */
    private static float productFloor(boolean smoothBlend, float capL, float capA) {
        return smoothBlend ? capL : Math.max(capL, capA);
    }

    /** No-op. */
    public void setNnPpReady(boolean ppReady) {
    }

    public interface SurfaceReadyCallback {
        void onCameraSurfaceReady(Surface surface, int width, int height);
    }
}
