/*
 * Renders live camera frames with beauty effects on the GL thread of a GLSurfaceView, then copies
 * the result to the screen and, while recording, to an encoder input surface. Camera images arrive
 * in an external OES texture through a SurfaceTexture whose frame callback, on the main looper,
 * sets an atomic flag and requests a render. onDrawFrame latches the image, copies it
 * cover-cropped into preprocessFbo, runs the multipass beauty chain (skin blend, whitening,
 * same-frame makeup and teeth, sharpening, reshape) into beautyFbo, and then an optional tone pass
 * into toneFbo. Face landmarks from params.face are mapped into texture UV through SutuiBeautyUv
 * and kept in the dom* and thinStab* fields, which the passes and the getters share. Setters
 * called from other threads write volatile fields or queue GL work with queueEvent.
 * onSurfaceCreated must run before any draw, and startEncodeToSurface queues a second EGL context
 * that shares the preview one and is torn down again by stopEncode.
 */
package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.ViewParent;

import com.sylelin.sutui.camera.BeautyPreviewBridge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Beauty renderer.
 * <p>
 * Graph: OES camera texture -> preprocess FBO -> beauty composer FBO -> optional tone FBO ->
 * GLSurfaceView screen + recording encoder surface.
 */
public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "SutuiBeautyGL";

    /** EGL_RECORDABLE_ANDROID, needed for a MediaCodec input surface. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Called from onSurfaceCreated on the GL thread with the Surface that feeds the OES texture
     * and the buffer size after any portrait-to-landscape swap, so the host can direct the camera
     * output into it.
     */
    public interface SurfaceReadyCallback {
        void onCameraSurfaceReady(Surface surface, int width, int height);
    }

    /**
     * Shared settings object read on every frame for strengths, filter and makeup keys, and the
     * latest face landmarks in params.face. Most paths test it for null before use.
     */
    private final SutuiBeautyParams params;
    private GLSurfaceView glView;
    private SurfaceTexture surfaceTexture;
    private Surface cameraSurface;
    private Surface encoderSurface;
    private SurfaceReadyCallback surfaceReadyCallback;
    private final SutuiRuntimeAdapt runtimeAdapt = new SutuiRuntimeAdapt();

    /**
     * Set by onFrameAvailable on the main thread and cleared with compareAndSet in onDrawFrame, so
     * each frame callback leads to at most one regular updateTexImage even if several draws run in
     * between.
     */
    private final AtomicBoolean frameAvailable = new AtomicBoolean(false);
    /**
     * Volatile because startEncodeToSurface and stopEncode flip it from another thread while
     * onDrawFrame reads it on the GL thread to decide whether to draw into the encoder surface.
     */
    private volatile boolean recording;
    /**
     * Base of the encoder timestamps when no explicit presentation time is set; nextEncodePtsNs
     * subtracts it from System.nanoTime().
     */
    private long recordStartNs;
    private int preProgram;
    private int presentProgram;
    private int composerSrcTex;
    private int preATex;
    private int preAPos;
    private int preSTex;
    private int preSPrev;
    private int preUTexel;
    private int preUHasFace;
    private int preUToneGlobal;
    private int preUShadow;
    private int preUSharp;
    private int preUNoise;
    private int preUTnrBlend;
    private int preUCr;
    private int preUGamma;
    private int preUCoverScale;
    private int preULeftEye;
    private int preURightEye;
    private int preUNosePos;
    private int preUFaceHalf;
    private int preUFaceC;
    private int preUSmartLight;
    private int preUChroma;
    private int preUPrevValid;
    private int preUSTMatrix;
    private int preUToneFace;
    private int preULocalContrast;
    private int presentUCover;
    private int presentATex;
    private int presentAPos;
    private int presentUTex;
    /**
     * Texture shown on the screen by the last full draw. Draws without a new camera image re-blit
     * it instead of running the pipeline again, and 0 disables that reuse.
     */
    private int lastScreenTex;
    /**
     * Source texture of the beauty node, set by drawComposerPipeline just before drawBeauty reads
     * it.
     */
    private int activeBeautySrcTex;
    private int mpATex;
    private int mpAPos;
    private int mpBlendProgram;
    private int mpBlendUTexture;
    private int mpBlendUTexel;
    private int mpBlendUFace;
    private int mpBlendUMouth;
    private int mpBlendUUnderEye;
    private int mpBlendULeftEye;
    private int mpBlendURightEye;
    private int mpBlendUBrowL;
    private int mpBlendUBrowR;
    private int mpBlendUBrowHalfL;
    private int mpBlendUBrowHalfR;
    private int mpBlendUBlemish;
    private int mpBlendUMc;
    private int mpBlendUGrain;
    private int mpBlendUSmooth;
    private int mpBlendUCover;
    private int mpBlendUWaterGlow;
    private int mpBlendUEyeHalfL;
    private int mpBlendUEyeHalfR;
    private int mpBlendUEyeUpL;
    private int mpBlendUEyeDnL;
    private int mpBlendUEyeUpR;
    private int mpBlendUEyeDnR;
    private int mpBlendUSrc;
    private int mpBlendUClear;
    private int mpBlendUFaceC;
    private int mpBlendUFaceHalf;
    private int mpBlendUFaceOk;
    private int mpBlendUMcOk;
    private int mpBlendUSmoothAmt;
    private int mpBlendUFaceFill;
    private int mpBlendUSmoothFull;
    private int mpBlendUEven;
    private int mpBlendUNnMirror;
    private int mpBlendUNnCover;
    private int mpBlendUHasFace;
    private int mpBlendUNnFlipY;
    private int mpBlendUNnYBias;
    private int mpBlendUApplyCap;
    private int mpReshapeProgram;
    private int mpReshapeUBigEye;
    private int mpReshapeUCheekL;
    private int mpReshapeUCheekR;
    private int mpReshapeUChin;
    private int mpReshapeUCover;
    private int mpReshapeUEyeHalfL;
    private int mpReshapeUEyeHalfR;
    private int mpReshapeUFaceC;
    private int mpReshapeUFaceHalf;
    private int mpReshapeUFade;
    private int mpReshapeUHasFace;
    private int mpReshapeUIrisL;
    private int mpReshapeUIrisR;
    private int mpReshapeUJawL;
    private int mpReshapeUJawR;
    private int mpReshapeULeftEye;
    private int mpReshapeUMouth;
    private int mpReshapeUNose;
    private int mpReshapeUNosePos;
    private int mpReshapeURightEye;
    private int mpReshapeUSideOk;
    private int mpReshapeUSmallFace;
    private int mpReshapeUTempleL;
    private int mpReshapeUTempleR;
    private int mpReshapeUTex;
    private int mpReshapeUThin;
    private int mpReshapeUYawAbs;
    /**
     * Uniform locations of the uSideL[0..7] array elements in the reshape program; bindSideRing
     * fills these slots from the left face-oval mesh ring.
     */
    private final int[] mpReshapeUSideL = new int[8];
    private final int[] mpReshapeUSideR = new int[8];
    private int mpSharpenProgram;
    private int mpSharpenUCover;
    private int mpSharpenUSharp;
    private int mpSharpenUTex;
    private int mpSharpenUTexel;
    private int mpWhitenProgram;
    private int mpWhitenUCover;
    private int mpWhitenUDeYellow;
    private int mpWhitenUFaceColor;
    private int mpWhitenUHasFace;
    private int mpWhitenUPinkGlow;
    private int mpWhitenUSkinClean;
    private int mpWhitenUSkinElegant;
    private int mpWhitenUTex;
    private int mpWhitenUWhite;
    private int toneProgram;
    private int toneUTex;
    private int toneUTexel;
    private int toneAPos;
    private int toneATex;
    private SutuiGlFbo toneFbo;
    private int toneUFaceC;
    private int toneUFaceHalf;
    private int toneUHasFace;
    private int toneUCover;
    private int toneUHiCompress;
    private int toneUFilterId;
    private int toneUFilterStrength;
    private int toneUSaturation;
    private int toneUContrast;
    private int toneUSkinToneId;
    private int toneUSkinToneAmt;
    private SutuiGlFbo preprocessFbo;
    /**
     * Encoder frame size. It sets the viewport of both encoder blits and, through
     * setPresentCoverForEncode, how the beauty texture is cropped to the encoder aspect.
     */
    private int encodeW = 720;
    private int encodeH = 1280;
    /**
     * Scratch output of coverUvScale. Several callers overwrite it, so each reads the two values
     * straight after the call and before any other cover computation.
     */
    private final float[] coverScaleTmp = new float[2];
    private SutuiGlFbo smoothFbo;
    private SutuiGlFbo prevFbo;
    private SutuiGlFbo beautyFbo;
    private SutuiGlFbo beautyHalfFbo;
    private SutuiGlFbo mpTempFbo;
    /**
     * System.nanoTime() of the last latched camera image; 0 until the first one, which makes
     * getOesAgeMs return -1.
     */
    private volatile long lastTexNs;
    private volatile boolean captureLandscape = false;
    private volatile boolean encodeBeautyPixels = true;
    /**
     * Encoder EGL handles. They hold the NO_* values whenever no encoder surface is set up, and
     * the draw path tests encoderEglSurface against EGL_NO_SURFACE before encoding.
     */
    private EGLDisplay encoderEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext encoderEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface encoderEglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Presentation time in nanoseconds for the next encoded frame, or -1 to time frames from
     * recordStartNs. A non-negative value also switches on the frame-done handshake used by
     * awaitEncodeFrame.
     */
    private volatile long encodePtsNsOverride = -1L;
    /**
     * Guards encodeFrameDone and serves as the monitor that awaitEncodeFrame waits on and
     * markEncodeFrameDone notifies.
     */
    private final Object encodeFrameLock = new Object();
    private boolean encodeFrameDone;
    private final SutuiMakeupMeshMaterial makeupMeshMaterial = new SutuiMakeupMeshMaterial();
    private final SutuiTeethWhitenPass teethWhitenPass = new SutuiTeethWhitenPass();
    private final SutuiFaceMeshThinPass meshThinPass = new SutuiFaceMeshThinPass();
    /**
     * Runs face detection synchronously on a small readback of the current preprocess image, so
     * makeup and teeth passes can use landmarks that match the frame being drawn.
     */
    private final SutuiSameFrameLandmarker sameFrameFace = new SutuiSameFrameLandmarker();
    private final SutuiSameFrameHandLandmarker sameFrameHand = new SutuiSameFrameHandLandmarker();
    private SutuiGlFbo makeupAnalyzeFbo;
    /**
     * Heap copy of the analysis readback handed to the face and hand detectors; it only grows, and
     * detectors are told the width and height actually filled.
     */
    private byte[] makeupRgbaCopy;
    private ByteBuffer makeupReadBuf;
    private int makeupSameFrameLog;
    private int meshThinLog;
    private int lastBlitW;
    private int lastBlitH;
    private long lastCoverRequestMs;
    private volatile float lastGlSmooth;
    private volatile float lastGlWhite;
    private volatile int lastMpPath;
    private boolean motionTrackInit;
    private float motionPrevCx;
    private float motionPrevCy;
    private boolean motionHot;
    private boolean motionKillBeauty;
    private float lastFaceMotion;
    private volatile boolean lastMaskOk;
    private int blendLogN;
    private int dbgFrame;
    private int drawFailLog;
    private int drawTick;
    private int activeComposerNode;
    /**
     * Incremented only when a new camera image is drawn. The same id is passed to the same-frame
     * detector and later used to take its result, so the result matches the image it came from.
     */
    private long beautyRenderFrameId;
    private int beautyOverBudgetN;
    private int beautySampleN;
    private float beautyMsEma;
    private volatile int lastMcHairPx;
    private volatile int lastMcFacePx;
    private volatile int lastMcBodyPx;
    private volatile boolean lastMcOk;
    /**
     * Weight applied to the smoothing strength. drawBeauty raises it toward 1 while the skin mask
     * is usable and lets it decay otherwise; session and facing resets put a floor under it.
     */
    private float skinGateFade;
    private int collapseHoldLeft;
    /**
     * False after every setRenderTierFlags call, so the half-resolution beauty branch in
     * onDrawFrame and the half FBO are not used.
     */
    private volatile boolean allowHalfBeauty = false;

    // preprocess pass 默认参数（暗部提亮 / 锐化 / 降噪 / TNR / 红色抑制 / gamma / 全局色调）
    private float preShadowBoost = 0.15f;
    private float preSharpen = 0.10f;
    private float preNoiseReduce = 0.16f;
    private float preTnrBlend = 0.22f;
    private float preCrSuppress = 0.085f;
    private float preGammaLift = 0.14f;
    private float preToneGlobal = 0.52f;
    /**
     * Marks whether prevFbo holds a usable previous frame; onDrawFrame clears it on every full
     * draw and the preprocess shader is given 0 for it.
     */
    private boolean prevValid;
    private int preprocessWarmFrames;
    /**
     * Full-screen quad shared by every pass: clip-space corners for aPosition and 0..1 texture
     * corners for aTexCoord, drawn as a four-vertex triangle strip.
     */
    private FloatBuffer vertexBuf;
    private FloatBuffer texBuf;

    private float lastWhitenCx = 0.5f;
    private float lastWhitenCy = 0.5f;
    private boolean hasLastWhitenCenter;
    /**
     * True when the current frame had a face and the dom* anchors were recomputed from it; when
     * false the anchors keep the last face values or the defaults.
     */
    private boolean domHasFace;
    private float thinAmtEma;
    private float smallAmtEma;
    private float thinYawMulEma = 1.0f;
    private float thinFadeEma = 1.0f;
    private float lastBeautyMs;
    private float lastMaskHoldBlend = 0.708f;
    /**
     * Face box in beauty-texture UV: centre plus half width and height. These defaults are used
     * until the first face is seen and after resetSessionBeautyState.
     */
    private float domCx = 0.5f;
    private float domCy = 0.5f;
    private float domHw = 0.22f;
    private float domHh = 0.28f;
    private float domMx;
    private float domMy;
    private float domNx;
    private float domNy;
    private float domClx, domCly, domCrx, domCry;
    private float domEyeHalfLx, domEyeHalfLy, domEyeHalfRx, domEyeHalfRy;
    private float domEyeUpLx, domEyeUpLy, domEyeUpRx, domEyeUpRy;
    private float domEyeDnLx, domEyeDnLy, domEyeDnRx, domEyeDnRy;

    private float domBrowLx, domBrowLy, domBrowRx, domBrowRy;
    /**
     * Brow half sizes start from these values and change only when the face mesh supplies brow
     * rings.
     */
    private float domBrowHalfLx = 0.04f, domBrowHalfLy = 0.012f, domBrowHalfRx = 0.04f, domBrowHalfRy = 0.012f;
    private float domJlx, domJly, domJrx, domJry;
    private float domLex, domLey, domRex, domRey;
    private float domTlx, domTly, domTrx, domTry;
    private float domIrisLx, domIrisLy, domIrisRx, domIrisRy;
    private float domLipTopY, domLipBotY, domLipLx, domLipLy, domLipRx, domLipRy;
    private boolean domLipOk;
    private boolean domLipOuterOk;
    private float domLipOuterTopY, domLipOuterBotY;
    private float domChinX, domChinY;

    // 妆容用的平滑后人脸关键点
    private boolean smMakeupInit;
    private float smClx, smCly, smCrx, smCry;
    private float smIrisLx, smIrisLy, smIrisRx, smIrisRy;
    private float smJlx, smJly, smJrx, smJry;
    private float smLex, smLey, smRex, smRey;
    private float smLipTopY, smLipBotY, smLipLx, smLipLy, smLipRx, smLipRy;
    private float smLipOuterTopY, smLipOuterBotY;
    private float smMx, smMy;
    private float smNx, smNy;
    /**
     * Mouth openness smoothed by an EMA in drawBeauty; the makeup and teeth passes use the larger
     * of this and the current detector value.
     */
    private float smMouthOpen;
    private boolean smMouthOpenInit;

    // 瘦脸用的稳定后人脸关键点
    private boolean thinStabInited;
    /**
     * Smoothed copy of the reshape anchors. stabilizeReshapeAnchors fills it on the first frame
     * with thinning or slimming active and blends toward the dom* values afterwards; the reshape
     * pass uses it once thinStabInited is set.
     */
    private float thinStabCx, thinStabCy, thinStabHw, thinStabHh;
    private float thinStabJlx, thinStabJly, thinStabJrx, thinStabJry;
    private float thinStabClx, thinStabCly, thinStabCrx, thinStabCry;
    private float thinStabMx, thinStabMy;
    private float thinStabNx, thinStabNy;
    private float thinStabLex, thinStabLey, thinStabRex, thinStabRey;
    private float thinStabTlx, thinStabTly, thinStabTrx, thinStabTry;
    private float thinStabChinX, thinStabChinY;
    private boolean thinMotionInited;
    private float thinPrevRawCy;
    private float thinPrevRawHw;
    private float thinPrevRawMidX;
    private boolean thinFieldFrozen;
    private int thinUnlockLeft;
    private int reshapeWarmLeft;
    /**
     * Counter reset to 48 on a new GL surface and a new session; it is reset here and not read
     * elsewhere in this class.
     */
    private int coldBootLeft = 48;
    private boolean coldBootSeenFace;
    /**
     * Last runtime strength multiplier from runtimeAdapt, kept so makeup strengths later in the
     * same frame and the getter use the same value.
     */
    private volatile float lastStrengthMul = 1f;

    /**
     * Render tier switches written from other threads via setRenderTierFlags and read on the GL
     * thread, hence volatile.
     */
    private volatile boolean allowTnr = true;
    private volatile boolean allowPreprocess = true;
    private volatile boolean allowToneFbo = true;
    private volatile boolean cameraFront = true;
    /**
     * Name of the external OES texture the SurfaceTexture writes camera images into; it is bound
     * to unit 0 by the preprocess and passthrough draws.
     */
    private int oesTexId;
    /**
     * Result of SutuiBeautyUv.evaluateAcceptance for the last beauty frame; cleared when beauty is
     * off.
     */
    private boolean lastUvAcceptOk;

    /**
     * Builds the quad once: direct buffers in native byte order are needed because
     * glVertexAttribPointer reads client memory. Both transform matrices start as identity so a
     * draw before the first camera image samples untransformed coordinates.
     */
    public SutuiBeautyRenderer(SutuiBeautyParams params) {
        this.params = params;
        ByteBuffer vb = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder());
        vertexBuf = vb.asFloatBuffer();
        vertexBuf.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        vertexBuf.position(0);
        ByteBuffer tb = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder());
        texBuf = tb.asFloatBuffer();
        texBuf.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
        texBuf.position(0);
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(identitySt, 0);
    }

    /**
     * The view is needed to queue GL work (buffer size, encoder EGL) and to post layout or camera
     * rebind requests; while it is null those steps are skipped, and stopEncode releases inline.
     */
    public void setGlView(GLSurfaceView v) {
        this.glView = v;
    }

    public float getLastStrengthMul() {
        return lastStrengthMul;
    }

    public String getSceneKey() {
        return runtimeAdapt.sceneKey();
    }

    public float getSceneFaceHh() {
        return runtimeAdapt.lastFaceHh();
    }

    public float getLastGlSmooth() {
        return lastGlSmooth;
    }

    public int getLastMpPath() {
        return lastMpPath;
    }

    /**
     * Only blend, whiten and sharpen count here; a failed reshape program only turns off the
     * reshape pass.
     */
    public boolean isBeautyProgramOk() {
        return mpBlendProgram != 0 && mpWhitenProgram != 0 && mpSharpenProgram != 0;
    }

    public float getSkinGateFade() {
        return skinGateFade;
    }

    public float getMaskHoldBlend() {
        return lastMaskHoldBlend;
    }

    public float getLastFaceMotion() {
        return lastFaceMotion;
    }

    public boolean getLastMaskOk() {
        return lastMaskOk;
    }

    public void setCameraFront(boolean front) {
        cameraFront = front;
    }

    public boolean getLastMcOk() {
        return lastMcOk;
    }

    public int getMcHairPx() {
        return lastMcHairPx;
    }

    public int getMcFacePx() {
        return lastMcFacePx;
    }

    public int getMcBodyPx() {
        return lastMcBodyPx;
    }

    public String getNnStatus() {
        return "off";
    }

    /**
     * Reports "teethWarm" when the last teeth pass drew, "idle:" plus the failure reason when
     * teeth whitening is requested and a reason is stored, and "teethIdle" otherwise. For example
     * whitenTeeth 40 with teethFail "needDirect" gives "idle:needDirect".
     */
    public String getTeethSegStatus() {
        if (params != null && params.whitenTeeth > 0 && teethStatusOk && "teethWarm".equals(teethFail)) {
            return "teethWarm";
        }
        String status = "teethIdle";
        if (params != null && params.whitenTeeth > 0) {
            String fail = teethFail;
            if (fail != null && fail.length() > 0) {
                status = "idle:" + fail;
            }
        }
        return status;
    }

    /**
     * These teeth getters report the stored amount and mouth openness only while the last teeth
     * pass succeeded, and 0 otherwise.
     */
    public float getTeethSegMean() {
        return teethStatusOk ? teethAmt : 0f;
    }

    public float getTeethSegMax() {
        return teethStatusOk ? teethOpen : 0f;
    }

    public boolean getTeethSegMaskOk() {
        return teethStatusOk;
    }

    /**
     * Returns 0 after a successful teeth pass and -1 otherwise; no inference time is measured
     * here.
     */
    public long getTeethSegInferMs() {
        return teethStatusOk ? 0L : -1L;
    }

    public boolean getNnSkinReady() {
        return lastMcOk;
    }

    public float getLastGlWhite() {
        return lastGlWhite;
    }

    /** 去黄强度：参数值与两路强度推导出的下限取大，结果限制在 0..1。 */
    private float effectiveDeYellow(float primaryAmt, float secondaryAmt) {
        // Worked example: param 0.1, primary 0.5 gives min(0.22, 0.31) = 0.22, secondary 0.5 gives
        // 0.08, so the result is 0.22. Any primary of at least 0.01 already yields at least
        // 0.2022.
        float deYellow = params != null ? params.deYellowF() : 0f;
        if (primaryAmt >= 0.01f) {
            deYellow = Math.max(deYellow, Math.min(0.22f, primaryAmt * 0.22f + 0.2f));
        }
        if (secondaryAmt >= 0.01f) {
            deYellow = Math.max(deYellow, Math.min(0.16f, secondaryAmt * 0.16f));
        }
        return Math.max(0f, Math.min(1f, deYellow));
    }

    /**
     * Frames left in the facing-switch warm-up; onDrawFrame counts it down once per full draw and,
     * while it is positive, keeps showing the last screen texture when no new image came in.
     */
    private volatile int facingWarmLeft;

    /** 摄像头朝向切换后重置预处理与人脸状态，并至少预热 8 帧。 */
    public void onFacingChanged() {
        // Never lowers a running warm-up. The skin gate floor of 0.78 keeps smoothing visible
        // during the switch, and domHasFace false makes the next beauty frame treat the face as
        // newly found.
        facingWarmLeft = Math.max(facingWarmLeft, 8);
        prevValid = false;
        preprocessWarmFrames = 0;
        skinGateFade = Math.max(skinGateFade, 0.78f);
        domHasFace = false;
    }

    /**
     * Teeth pass status written on the GL thread by drawBeautyMultipass and read by the status
     * getters from other threads, hence volatile.
     */
    private volatile float teethAmt;
    private volatile float teethOpen;
    private volatile boolean teethStatusOk;
    private volatile String teethFail = "";

    /** 新会话重置美颜与人脸几何状态。 */
    public void resetSessionBeautyState() {
        // Puts the face anchors back to a centred default box so passes that run before the next
        // detection do not use the previous session's face.
        skinGateFade = Math.max(0.72f, skinGateFade);
        domHasFace = false;
        domCx = 0.5f;
        domCy = 0.48f;
        domHw = 0.22f;
        domHh = 0.28f;
        domLex = 0.40f;
        domLey = 0.55f;
        domRex = 0.60f;
        domRey = 0.55f;
        domMx = 0.5f;
        domMy = 0.38f;
        domNx = 0.5f;
        domNy = 0.48f;
        hasLastWhitenCenter = false;
        prevValid = false;
        preprocessWarmFrames = 0;
        coldBootLeft = 48;
        coldBootSeenFace = false;
        smMakeupInit = false;
        smMouthOpenInit = false;
        smMouthOpen = 0f;
        // At least one frame of reshape warm-up, so the first frame of a session is drawn without
        // reshaping.
        reshapeWarmLeft = Math.max(1, SutuiBeautyBuild.RESHAPE_SESSION_WARM_FRAMES);
        facingWarmLeft = Math.max(facingWarmLeft, 8);
        // Clearing the shared landmarks and the nose setting drops stale face data; any Throwable
        // from the params object is swallowed so a reset cannot abort the caller.
        try {
            if (params != null) {
                params.narrowNose = 0;
                if (params.face != null) {
                    params.face.clear();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private volatile long texFrameCount;

    public long getTexFrameCount() {
        return texFrameCount;
    }

    public float getLastBeautyMs() {
        return lastBeautyMs;
    }

    public float getBeautyMsEma() {
        return beautyMsEma;
    }

    public int getBeautyOverBudgetN() {
        return beautyOverBudgetN;
    }

    public int getBeautySampleN() {
        return beautySampleN;
    }

    public boolean isUvAcceptOk() {
        return lastUvAcceptOk;
    }

    /**
     * Age of the last latched camera image in milliseconds, never negative, or -1 before any
     * image; onDrawFrame uses it to decide on forced latching, reuse and camera rebinds.
     */
    public long getOesAgeMs() {
        long t = lastTexNs;
        if (t <= 0L) return -1L;
        return Math.max(0L, (System.nanoTime() - t) / 1_000_000L);
    }

    public int getViewW() {
        return viewW;
    }

    public int getViewH() {
        return viewH;
    }

    public int getCameraW() {
        return cameraW;
    }

    public int getCameraH() {
        return cameraH;
    }

    private int viewW;
    private int viewH;
    private int cameraW = 1920;
    private int cameraH = 1080;
    /**
     * Set when the size came from a surface request and cleared by a new SurfaceTexture or
     * clearCameraSizeLock; while set, a swapped size from other sources is ignored.
     */
    private boolean cameraSizeLockedFromSurface = false;
    /**
     * Texture transform from SurfaceTexture.getTransformMatrix, refreshed on every latched image
     * and fed to the preprocess vertex shader; oesOrientedAspect also reads its first two entries.
     */
    private final float[] stMatrix = new float[16];
    private final float[] identitySt = new float[16];

    public void setSurfaceReadyCallback(SurfaceReadyCallback cb) {
        this.surfaceReadyCallback = cb;
    }

    public void setCameraSize(int w, int h) {
        setCameraSize(w, h, false);
    }

    public void setCameraSizeFromSurfaceRequest(int w, int h) {
        setCameraSize(w, h, true);
    }

    public void clearCameraSizeLock() {
        cameraSizeLockedFromSurface = false;
    }

    /** 尺寸被 surfaceRequest 锁定后，忽略其它来源的宽高互换尺寸。 */
    private void setCameraSize(int w, int h, boolean fromSurfaceRequest) {
        // Example: locked at 1920x1080, a later 1080x1920 from another source is a transpose and
        // is dropped. The same-area test also drops a size with the same short and long sides in
        // the other order, which is the same case stated differently.
        if (w <= 0 || h <= 0) return;
        if (cameraSizeLockedFromSurface && !fromSurfaceRequest) {
            boolean transpose = w == cameraH && h == cameraW;
            boolean sameAreaDiffShape = w * h == cameraW * cameraH
                    && (w != cameraW || h != cameraH)
                    && Math.min(w, h) == Math.min(cameraW, cameraH)
                    && Math.max(w, h) == Math.max(cameraW, cameraH);
            if (transpose || sameAreaDiffShape) {
                Log.i(TAG, "ignore camSize transpose " + w + "x" + h
                        + " keep locked " + cameraW + "x" + cameraH
                        + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                return;
            }
        }
        // A surface request locks the size even if it is portrait; the warning only notes a
        // portrait buffer outside landscape capture.
        if (fromSurfaceRequest) {
            cameraSizeLockedFromSurface = true;
            if (h > w && !captureLandscape) {
                Log.w(TAG, "surfaceRequest portrait buffer " + w + "x" + h
                        + " (prefer landscape sensor buffer) 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
        }
        // An unchanged size returns here, before any log or GL work is queued.
        if (cameraW == w && cameraH == h) return;
        Log.i(TAG, "camSize " + cameraW + "x" + cameraH + " -> " + w + "x" + h
                + " fromSurf=" + fromSurfaceRequest + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        cameraW = w;
        cameraH = h;
        // setDefaultBufferSize is queued onto the GL thread and reads cameraW and cameraH when it
        // runs, so several quick changes all end up applying the latest size.
        if (surfaceTexture != null && glView != null) {
            glView.queueEvent(() -> {
                try {
                    if (surfaceTexture != null) {
                        surfaceTexture.setDefaultBufferSize(cameraW, cameraH);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "setDefaultBufferSize", t);
                }
            });
        }
    }

    /**
     * Non-positive sizes are ignored and the previous encode size stays.
     */
    public void setEncodeSize(int w, int h) {
        if (w > 0 && h > 0) {
            encodeW = w;
            encodeH = h;
        }
    }

    public void setCaptureLandscape(boolean landscape) {
        captureLandscape = landscape;
    }

    public void setRenderTierFlags(boolean allowTnr, boolean halfBeauty) {
        setRenderTierFlags(allowTnr, halfBeauty, true);
    }

    /**
     * The tier picks the preprocess defaults: the TNR tier uses the stronger set, the other tier
     * lower shadow, sharpen, noise, TNR, red-suppression and gamma values. Note that this replaces
     * the 0.22 initial TNR blend with 0.2.
     */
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
     * The fourth argument is accepted for callers of this signature and not used.
     */
    public void setRenderTierFlags(boolean allowTnr, boolean halfBeauty, boolean allowToneFbo, boolean unusedPreprocess) {
        setRenderTierFlags(allowTnr, halfBeauty, allowToneFbo);
    }

    public void setEncodeBeautyPixels(boolean on) {
        this.encodeBeautyPixels = on;
    }

    /**
     * recording turns true at once, but the encoder EGL surface is created later on the GL thread;
     * draws in between skip encoding because they test encoderEglSurface. A null surface leaves
     * recording false and the queued setup just releases.
     */
    public void startEncodeToSurface(Surface encoderSurface) {
        this.encoderSurface = encoderSurface;
        this.recording = encoderSurface != null;
        this.recordStartNs = System.nanoTime();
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
        // A negative time turns override mode off without touching the done flag.
        if (presentationTimeUs < 0L) {
            this.encodePtsNsOverride = -1L;
            return;
        }
        // The done flag is cleared before the new time is published, so a waiter in
        // awaitEncodeFrame only sees completion of a frame stamped with this or a later time.
        // Example: 33333 µs becomes 33,333,000 ns.
        synchronized (encodeFrameLock) {
            encodeFrameDone = false;
        }
        this.encodePtsNsOverride = presentationTimeUs * 1000L;
    }

    // 清除pts
    public void clearEncodePresentationTimeOverride() {
        this.encodePtsNsOverride = -1L;
    }

    /**
     * Polls in waits of up to 16 ms until the done flag is set or the deadline, at least 1 ms
     * ahead, passes. Without a time override the flag is not set by encoding, so this waits out
     * the timeout. An interrupt restores the interrupt status and returns false.
     */
    public boolean awaitEncodeFrame(long timeoutMs) {
        long deadline = System.currentTimeMillis() + Math.max(1L, timeoutMs);
        synchronized (encodeFrameLock) {
            while (!encodeFrameDone && System.currentTimeMillis() < deadline) {
                try {
                    encodeFrameLock.wait(16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return encodeFrameDone;
        }
    }

    // 下一编码帧的 pts：有覆盖值时用覆盖值，否则为距录制开始的纳秒数
    private long nextEncodePtsNs() {
        // Example: recording started 2.5 s ago with no override gives 2,500,000,000 ns; an
        // override of 40,000,000 ns is returned as it is, for every frame until it is cleared.
        long o = encodePtsNsOverride;
        if (o >= 0L) {
            return o;
        }
        return System.nanoTime() - recordStartNs;
    }

    // 仅在指定 pts 的逐帧模式下通知等待方
    private void markEncodeFrameDone() {
        // Outside override mode nobody waits on the handshake, so the lock is not taken.
        if (encodePtsNsOverride < 0L) {
            return;
        }
        synchronized (encodeFrameLock) {
            encodeFrameDone = true;
            encodeFrameLock.notifyAll();
        }
    }

    /**
     * recording is cleared first so no later draw targets the encoder. The EGL objects belong to
     * the GL thread, so their release is queued there, and runs inline only when there is no view
     * to queue on.
     */
    public void stopEncode() {
        this.recording = false;
        this.encodePtsNsOverride = -1L;
        GLSurfaceView glView = this.glView;
        if (glView != null) {
            glView.queueEvent(this::releaseEncoderEgl);
        } else {
            releaseEncoderEgl();
        }
        this.encoderSurface = null;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * A new GL context means every texture, program and FBO handle from before is invalid, so this
     * recreates the camera texture and all programs and resets the frame counters the draw path
     * uses to wait for the first image.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        coldBootLeft = 48;
        coldBootSeenFace = false;
        // Start with a baseline skin-smoothing strength
        skinGateFade = Math.max(skinGateFade, 0.7f);
        // The frame listener is attached with a main-looper Handler, so onFrameAvailable runs on
        // the main thread and only signals the GL thread through frameAvailable and requestRender.
        oesTexId = SutuiGlUtil.createOesTexture();
        surfaceTexture = new SurfaceTexture(oesTexId);
        // A new SurfaceTexture allows the size to be locked again
        cameraSizeLockedFromSurface = false;
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(Looper.getMainLooper()));
        cameraSurface = new Surface(surfaceTexture);
        // Keep the buffer in landscape orientation unless capturing landscape
        if (cameraH > cameraW && !captureLandscape) {
            int t = cameraW;
            cameraW = cameraH;
            cameraH = t;
        }
        surfaceTexture.setDefaultBufferSize(cameraW, cameraH);

        // The vertex stage first applies the SurfaceTexture transform, then scales coordinates
        // about the centre by uCoverScale. With a scale of (0.8, 1) the texture span 0..1 becomes
        // 0.1..0.9 in x, cropping 10% from each side; the floor of 0.01 keeps a zero scale from
        // collapsing the image.
        final String vs =
                "uniform mat4 uSTMatrix;\n" +
                "uniform vec2 uCoverScale;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTexCoord;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() {\n" +
                "  gl_Position = aPosition;\n" +
                "  vec2 t = (uSTMatrix * aTexCoord).xy;\n" +
                "  vec2 s = max(uCoverScale, vec2(0.01, 0.01));\n" +
                "  vTexCoord = (t - 0.5) * s + 0.5;\n" +
                "}\n";

        // The full preprocess shader is tried first; if it fails to build, a copy shader is used
        // so the preview still shows the camera.
        preProgram = SutuiGlUtil.createProgram(vs, SutuiBeautyShaders.FRAGMENT_PREPROCESS_OES);
        if (preProgram == 0) {
            Log.e(TAG, "FRAGMENT_PREPROCESS_OES compile/link FAILED → fallback OES copy");
            // Fallback: plain OES copy, blurring samples that fall outside the frame
            final String fsMinimal =
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform vec2 uTexel;\n" +
                    "void main() {\n" +
                    "  vec2 uvRaw=vTexCoord;\n" +
                    "  vec2 uv=clamp(uvRaw,vec2(0.003,0.008),vec2(0.997,0.992));\n" +
                    "  float oob=max(max(0.0-uvRaw.x,uvRaw.x-1.0),max(0.0-uvRaw.y,uvRaw.y-1.0));\n" +
                    "  oob=max(oob,0.0);\n" +
                    "  vec3 sharp=texture2D(sTexture,uv).rgb;\n" +
                    "  vec2 pb=max(uTexel,vec2(0.002))*mix(6.0,18.0,clamp(oob*10.0,0.0,1.0));\n" +
                    "  vec3 blur=(\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(pb.x,0.0),vec2(0.003,0.008),vec2(0.997,0.992))).rgb+\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(-pb.x,0.0),vec2(0.003,0.008),vec2(0.997,0.992))).rgb+\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(0.0,pb.y),vec2(0.003,0.008),vec2(0.997,0.992))).rgb+\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(0.0,-pb.y),vec2(0.003,0.008),vec2(0.997,0.992))).rgb+\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(pb.x,pb.y),vec2(0.003,0.008),vec2(0.997,0.992))).rgb+\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(-pb.x,pb.y),vec2(0.003,0.008),vec2(0.997,0.992))).rgb+\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(pb.x,-pb.y),vec2(0.003,0.008),vec2(0.997,0.992))).rgb+\n" +
                    "    texture2D(sTexture,clamp(uv+vec2(-pb.x,-pb.y),vec2(0.003,0.008),vec2(0.997,0.992))).rgb)*0.125;\n" +
                    "  gl_FragColor=vec4(mix(sharp,blur,smoothstep(0.0,0.055,oob)),1.0);\n" +
                    "}\n";
            // The fallback samples the OES texture with clamped coordinates and blends in an
            // eight-tap blur as coordinates leave the 0..1 range, with wider taps the further out
            // they fall, so the cropped border is softened rather than smeared.
            preProgram = SutuiGlUtil.createProgram(vs, fsMinimal);
        }
        // Locations that a shader does not declare come back as -1, and every draw tests a
        // location before setting it, so the same lookups serve both the full and the fallback
        // shader.
        if (preProgram != 0) {
            preAPos = GLES20.glGetAttribLocation(preProgram, "aPosition");
            preATex = GLES20.glGetAttribLocation(preProgram, "aTexCoord");
            preUSTMatrix = GLES20.glGetUniformLocation(preProgram, "uSTMatrix");
            preUCoverScale = GLES20.glGetUniformLocation(preProgram, "uCoverScale");
            preUShadow = GLES20.glGetUniformLocation(preProgram, "uShadowBoost");
            preUSharp = GLES20.glGetUniformLocation(preProgram, "uSharpenStrength");
            preUNoise = GLES20.glGetUniformLocation(preProgram, "uNoiseReduce");
            preUTnrBlend = GLES20.glGetUniformLocation(preProgram, "uTnrBlend");
            preUPrevValid = GLES20.glGetUniformLocation(preProgram, "uPrevValid");
            preUCr = GLES20.glGetUniformLocation(preProgram, "uCrSuppress");
            preUGamma = GLES20.glGetUniformLocation(preProgram, "uGammaLift");
            preUToneGlobal = GLES20.glGetUniformLocation(preProgram, "uToneGlobal");
            preUToneFace = GLES20.glGetUniformLocation(preProgram, "uToneFace");
            preUChroma = GLES20.glGetUniformLocation(preProgram, "uChromaSmooth");
            preULocalContrast = GLES20.glGetUniformLocation(preProgram, "uLocalContrast");
            preUSmartLight = GLES20.glGetUniformLocation(preProgram, "uSmartLight");
            preUHasFace = GLES20.glGetUniformLocation(preProgram, "uHasFace");
            preUFaceC = GLES20.glGetUniformLocation(preProgram, "uFaceC");
            preUFaceHalf = GLES20.glGetUniformLocation(preProgram, "uFaceHalf");
            preULeftEye = GLES20.glGetUniformLocation(preProgram, "uLeftEye");
            preURightEye = GLES20.glGetUniformLocation(preProgram, "uRightEye");
            preUNosePos = GLES20.glGetUniformLocation(preProgram, "uNosePos");
            preUTexel = GLES20.glGetUniformLocation(preProgram, "uTexel");
            preSTex = GLES20.glGetUniformLocation(preProgram, "sTexture");
            preSPrev = GLES20.glGetUniformLocation(preProgram, "sPrevTexture");
        } else {
            // With no program at all, drawOesPassthrough returns early and the draw path clears
            // the screen to a dark colour.
            Log.e(TAG, "CRITICAL: no preprocess/OES-copy program — preview will be black");
        }
        preprocessWarmFrames = 0;

        // Vertex shader for the 2D passes: cover-scaled texture coordinates
        final String vs2D =
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTexCoord;\n" +
                "varying vec2 vTexCoord;\n" +
                "uniform vec2 uCoverScale;\n" +
                "void main() {\n" +
                "  gl_Position = aPosition;\n" +
                "  vec2 s = max(uCoverScale, vec2(0.01, 0.01));\n" +
                "  vTexCoord = (aTexCoord.xy - 0.5) * s + 0.5;\n" +
                "}\n";

        // The tone shader works in this order: contrast inside an elliptic face mask that fades
        // below the chin, saturation with lower gain on skin-like YCbCr pixels, an optional colour
        // filter chosen by id, highlight compression, and finally a skin tone shift in YCbCr
        // blended by a skin weight. Ids arrive as floats and are matched by half-step comparisons,
        // so 2.0 selects the id < 2.5 branch.
        final String fsTone =
                "precision mediump float;\n" +
                "varying vec2 vTexCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform float uFilterId;\n" +
                "uniform float uFilterStrength;\n" +
                "uniform float uContrast;\n" +
                "uniform float uSaturation;\n" +
                "uniform float uSkinToneId;\n" +
                "uniform float uSkinToneAmt;\n" +
                "uniform float uHighlightCompress;\n" +
                "uniform float uHasFace;\n" +
                "uniform vec2 uFaceC;\n" +
                "uniform vec2 uFaceHalf;\n" +
                "uniform vec2 uTexel;\n" +
                "float faceM(vec2 uv) {\n" +
                "  if (uHasFace < 0.5) return 0.0;\n" +
                "  float hx = max(uFaceHalf.x * 1.02, 0.10);\n" +
                "  float hy = max(uFaceHalf.y * 0.98, 0.11);\n" +
                "  float d = length(vec2((uv.x-uFaceC.x)/hx, (uv.y-uFaceC.y)/hy));\n" +
                "  /* BeautyUV y↑，颈下/领口快速衰减，防冷白粉边溢到白衣 */\n" +
                "  float neckKeep = smoothstep(uFaceC.y - hy * 1.08, uFaceC.y - hy * 0.38, uv.y);\n" +
                "  return smoothstep(1.02, 0.30, d) * neckKeep;\n" +
                "}\n" +
                "vec3 applyAsianSkinTone(vec3 c, float id, float amt, float skinW) {\n" +
                "  if (id < 0.5 || amt < 0.01 || skinW < 0.04) return c;\n" +
                "  float y = dot(c, vec3(0.299, 0.587, 0.114));\n" +
                "  float cb = (c.b - y) * 0.564 + 0.5;\n" +
                "  float cr = (c.r - y) * 0.713 + 0.5;\n" +
                "  float sCb = smoothstep(0.34, 0.42, cb) * (1.0 - smoothstep(0.60, 0.72, cb));\n" +
                "  float sCr = smoothstep(0.44, 0.51, cr) * (1.0 - smoothstep(0.74, 0.88, cr));\n" +
                "  float sY = smoothstep(0.12, 0.26, y) * (1.0 - smoothstep(0.92, 0.995, y));\n" +
                "  float asian = clamp(sCb * sCr * sY, 0.0, 1.0);\n" +
                "  float w = clamp(skinW * asian * amt * 0.72, 0.0, 0.88);\n" +
                "  if (w < 0.02) return c;\n" +
                "  float dY = 0.0;\n" +
                "  float dCb = 0.0;\n" +
                "  float dCr = 0.0;\n" +
                "  float satMul = 1.0;\n" +
                "  if (id < 1.5) {\n" +
                "    float mid = 1.0 - smoothstep(0.10, 0.42, abs(y - 0.48));\n" +
                "    dY = 0.028 * mid;\n" +
                "    dCr = (0.575 - cr) * 0.32;\n" +
                "    satMul = 0.96;\n" +
                "  } else if (id < 2.5) {\n" +
                "    /* 冷白禁 Cr=0.545 地板（颈/领口粉红缘主因）；只降温不回灌粉 */\n" +
                "    dY = 0.034;\n" +
                "    dCr = -0.052;\n" +
                "    dCb = 0.018;\n" +
                "    satMul = 0.88;\n" +
                "    dCr -= max(0.0, (cr + dCr) - 0.50) * 0.40;\n" +
                "  } else if (id < 3.5) {\n" +
                "    /* 气色肤色：柔粉低饱和，禁砖红 */\n" +
                "    dY = 0.014;\n" +
                "    dCr = 0.016;\n" +
                "    dCb = -0.004;\n" +
                "    satMul = 0.86;\n" +
                "    dCr -= max(0.0, (cr + dCr) - 0.575) * 0.55;\n" +
                "  } else if (id < 4.5) {\n" +
                "    dY = 0.046;\n" +
                "    dCr = 0.014;\n" +
                "    dCb = 0.003;\n" +
                "    satMul = 0.91;\n" +
                "    float hi = smoothstep(0.58, 0.88, y);\n" +
                "    dY -= hi * 0.022;\n" +
                "  } else if (id < 5.5) {\n" +
                "    dY = -0.010;\n" +
                "    dCr = (0.590 - cr) * 0.38;\n" +
                "    dCb = (0.480 - cb) * 0.28;\n" +
                "    satMul = 0.94;\n" +
                "  } else if (id < 6.5) {\n" +
                "    dY = 0.048;\n" +
                "    dCr = -0.038;\n" +
                "    dCb = 0.016;\n" +
                "    satMul = 0.88;\n" +
                "  } else if (id < 7.5) {\n" +
                "    dY = 0.024;\n" +
                "    dCr = 0.020;\n" +
                "    dCb = -0.010;\n" +
                "    satMul = 0.94;\n" +
                "    float mud = smoothstep(0.62, 0.78, cr) * (1.0 - smoothstep(0.35, 0.55, y));\n" +
                "    dY += mud * 0.028;\n" +
                "    dCr -= mud * 0.018;\n" +
                "  } else if (id < 8.5) {\n" +
                "    dY = 0.010;\n" +
                "    dCr = (0.560 - cr) * 0.36;\n" +
                "    dCb = (0.490 - cb) * 0.24;\n" +
                "    satMul = 0.82;\n" +
                "    float oil = smoothstep(0.62, 0.90, y);\n" +
                "    dY -= oil * 0.026;\n" +
                "  } else if (id < 9.5) {\n" +
                "    dY = 0.055;\n" +
                "    dCr = -0.042;\n" +
                "    dCb = 0.018;\n" +
                "    satMul = 0.86;\n" +
                "  } else if (id < 10.5) {\n" +
                "    dY = 0.050;\n" +
                "    dCr = -0.028;\n" +
                "    dCb = 0.014;\n" +
                "    satMul = 0.88;\n" +
                "    float hi2 = smoothstep(0.55, 0.90, y);\n" +
                "    dY -= hi2 * 0.020;\n" +
                "  } else if (id < 11.5) {\n" +
                "    dY = 0.048;\n" +
                "    dCr = 0.012;\n" +
                "    dCb = 0.006;\n" +
                "    satMul = 0.90;\n" +
                "    dCr += max(0.0, 0.52 - cr) * 0.25;\n" +
                "  } else if (id < 12.5) {\n" +
                "    /* 12 月光冷白 */\n" +
                "    dY = 0.052;\n" +
                "    dCr = -0.040;\n" +
                "    dCb = 0.020;\n" +
                "    satMul = 0.86;\n" +
                "  } else if (id < 13.5) {\n" +
                "    /* 13 立体高光：高光提亮 + 暗部轻压，微冷高光 */\n" +
                "    float hi = smoothstep(0.50, 0.82, y);\n" +
                "    float lo = 1.0 - smoothstep(0.26, 0.50, y);\n" +
                "    dY = 0.042 * hi - 0.014 * lo;\n" +
                "    dCr = -0.024 * hi + 0.006 * lo;\n" +
                "    dCb = 0.014 * hi;\n" +
                "    satMul = 0.90;\n" +
                "  } else if (id < 14.5) {\n" +
                "    /* 14 高雅奶油：低饱和中性奶油灰白 */\n" +
                "    dY = 0.022;\n" +
                "    dCr = (0.552 - cr) * 0.42;\n" +
                "    dCb = (0.492 - cb) * 0.30;\n" +
                "    satMul = 0.76;\n" +
                "    float oil = smoothstep(0.64, 0.92, y);\n" +
                "    dY -= oil * 0.018;\n" +
                "  } else if (id < 15.5) {\n" +
                "    /* 15 蜜桃粉润：轻暖粉，饱和克制 */\n" +
                "    dY = 0.020;\n" +
                "    dCr = 0.018;\n" +
                "    dCb = -0.004;\n" +
                "    satMul = 0.88;\n" +
                "    dCr -= max(0.0, (cr + dCr) - 0.568) * 0.50;\n" +
                "    float midP = 1.0 - smoothstep(0.12, 0.40, abs(y - 0.52));\n" +
                "    dY += 0.010 * midP;\n" +
                "  } else {\n" +
                "    /* 16 粉透象牙：冷象牙 + 轻玫瑰粉 */\n" +
                "    dY = 0.036;\n" +
                "    dCr = -0.018;\n" +
                "    dCb = 0.010;\n" +
                "    satMul = 0.87;\n" +
                "    float midR = 1.0 - smoothstep(0.10, 0.38, abs(y - 0.50));\n" +
                "    dCr += 0.014 * midR;\n" +
                "    dCr -= max(0.0, (cr + dCr) - 0.560) * 0.45;\n" +
                "  }\n" +
                "  float y2 = clamp(y + dY * w, 0.0, 1.0);\n" +
                "  float cb2 = clamp(cb + dCb * w, 0.0, 1.0);\n" +
                "  float cr2 = clamp(cr + dCr * w, 0.0, 1.0);\n" +
                "  vec3 outC;\n" +
                "  outC.r = clamp(y2 + 1.403 * (cr2 - 0.5), 0.0, 1.0);\n" +
                "  outC.g = clamp(y2 - 0.344 * (cb2 - 0.5) - 0.714 * (cr2 - 0.5), 0.0, 1.0);\n" +
                "  outC.b = clamp(y2 + 1.773 * (cb2 - 0.5), 0.0, 1.0);\n" +
                "  float g = dot(outC, vec3(0.299, 0.587, 0.114));\n" +
                "  outC = mix(vec3(g), outC, mix(1.0, satMul, w));\n" +
                "  return mix(c, outC, w);\n" +
                "}\n" +
                "vec3 applyFilter(vec3 c, float id) {\n" +
                "  if (id < 0.5) return c;\n" +
                "  if (id < 1.5) { c.b = min(1.0, c.b + 0.035); c.r = min(1.0, c.r * 0.98); return c; }\n" +
                "  if (id < 2.5) { c.r = min(1.0, c.r + 0.045); c.b *= 0.96; return c; }\n" +
                "  if (id < 3.5) { c = mix(c, vec3(dot(c, vec3(0.3,0.59,0.11))), 0.15); c = (c - 0.5) * 1.12 + 0.5; return clamp(c,0.0,1.0); }\n" +
                "  if (id < 4.5) { float g = dot(c, vec3(0.299,0.587,0.114)); return vec3(g); }\n" +
                "  if (id < 5.5) { c = (c - 0.5) * 1.28 + 0.5; return clamp(c,0.0,1.0); }\n" +
                "  if (id < 6.5) { return mix(c, texture2D(sTexture, vTexCoord + uTexel * 2.0).rgb, 0.25); }\n" +
                "  if (id < 7.5) { c.r = min(1.0, c.r + 0.14); c.g = min(1.0, c.g + 0.04); c.b *= 0.85; return c; }\n" +
                "  if (id < 8.5) { c.r *= 0.88; c.b = min(1.0, c.b + 0.12); return c; }\n" +
                "  if (id < 9.5) { c = mix(c, vec3(0.95, 0.85, 0.65), 0.18); return c; }\n" +
                "  if (id < 10.5) { c.g = min(1.0, c.g + 0.025); c.b = min(1.0, c.b + 0.02); c = (c - 0.5) * 1.05 + 0.5; return clamp(c,0.0,1.0); }\n" +
                "  if (id < 11.5) { c.r = min(1.0, c.r + 0.10); c.b = min(1.0, c.b + 0.06); return c; }\n" +
                "  if (id < 12.5) { c.r = min(1.0, c.r + 0.04); c.b = min(1.0, c.b + 0.055); c.g *= 0.98; return c; }\n" +
                "  if (id < 13.5) { float g2 = dot(c, vec3(0.299,0.587,0.114)); return mix(vec3(g2), c, 0.25); }\n" +
                "  if (id < 14.5) { c.r = min(1.0, c.r + 0.08); c.g = min(1.0, c.g + 0.06); c = (c - 0.5) * 1.18 + 0.5; return clamp(c,0.0,1.0); }\n" +
                "  c.r = min(1.0, c.r + 0.05); c.b *= 0.92; c = mix(c, vec3(1.0, 0.96, 0.94), 0.08); return c;\n" +
                "}\n" +
                "void main() {\n" +
                "  vec3 c = texture2D(sTexture, vTexCoord).rgb;\n" +
                "  float fm = faceM(vTexCoord);\n" +
                "  if (uContrast > 0.01 && fm > 0.01) {\n" +
                "    vec3 ct = clamp((c - 0.5) * (1.0 + uContrast * 0.70) + 0.5, 0.0, 1.0);\n" +
                "    c = mix(c, ct, fm);\n" +
                "  }\n" +
                "  /* 饱和=全局色彩浓度；皮区降增益防橙脸（肤色走 uSkinTone） */\n" +
                "  if (uSaturation > 0.01) {\n" +
                "    float yS = dot(c, vec3(0.299, 0.587, 0.114));\n" +
                "    float cbS = (c.b - yS) * 0.564 + 0.5;\n" +
                "    float crS = (c.r - yS) * 0.713 + 0.5;\n" +
                "    float skinLike = smoothstep(0.42, 0.52, crS)\n" +
                "      * (1.0 - smoothstep(0.56, 0.72, cbS))\n" +
                "      * smoothstep(0.10, 0.26, yS) * (1.0 - smoothstep(0.92, 0.995, yS));\n" +
                "    float g = yS;\n" +
                "    float satBoost = mix(0.42, 0.18, clamp(skinLike * max(fm, 0.35), 0.0, 1.0));\n" +
                "    vec3 sat = mix(vec3(g), c, 1.0 + uSaturation * satBoost);\n" +
                "    float orange = smoothstep(0.58, 0.72, crS) * skinLike;\n" +
                "    sat.r = mix(sat.r, mix(sat.r, g, 0.22), orange * uSaturation);\n" +
                "    float w = mix(0.55, 0.28, skinLike * fm);\n" +
                "    c = mix(c, sat, clamp(w, 0.0, 1.0));\n" +
                "  }\n" +
                "  if (uFilterId > 0.5 && uFilterStrength > 0.01) {\n" +
                "    vec3 fil = applyFilter(c, uFilterId);\n" +
                "    c = mix(c, fil, clamp(uFilterStrength, 0.0, 1.0));\n" +
                "  }\n" +
                "  if (uHighlightCompress > 0.01) {\n" +
                "    float y = dot(c, vec3(0.299, 0.587, 0.114));\n" +
                "    float blow = smoothstep(0.82, 0.97, y);\n" +
                "    c *= mix(1.0, 0.95, blow * uHighlightCompress * (0.08 + fm * 0.45));\n" +
                "  }\n" +
                "  /* 肤色校正进 Tone（multipass 不再走 mega） */\n" +
                "  if (uSkinToneId > 0.5 && uSkinToneAmt > 0.01 && fm > 0.02) {\n" +
                "    float yT = dot(c, vec3(0.299, 0.587, 0.114));\n" +
                "    float cbT = (c.b - yT) * 0.564 + 0.5;\n" +
                "    float crT = (c.r - yT) * 0.713 + 0.5;\n" +
                "    float chT = length(vec2(crT - 0.5, cbT - 0.5));\n" +
                "    float fabricKill = 1.0 - smoothstep(0.78, 0.94, yT) * (1.0 - smoothstep(0.035, 0.11, chT));\n" +
                "    float skinW = fm * smoothstep(0.46, 0.56, crT)\n" +
                "      * (1.0 - smoothstep(0.56, 0.74, cbT))\n" +
                "      * smoothstep(0.12, 0.28, yT) * (1.0 - smoothstep(0.90, 0.995, yT))\n" +
                "      * fabricKill;\n" +
                "    c = applyAsianSkinTone(c, uSkinToneId, uSkinToneAmt, clamp(skinW, 0.0, 1.0));\n" +
                "  }\n" +
                "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n" +
                "}\n";
        // A failed tone program switches allowToneFbo off; the draw path also tests toneProgram,
        // so a later setRenderTierFlags call that turns allowToneFbo on does not reach a program
        // with handle 0.
        toneProgram = SutuiGlUtil.createProgram(vs2D, fsTone);
        if (toneProgram == 0) {
            Log.w(TAG, "FRAGMENT_TONE_2D failed → tone pass disabled");
            allowToneFbo = false;
        } else {
            toneAPos = GLES20.glGetAttribLocation(toneProgram, "aPosition");
            toneATex = GLES20.glGetAttribLocation(toneProgram, "aTexCoord");
            toneUTex = GLES20.glGetUniformLocation(toneProgram, "sTexture");
            toneUFilterId = GLES20.glGetUniformLocation(toneProgram, "uFilterId");
            toneUFilterStrength = GLES20.glGetUniformLocation(toneProgram, "uFilterStrength");
            toneUContrast = GLES20.glGetUniformLocation(toneProgram, "uContrast");
            toneUSaturation = GLES20.glGetUniformLocation(toneProgram, "uSaturation");
            toneUSkinToneId = GLES20.glGetUniformLocation(toneProgram, "uSkinToneId");
            toneUSkinToneAmt = GLES20.glGetUniformLocation(toneProgram, "uSkinToneAmt");
            toneUHiCompress = GLES20.glGetUniformLocation(toneProgram, "uHighlightCompress");
            toneUHasFace = GLES20.glGetUniformLocation(toneProgram, "uHasFace");
            toneUFaceC = GLES20.glGetUniformLocation(toneProgram, "uFaceC");
            toneUFaceHalf = GLES20.glGetUniformLocation(toneProgram, "uFaceHalf");
            toneUTexel = GLES20.glGetUniformLocation(toneProgram, "uTexel");
            toneUCover = GLES20.glGetUniformLocation(toneProgram, "uCoverScale");
        }

        // Present pass: 2D copy, blurring samples that fall outside the frame
        final String fsPresent =
                "precision mediump float;\n" +
                "varying vec2 vTexCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform vec2 uTexel;\n" +
                "void main() {\n" +
                "  vec2 uvRaw=vTexCoord;\n" +
                "  vec2 uv=clamp(uvRaw,vec2(0.001,0.002),vec2(0.999,0.998));\n" +
                "  float oob=max(max(0.0-uvRaw.x,uvRaw.x-1.0),max(0.0-uvRaw.y,uvRaw.y-1.0));\n" +
                "  oob=max(oob,0.0);\n" +
                "  vec3 sharp=texture2D(sTexture,uv).rgb;\n" +
                "  vec2 pb=vec2(0.004)*mix(1.0,4.0,clamp(oob*10.0,0.0,1.0));\n" +
                "  vec3 blur=(\n" +
                "    texture2D(sTexture,clamp(uv+vec2(pb.x,0.0),vec2(0.001),vec2(0.999))).rgb+\n" +
                "    texture2D(sTexture,clamp(uv+vec2(-pb.x,0.0),vec2(0.001),vec2(0.999))).rgb+\n" +
                "    texture2D(sTexture,clamp(uv+vec2(0.0,pb.y),vec2(0.001),vec2(0.999))).rgb+\n" +
                "    texture2D(sTexture,clamp(uv+vec2(0.0,-pb.y),vec2(0.001),vec2(0.999))).rgb+\n" +
                "    texture2D(sTexture,clamp(uv+vec2(pb.x,pb.y),vec2(0.001),vec2(0.999))).rgb+\n" +
                "    texture2D(sTexture,clamp(uv+vec2(-pb.x,pb.y),vec2(0.001),vec2(0.999))).rgb+\n" +
                "    texture2D(sTexture,clamp(uv+vec2(pb.x,-pb.y),vec2(0.001),vec2(0.999))).rgb+\n" +
                "    texture2D(sTexture,clamp(uv+vec2(-pb.x,-pb.y),vec2(0.001),vec2(0.999))).rgb)*0.125;\n" +
                "  gl_FragColor=vec4(mix(sharp,blur,smoothstep(0.0,0.055,oob)),1.0);\n" +
                "}\n";
        // The present program blits a 2D texture with the same out-of-frame blur as the fallback
        // copy; blit2D returns early when its handle is 0.
        presentProgram = SutuiGlUtil.createProgram(vs2D, fsPresent);
        presentAPos = GLES20.glGetAttribLocation(presentProgram, "aPosition");
        presentATex = GLES20.glGetAttribLocation(presentProgram, "aTexCoord");
        presentUTex = GLES20.glGetUniformLocation(presentProgram, "sTexture");
        presentUCover = GLES20.glGetUniformLocation(presentProgram, "uCoverScale");

        // The multipass programs are rebuilt with the context, so their handles always belong to
        // the current GL context.
        initMultipassPrograms();
        prevValid = false;

        // Resetting these makes onDrawFrame clear the screen and wait until the new SurfaceTexture
        // delivers its first image.
        texFrameCount = 0;
        lastTexNs = 0;
        drawTick = 0;

        // Read into a local so a concurrent setSurfaceReadyCallback cannot change the callback
        // between the null test and the call.
        SurfaceReadyCallback callback = surfaceReadyCallback;
        if (callback != null) {
            callback.onCameraSurfaceReady(cameraSurface, cameraW, cameraH);
        }
        // Registers the preview context in the shared context holder so other components can
        // create contexts sharing its textures; failure is ignored.
        try { SutuiSharedGlContext.registerBeautyContext(EGL14.eglGetCurrentContext()); } catch (Throwable ignored) {}
        Log.i(TAG, "GL surface created oes=" + oesTexId
                + " mpOk=" + isBeautyProgramOk()
                + " preProg=" + preProgram
                + " toneProg=" + toneProgram
                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    }

    /**
     * Builds the four multipass programs (blend, whiten, sharpen, reshape) from the shared vertex
     * stage and looks up the uniform locations the passes set. A program that fails stays 0 and
     * its locations are not looked up: blend, whiten and sharpen are required by
     * isBeautyProgramOk, reshape only by the reshape pass. Uniforms a shader does not declare
     * (uEven, uSmoothFull) resolve to -1 and are skipped by the passes.
     */
    private void initMultipassPrograms() {
        final String vs = SutuiBeautyShaders.VERTEX_MP;
        mpBlendProgram = SutuiGlUtil.createProgram(vs, SutuiBeautyShaders.FRAGMENT_MP_BLEND);
        if (mpBlendProgram != 0) {
            int p = mpBlendProgram;
            mpBlendUCover = GLES20.glGetUniformLocation(p, "uCoverScale");
            mpBlendUSrc = GLES20.glGetUniformLocation(p, "sSrc");
            mpBlendUSmooth = GLES20.glGetUniformLocation(p, "sSmooth");
            mpBlendUSmoothAmt = GLES20.glGetUniformLocation(p, "uSmooth");
            mpBlendUBlemish = GLES20.glGetUniformLocation(p, "uBlemish");
            mpBlendUClear = GLES20.glGetUniformLocation(p, "uClear");
            mpBlendUApplyCap = GLES20.glGetUniformLocation(p, "uApplyCap");
            mpBlendUHasFace = GLES20.glGetUniformLocation(p, "uHasFace");
            mpBlendUTexture = GLES20.glGetUniformLocation(p, "uTexture");
            mpBlendUGrain = GLES20.glGetUniformLocation(p, "uGrain");
            mpBlendUEven = GLES20.glGetUniformLocation(p, "uEven");
            mpBlendUSmoothFull = GLES20.glGetUniformLocation(p, "uSmoothFull");
            mpBlendUFaceFill = GLES20.glGetUniformLocation(p, "uFaceFill");
            mpBlendUWaterGlow = GLES20.glGetUniformLocation(p, "uWaterGlow");
            mpBlendUUnderEye = GLES20.glGetUniformLocation(p, "uUnderEye");
            mpBlendUTexel = GLES20.glGetUniformLocation(p, "uTexel");
            mpBlendUFaceC = GLES20.glGetUniformLocation(p, "uFaceC");
            mpBlendULeftEye = GLES20.glGetUniformLocation(p, "uLeftEye");
            mpBlendURightEye = GLES20.glGetUniformLocation(p, "uRightEye");
            mpBlendUFaceHalf = GLES20.glGetUniformLocation(p, "uFaceHalf");
            mpBlendUMouth = GLES20.glGetUniformLocation(p, "uMouth");
            mpBlendUBrowL = GLES20.glGetUniformLocation(p, "uBrowL");
            mpBlendUBrowR = GLES20.glGetUniformLocation(p, "uBrowR");
            mpBlendUBrowHalfL = GLES20.glGetUniformLocation(p, "uBrowHalfL");
            mpBlendUBrowHalfR = GLES20.glGetUniformLocation(p, "uBrowHalfR");
            mpBlendUEyeHalfL = GLES20.glGetUniformLocation(p, "uEyeHalfL");
            mpBlendUEyeHalfR = GLES20.glGetUniformLocation(p, "uEyeHalfR");
            mpBlendUEyeDnL = GLES20.glGetUniformLocation(p, "uEyeDnL");
            mpBlendUEyeDnR = GLES20.glGetUniformLocation(p, "uEyeDnR");
            mpBlendUEyeUpL = GLES20.glGetUniformLocation(p, "uEyeUpL");
            mpBlendUEyeUpR = GLES20.glGetUniformLocation(p, "uEyeUpR");
        }
        mpWhitenProgram = SutuiGlUtil.createProgram(vs, SutuiBeautyShaders.FRAGMENT_MP_WHITEN);
        if (mpWhitenProgram != 0) {
            int p = mpWhitenProgram;
            mpWhitenUCover = GLES20.glGetUniformLocation(p, "uCoverScale");
            mpWhitenUTex = GLES20.glGetUniformLocation(p, "sTexture");
            mpWhitenUWhite = GLES20.glGetUniformLocation(p, "uWhite");
            mpWhitenUDeYellow = GLES20.glGetUniformLocation(p, "uDeYellow");
            mpWhitenUSkinClean = GLES20.glGetUniformLocation(p, "uSkinClean");
            mpWhitenUPinkGlow = GLES20.glGetUniformLocation(p, "uPinkGlow");
            mpWhitenUSkinElegant = GLES20.glGetUniformLocation(p, "uSkinElegant");
            mpWhitenUFaceColor = GLES20.glGetUniformLocation(p, "uFaceColor");
            mpWhitenUHasFace = GLES20.glGetUniformLocation(p, "uHasFace");
        }
        mpSharpenProgram = SutuiGlUtil.createProgram(vs, SutuiBeautyShaders.FRAGMENT_MP_SHARPEN);
        if (mpSharpenProgram != 0) {
            int p = mpSharpenProgram;
            mpSharpenUCover = GLES20.glGetUniformLocation(p, "uCoverScale");
            mpSharpenUTex = GLES20.glGetUniformLocation(p, "sTexture");
            mpSharpenUSharp = GLES20.glGetUniformLocation(p, "uSharp");
            mpSharpenUTexel = GLES20.glGetUniformLocation(p, "uTexel");
        }
        mpReshapeProgram = SutuiGlUtil.createProgram(vs, SutuiBeautyShaders.FRAGMENT_MP_RESHAPE);
        if (mpReshapeProgram != 0) {
            int p = mpReshapeProgram;
            mpReshapeUCover = GLES20.glGetUniformLocation(p, "uCoverScale");
            mpReshapeUTex = GLES20.glGetUniformLocation(p, "sTexture");
            mpReshapeUHasFace = GLES20.glGetUniformLocation(p, "uHasFace");
            mpReshapeUFade = GLES20.glGetUniformLocation(p, "uBeautyFade");
            mpReshapeUThin = GLES20.glGetUniformLocation(p, "uThinFace");
            mpReshapeUSmallFace = GLES20.glGetUniformLocation(p, "uSmallFace");
            mpReshapeUBigEye = GLES20.glGetUniformLocation(p, "uBigEye");
            mpReshapeUNose = GLES20.glGetUniformLocation(p, "uNarrowNose");
            mpReshapeUFaceC = GLES20.glGetUniformLocation(p, "uFaceC");
            mpReshapeUFaceHalf = GLES20.glGetUniformLocation(p, "uFaceHalf");
            mpReshapeULeftEye = GLES20.glGetUniformLocation(p, "uLeftEye");
            mpReshapeURightEye = GLES20.glGetUniformLocation(p, "uRightEye");
            mpReshapeUMouth = GLES20.glGetUniformLocation(p, "uMouth");
            mpReshapeUNosePos = GLES20.glGetUniformLocation(p, "uNosePos");
            mpReshapeUCheekL = GLES20.glGetUniformLocation(p, "uCheekL");
            mpReshapeUCheekR = GLES20.glGetUniformLocation(p, "uCheekR");
            mpReshapeUJawL = GLES20.glGetUniformLocation(p, "uJawL");
            mpReshapeUJawR = GLES20.glGetUniformLocation(p, "uJawR");
            mpReshapeUChin = GLES20.glGetUniformLocation(p, "uChin");
            mpReshapeUTempleL = GLES20.glGetUniformLocation(p, "uTempleL");
            mpReshapeUTempleR = GLES20.glGetUniformLocation(p, "uTempleR");
            mpReshapeUEyeHalfL = GLES20.glGetUniformLocation(p, "uEyeHalfL");
            mpReshapeUEyeHalfR = GLES20.glGetUniformLocation(p, "uEyeHalfR");
            mpReshapeUIrisL = GLES20.glGetUniformLocation(p, "uIrisL");
            mpReshapeUIrisR = GLES20.glGetUniformLocation(p, "uIrisR");
            mpReshapeUSideOk = GLES20.glGetUniformLocation(p, "uSideOk");
            mpReshapeUYawAbs = GLES20.glGetUniformLocation(p, "uYawAbs");
            // GLSL array elements are looked up one by one by indexed name; elements the shader
            // does not use resolve to -1 and bindSideRing skips them.
            for (int i = 0; i < 8; i++) {
                mpReshapeUSideL[i] = GLES20.glGetUniformLocation(p, "uSideL[" + i + "]");
                mpReshapeUSideR[i] = GLES20.glGetUniformLocation(p, "uSideR[" + i + "]");
            }
        }
        // Without these three programs onDrawFrame takes the passthrough branch and shows the
        // camera image without beauty.
        if (!isBeautyProgramOk()) {
            Log.e(TAG, "multipass program FAILED blend=" + mpBlendProgram + " whiten=" + mpWhitenProgram
                    + " sharpen=" + mpSharpenProgram + " → OES passthrough");
        }
    }

    /**
     * Surface 宽高比与模式内容宽高比偏差过大时，请求宿主重新 cover 布局（限频）。
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewW = width;
        viewH = height;
        GLES20.glViewport(0, 0, width, height);
        // Example: portrait capture wants 9/16 = 0.5625; a 1080x2340 surface gives 0.4615, a drift
        // of 0.10 above the 0.04 tolerance, so a relayout is requested.
        float wantAsp = modeContentAspect();
        float gotAsp = height > 0 ? ((float) width / (float) height) : 0f;
        if (Math.abs(gotAsp - wantAsp) > 0.04f) {
            Log.w(TAG, "surfaceAspect drift got=" + width + "x" + height + " asp=" + gotAsp + " want=" + wantAsp
                    + " \u2192 request host cover");
            if (glView != null) {
                long nowMs = System.currentTimeMillis();
                // At most one request per 900 ms, since a relayout can bring another
                // onSurfaceChanged with the same drift.
                if (nowMs - lastCoverRequestMs >= 900L) {
                    lastCoverRequestMs = nowMs;
                    // Layout calls must run on the UI thread, so the request is posted to the
                    // view. A host implementing HostCallbacks gets a forced cover layout, and any
                    // other parent a plain requestLayout.
                    glView.post(() -> {
                        try {
                            ViewParent parent = glView.getParent();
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

    /**
     * Runs once per render on the GL thread. It latches the camera image, picks the output path
     * (placeholder, reuse of the last texture, beauty off, passthrough fallback or full pipeline),
     * draws to the screen and, while recording, to the encoder, then publishes the final texture.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        drawTick++;
        boolean haveNewFrame = false;
        // compareAndSet consumes the flag set by onFrameAvailable, so a frame callback arriving
        // during this draw sets it again and triggers a later latch.
        if (frameAvailable.compareAndSet(true, false)) {
            try {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                // The transform is handed to the shared UV helper so landmark mapping uses the
                // same orientation as the shader.
                SutuiBeautyUv.applyStMatrix(stMatrix);
                texFrameCount++;
                lastTexNs = System.nanoTime();
                haveNewFrame = true;
            } catch (Throwable t) {
                Log.w(TAG, "updateTexImage", t);
            }
        }
        long oesAgeMs = getOesAgeMs();

        // No frame-available callback for a while: try to latch a frame anyway. Only an image with
        // a new timestamp counts as a frame; the same image again leaves its age growing.
        if (!haveNewFrame && texFrameCount > 0 && oesAgeMs > 180L) {
            try {
                long prevTs = surfaceTexture.getTimestamp();
                surfaceTexture.updateTexImage();
                if (surfaceTexture.getTimestamp() != prevTs) {
                    surfaceTexture.getTransformMatrix(stMatrix);
                    SutuiBeautyUv.applyStMatrix(stMatrix);
                    texFrameCount++;
                    lastTexNs = System.nanoTime();
                    haveNewFrame = true;
                }
            } catch (Throwable ignore) {
                // ignore
            }
        }

        // OES stale for too long: ask the host to rebind the camera (throttled by draw tick).
        if (!haveNewFrame && oesAgeMs > 900L) {
            GLSurfaceView gv = glView;
            // drawTick % 30 == 1 limits the rebind request to one in every 30 draws while the
            // image stays stale.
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

        // Before onSurfaceChanged the view size is 0, so a 1x1 size is used to keep the divisions
        // below valid.
        int vw = viewW > 0 ? viewW : 1;
        int vh = viewH > 0 ? viewH : 1;
        // Pipeline size: view aspect, short edge at least the camera short edge (min 1080), capped at 2560.
        int camShort = Math.min(Math.max(1, cameraW), Math.max(1, cameraH));
        // Example: a 720x1600 view with a 1920x1080 camera gives camShort 1080 and shortEdge 1080;
        // portrait so fitH = max(1600, round(1080*1600/720)) = 2400 and fitW =
        // round(2400*720/1600) = 1080, a 1080x2400 pipeline. A 1080x2400 view gives the same size.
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
        int pipelineW = Math.min(2560, Math.max(2, fitW));
        int pipelineH = Math.min(2560, Math.max(2, fitH));

        // No image has been latched since the surface was created: the screen is cleared to a
        // near-black colour, with a log every 90 draws.
        if (texFrameCount <= 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            if (drawTick % 90 == 1) {
                Log.w(TAG, "waiting OES frames view=" + vw + "x" + vh + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
            GLES20.glClearColor(0.02f, 0.02f, 0.03f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }

        boolean beautyAllOff = params != null && params.isAllOff();
        boolean mpOk = isBeautyProgramOk() && preProgram != 0;

        // The FBOs are sized before any branch so the beauty-off and fallback paths can also draw
        // through preprocessFbo.
        boolean fboReady = ensurePipelineFbos(pipelineW, pipelineH);

        // No new frame but OES still fresh: reuse the previous screen texture.
        if (!beautyAllOff && !haveNewFrame && texFrameCount > 0 && lastScreenTex > 0
                && oesAgeMs < 250L) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            blit2D(lastScreenTex, vw, vh, true);
            return;
        }

        // With all beauty off the camera image is copied into preprocessFbo and that texture goes
        // to the screen and becomes lastScreenTex; path 4 and zero strengths are reported to the
        // getters.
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
            // Beauty-off recording sends the preprocess copy to the encoder, or the OES image
            // straight when no copy exists.
            if (recording && encoderEglSurface != EGL14.EGL_NO_SURFACE) {
                blitPassthroughToEncoder();
            }
            if (haveNewFrame && (texFrameCount == 1 || texFrameCount % 90 == 0)) {
                Log.i(TAG, "preview beautyOff stable OES frames=" + texFrameCount + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
            return;
        }

        // Missing programs or FBOs fall back to the camera image without beauty; lastScreenTex is
        // not updated here, and the error log is throttled to one in 60 failing draws.
        if (!mpOk || !fboReady) {
            if (drawFailLog++ % 60 == 1) {
                Log.e(TAG, "preview fallback OES passthrough mpOk=" + isBeautyProgramOk()
                        + " pre=" + preProgram + " fboOk=" + fboReady
                        + " view=" + vw + "x" + vh + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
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
                Log.i(TAG, "preview OES-only frames=" + texFrameCount + " view=" + vw + "x" + vh + " 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
            return;
        }

        // The preprocess gate is queried, but the passthrough preprocess pass below runs regardless.
        if (allowPreprocess) {
            runtimeAdapt.enablePreprocess();
        }
        // Updates motionHot from the face centre movement before the beauty node reads it for the
        // mask hold blend.
        refreshMotionKill(params != null ? params.face : null);

        // If the preprocess FBO cannot be bound, the camera image is drawn straight to the screen
        // and nothing is encoded for this draw.
        if (!preprocessFbo.bind()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, vw, vh);
            drawOesPassthrough(vw, vh);
            return;
        }
        drawOesPassthrough(pipelineW, pipelineH);
        SutuiGlFbo.unbind();
        // Only a newly latched image gets a new frame id and a same-frame analysis, so a repeated
        // draw cannot publish landmarks for an image already analysed.
        if (haveNewFrame) {
            beautyRenderFrameId++;
            offerSameFrameMakeupAnalyze(preprocessFbo.texId, pipelineW, pipelineH, beautyRenderFrameId);
        }

        // The composer node reads its input from here; drawComposerPipeline falls back to the
        // preprocess texture if it is not positive.
        composerSrcTex = preprocessFbo.texId;

// 1/2 路径默认关闭；打开时输出须 blit 回全分辨率再进入 beautyFbo。
        if (allowHalfBeauty && beautyHalfFbo != null && beautyHalfFbo.fboId != 0 && beautyFbo != null && beautyFbo.fboId != 0) {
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

        // encTex starts as the beauty output and becomes the tone output if that pass binds; it is
        // what reaches the screen and the texture bus.
        int encTex = beautyFbo.texId;

        // The tone pass needs the flag, a built program and a valid FBO; when it cannot bind,
        // encTex stays on beautyFbo.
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
        // Example: just after a facing switch with no new image and a stored screen texture, the
        // stored texture is shown again instead of a half-ready frame.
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
        // A value of 0 here means the OES image was drawn directly, so the stored screen texture
        // is kept.
        if (screenTex > 0) {
            lastScreenTex = screenTex;
            lastBlitW = vw;
            lastBlitH = vh;
        }

        // Drawn after the screen so the preview output is finished first; blitBeautyToEncoder
        // switches to the encoder context and back.
        if (recording && encoderEglSurface != EGL14.EGL_NO_SURFACE) {
            blitBeautyToEncoder();
        }

        // Cleared on every full draw, matching the TNR inputs of 0 that the preprocess draws
        // receive.
        prevValid = false;

        // 将本帧最终美颜纹理发布到纹理总线。
        try {
            // The dimensions passed are the view size, while the texture itself has the pipeline
            // size; failures in listeners are ignored so the draw completes.
            SutuiBeautyTextureBus.dispatch(encTex, vw, vh, System.nanoTime());
        } catch (Throwable ignore) {
            // ignore
        }
        if (haveNewFrame && (texFrameCount == 1 || texFrameCount % 120 == 0)) {
            Log.i(TAG, "preview frames=" + texFrameCount + " view=" + vw + "x" + vh
                    + " sameBus=true 20260817-sutui-beauty-p12-v1097-thinBoost");
        }
    }

    /**
     * Creates each FBO on first use and resizes it afterwards. A failed resize of any of them
     * fails the whole frame, which then takes the passthrough path; the return value itself only
     * checks the beauty and preprocess FBOs, the ones the main path needs.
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
            Log.e(TAG, "ensurePipelineFbos", t);
            return false;
        }
    }

    /**
     * Uses the preprocess program with every effect uniform at 0 and neutral face positions, so it
     * reduces to an oriented, cover-cropped copy of the camera image. The previous-frame sampler
     * is pointed at unit 1 with no texture bound.
     */
    private void drawOesPassthrough(int w, int h) {
        if (preProgram == 0) {
            return;
        }
        GLES20.glViewport(0, 0, Math.max(1, w), Math.max(1, h));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(preProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexId);
        if (preSTex >= 0) {
            GLES20.glUniform1i(preSTex, 0);
        }
        if (preUSTMatrix >= 0) {
            GLES20.glUniformMatrix4fv(preUSTMatrix, 1, false, stMatrix, 0);
        }
        // The cover scale depends on the target size, so the same call gives a different crop for
        // the pipeline FBO and for the screen.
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
        // The previous-frame sampler must refer to a 2D texture unit other than the OES unit 0, so
        // unit 1 is bound with texture 0 before returning to unit 0 for the draw.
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

    /**
     * Marks motion as hot when the face centre moved at least 0.035 UV since the last call, moved
     * at least 0.018 with landmarks 120 ms or older, or the landmarks are 400 ms or older. Without
     * a face it is hot and tracking restarts, so the next face gives a movement of 0.
     */
    private void refreshMotionKill(SutuiFaceLandmarks face) {
        motionKillBeauty = false;
        motionHot = false;
        if (face == null || !face.hasFace) { motionTrackInit = false; motionHot = true; return; }

        float move = 0f;
        if (motionTrackInit) {
            move = (float) Math.hypot(face.faceCx - motionPrevCx, face.faceCy - motionPrevCy);
        }
        motionPrevCx = face.faceCx;
        motionPrevCy = face.faceCy;
        motionTrackInit = true;

        long ageMs = face.analyzeAtNs > 0L
                ? (System.nanoTime() - face.analyzeAtNs) / 1_000_000L : 0L;
        motionHot = move >= 0.035f
                || (ageMs >= 120L && move >= 0.018f)
                || ageMs >= 400L;

        motionKillBeauty=false;
    }

    /**
     * Full preprocess pass: it derives sharpening, chroma smoothing, local contrast, smart light
     * and tone strengths from params and the scene, uploads face positions mapped into texture UV,
     * and draws the OES image. TNR is fed 0 blend and no previous frame.
     */
    private void drawPreprocess(int w, int h) {
        preprocessWarmFrames++;
        // The scene multiplier is queried but not applied to the noise amount.
        runtimeAdapt.tnrSceneMul();
        float noise = 0f;
        float chroma = 0f;

        float sharp;

        float locContrast = 0f;

        float smartLight = 0f;

        float noseX = 0.5f;
        float noseY = 0.52f;

        if (params != null) {
            noise = params.tnrAmountF() * 0.7f;

            sharp = params.sharpenF() * SutuiBeautyBuild.sutuiSharpenMul() * runtimeAdapt.sharpSceneMul() * 1.45f;

            // Clamped to 1.85, then raised by clarity: clearF 0.6 puts a floor of 0.882 under it.
            sharp = Math.max(0f, Math.min(1.85f, sharp));
            if (params.clearF() > 0.01f) {
                sharp = Math.max(sharp, params.clearF() * 1.47f);
            }

            chroma = params.chromaSmoothF() * 1.55f;

            locContrast = params.contrastF() * 2.35f;
            if (params.clearF() > 0.01f) {
                locContrast = Math.max(locContrast, params.clearF() * 1.33f);
            }

            smartLight = params.smartLightF() * 1.55f;

        } else {
            sharp = Math.max(0f, Math.min(1.85f, preSharpen * 1.35f * runtimeAdapt.sharpSceneMul() * 1.45f));
        }

        boolean allOff = params != null && params.isAllOff();
        // With a floor of 0 these calls raise negative values to 0 unless everything is off.
        noise = productFloor(allOff, noise, 0f);
        chroma = productFloor(allOff, chroma, 0f);
        smartLight = productFloor(allOff, smartLight, 0f);


        if (allowHalfBeauty) {
            sharp *= 1.35f;
            locContrast *= 1.22f;
            chroma *= 1.12f;
        }

        GLES20.glViewport(0, 0, Math.max(1, w), Math.max(1, h));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(preProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexId);
        if (preSTex >= 0) GLES20.glUniform1i(preSTex, 0);
        if (preUSTMatrix >= 0) GLES20.glUniformMatrix4fv(preUSTMatrix, 1, false, stMatrix, 0);
        coverUvScale(w, h, false, coverScaleTmp);
        if (preUCoverScale >= 0) GLES20.glUniform2f(preUCoverScale, coverScaleTmp[0], coverScaleTmp[1]);
        if (preUShadow >= 0) GLES20.glUniform1f(preUShadow, preShadowBoost);
        if (preUSharp >= 0) GLES20.glUniform1f(preUSharp, runtimeAdapt.enableSharpen() ? sharp : 0f);
        if (preUNoise >= 0) {
            // Noise reduction is scaled by the runtime strength and capped at 0.92.
            float n = Math.min(0.92f, noise * runtimeAdapt.strengthMul());
            GLES20.glUniform1f(preUNoise, n);
        }
        if (preUTnrBlend >= 0) GLES20.glUniform1f(preUTnrBlend, 0f);
        if (preUPrevValid >= 0) GLES20.glUniform1f(preUPrevValid, 0f);
        // Red suppression is only applied when chroma smoothing is off: chroma 0 gives 0.085 *
        // 0.35 = 0.02975 with the TNR tier defaults.
        if (preUCr >= 0) GLES20.glUniform1f(preUCr, chroma > 0.01f ? 0f : preCrSuppress * 0.35f);
        if (preUChroma >= 0) GLES20.glUniform1f(preUChroma, chroma);
        if (preULocalContrast >= 0) GLES20.glUniform1f(preULocalContrast, locContrast);
        if (preUSmartLight >= 0) GLES20.glUniform1f(preUSmartLight, smartLight);
        if (preUGamma >= 0) GLES20.glUniform1f(preUGamma, Math.min(0.55f, preGammaLift));
        // Without params the tier default is used; with params the UI value is scaled by 3.6.
        if (preUToneGlobal >= 0) GLES20.glUniform1f(preUToneGlobal, params != null ? params.toneGlobalF() * 3.6f : preToneGlobal);
        SutuiFaceLandmarks lm = params != null ? params.face : null;
        if (preUToneFace >= 0) {
            // Face tone is applied only when the skin gate is ready and the landmarks are not
            // collapsed, so a bad detection does not tint the wrong region.
            float effToneFace = (lm != null && lm.hasFace && SutuiBeautyUv.skinGateReady(lm)
                    && !SutuiBeautyUv.landmarksCollapsed(lm) && params != null)
                    ? params.toneFaceF() * 2.4f : 0f;
            GLES20.glUniform1f(preUToneFace, effToneFace);
        }
        // Publish this frame's cover scale, then let the UV helper refine it from the face.
        float coverSx = Math.max(0.01f, coverScaleTmp[0]);
        float coverSy = Math.max(0.01f, coverScaleTmp[1]);
        SutuiBeautyUv.setCoverScale(coverSx, coverSy);
        SutuiBeautyUv.syncLandmarkCover(lm);

        if ((texFrameCount <= 8L || texFrameCount % 90L == 1L)) {
            logReentryGeometry(w, h, coverSx, coverSy, lm, params != null ? params.smoothF() : -1f);
        }
        // Calibration can change the cover scale, so the values are read back from the helper
        // before the face uniforms are mapped.
        if (lm != null && lm.hasFace) SutuiBeautyUv.calibrateFromFace(lm);
        coverSx = SutuiBeautyUv.coverSx();
        coverSy = SutuiBeautyUv.coverSy();

        boolean hasFace = lm != null && lm.hasFace;
        if (preUHasFace >= 0) GLES20.glUniform1f(preUHasFace, hasFace ? 1f : 0f);
        if (preUFaceC >= 0) {
            if (hasFace) {
                GLES20.glUniform2f(preUFaceC,
                        SutuiBeautyUv.mapX(lm.faceCx, coverSx),
                        SutuiBeautyUv.mapY(lm.faceCy, coverSy));
            } else {
                GLES20.glUniform2f(preUFaceC, 0.5f, 0.52f);
            }
        }
        if (preUFaceHalf >= 0) {
            if (hasFace) {
                // Half sizes are divided by the cover scale: a face half width of 0.2 with scale
                // 0.89 becomes about 0.225 in cropped texture UV.
                GLES20.glUniform2f(preUFaceHalf, lm.faceHw / coverSx, lm.faceHh / coverSy);
            } else {
                GLES20.glUniform2f(preUFaceHalf, 0.22f, 0.28f);
            }
        }
        if (preULeftEye >= 0) {
            if (hasFace) {
                GLES20.glUniform2f(preULeftEye,
                        SutuiBeautyUv.mapX(lm.leftEyeX, coverSx),
                        SutuiBeautyUv.mapY(lm.leftEyeY, coverSy));
            } else {
                GLES20.glUniform2f(preULeftEye, 0.40f, 0.58f);
            }
        }
        if (preURightEye >= 0) {
            if (hasFace) {
                GLES20.glUniform2f(preURightEye,
                        SutuiBeautyUv.mapX(lm.rightEyeX, coverSx),
                        SutuiBeautyUv.mapY(lm.rightEyeY, coverSy));
            } else {
                GLES20.glUniform2f(preURightEye, 0.60f, 0.58f);
            }
        }
        if (preUNosePos >= 0) {
            if (hasFace) {
                GLES20.glUniform2f(preUNosePos,
                        SutuiBeautyUv.mapX(lm.noseX, coverSx),
                        SutuiBeautyUv.mapY(lm.noseY, coverSy));
            } else {
                GLES20.glUniform2f(preUNosePos, noseX, noseY);
            }
        }
        if (preUTexel >= 0) GLES20.glUniform2f(preUTexel, 1f / Math.max(1, w), 1f / Math.max(1, h));

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // prevFbo is bound as the previous-frame texture when it exists, though the TNR inputs
        // above are 0.
        if (prevFbo != null && prevFbo.texId > 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevFbo.texId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (preSPrev >= 0) GLES20.glUniform1i(preSPrev, 1);
        // Unit 2 is cleared so no texture left from another pass stays bound there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glEnableVertexAttribArray(preAPos);
        GLES20.glVertexAttribPointer(preAPos, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        GLES20.glEnableVertexAttribArray(preATex);
        GLES20.glVertexAttribPointer(preATex, 2, GLES20.GL_FLOAT, false, 0, texBuf);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(preAPos);
        GLES20.glDisableVertexAttribArray(preATex);
        if (preprocessWarmFrames % 120 == 2) {
            Log.i(TAG, "preprocess v168 tnr=" + 0.0f + " chroma=" + chroma + " sharp=" + sharp
                    + " locC=" + locContrast + " smart=" + smartLight + " toneG=" + (params != null ? params.toneGlobal : -1)
                    + " face=" + hasFace + " mask=false 20260817-sutui-beauty-p12-v1097-thinBoost");
        }
    }

    /**
     * Overload that tones the current beauty texture; a missing FBO gives 0 and the other overload
     * returns early.
     */
    private void drawTone(int w, int h) {
        drawTone(w, h, beautyFbo != null ? beautyFbo.texId : 0);
    }

    /**
     * Colour pass over srcTex into the bound FBO. Contrast and saturation scale with the runtime
     * strength floored at 0.88, so an adaptive slowdown lowers them by at most 12%.
     */
    private void drawTone(int w, int h, int srcTex) {
        if (toneProgram == 0 || srcTex <= 0) return;
        boolean allOff = params.isAllOff();

        float beautyStrength = runtimeAdapt.strengthMul();

        if (allOff) beautyStrength = 0f; else beautyStrength = Math.max(0.88f, beautyStrength);

        GLES20.glViewport(0, 0, Math.max(1, w), Math.max(1, h));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(toneProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        if (toneUTex >= 0) GLES20.glUniform1i(toneUTex, 0);
        // The source was already cropped by the preprocess pass, so the tone pass samples it
        // whole.
        if (toneUCover >= 0) GLES20.glUniform2f(toneUCover, 1f, 1f);
        float fid = allOff ? 0f : SutuiBeautyShaders.filterIdOf(params.filterKey);
        float fs = allOff ? 0f : params.filterStrengthF();
        if (toneUFilterId >= 0) GLES20.glUniform1f(toneUFilterId, fid);
        if (toneUFilterStrength >= 0) GLES20.glUniform1f(toneUFilterStrength, fs);
        if (toneUContrast >= 0) GLES20.glUniform1f(toneUContrast, allOff ? 0f : params.contrastF() * beautyStrength * 0.85f);
        if (toneUSaturation >= 0) GLES20.glUniform1f(toneUSaturation, allOff ? 0f : params.saturationF() * beautyStrength * 1.35f);
        // If the effective de-yellow strength exceeds 0.02 the skin tone is forced to the cool
        // white preset. Since any smoothF of at least 0.01 gives at least 0.2022 there, any active
        // smoothing selects it.
        if (toneUSkinToneId >= 0) {
            float sk = allOff ? 0f : SutuiBeautyShaders.skinToneIdOf(params.skinToneKey);
            float deYellowForSkin = allOff ? 0f : effectiveDeYellow(params.smoothF(), params.whiteF());
            if (!allOff && deYellowForSkin > 0.02f) {
                sk = SutuiBeautyShaders.skinToneIdOf("skin_cool_white");
            }
            GLES20.glUniform1f(toneUSkinToneId, sk);
        }
        if (toneUSkinToneAmt >= 0) {
            float amt = allOff ? 0f : params.skinToneStrengthF();
            float deYellowForSkin = allOff ? 0f : effectiveDeYellow(params.smoothF(), params.whiteF());
            if (!allOff && deYellowForSkin > 0.02f) {
                // The skin tone amount is at least the de-yellow strength, so the forced preset is
                // applied with a visible weight.
                amt = Math.max(amt, deYellowForSkin);
            }
            GLES20.glUniform1f(toneUSkinToneAmt, amt);
        }
        // A fixed highlight compression of 0.28; the shader weights it by the face mask.
        if (toneUHiCompress >= 0) GLES20.glUniform1f(toneUHiCompress, allOff ? 0f : 0.28f);
        SutuiFaceLandmarks lm = params.face;
        boolean hasFace = lm != null && lm.hasFace;
        if (toneUHasFace >= 0) GLES20.glUniform1f(toneUHasFace, hasFace ? 1f : 0f);
        if (toneUFaceC >= 0) {
            if (hasFace) {
                // Scale 1 is passed because the source texture is already in cover-cropped UV.
                GLES20.glUniform2f(toneUFaceC,
                        SutuiBeautyUv.mapX(lm.faceCx, 1f),
                        SutuiBeautyUv.mapY(lm.faceCy, 1f));
            } else {
                GLES20.glUniform2f(toneUFaceC, 0.5f, 0.5f);
            }
        }
        if (toneUFaceHalf >= 0) {
            if (hasFace) {
                // Floors of 0.14 and 0.16 keep the face mask from shrinking to nothing for small
                // detections.
                GLES20.glUniform2f(toneUFaceHalf,
                        Math.max(lm.faceHw, 0.14f),
                        Math.max(lm.faceHh, 0.16f));
            } else {
                GLES20.glUniform2f(toneUFaceHalf, 0.22f, 0.28f);
            }
        }
        if (toneUTexel >= 0) GLES20.glUniform2f(toneUTexel, 1f / Math.max(1, w), 1f / Math.max(1, h));
        GLES20.glEnableVertexAttribArray(toneAPos);
        GLES20.glVertexAttribPointer(toneAPos, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        GLES20.glEnableVertexAttribArray(toneATex);
        GLES20.glVertexAttribPointer(toneATex, 2, GLES20.GL_FLOAT, false, 0, texBuf);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(toneAPos);
        GLES20.glDisableVertexAttribArray(toneATex);
    }

    /**
     * Clears the 2D binding of unit 0 so a later pass does not read a texture left there.
     */
    private static void unbindTex2dSlot0() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Reads back a small RGBA copy of the preprocess texture and runs face detection on it
     * synchronously under frameId, and hand detection when makeup or teeth are wanted. It runs
     * only while lip, blush, eye brightening or teeth whitening is set, or while recording.
     */
    private void offerSameFrameMakeupAnalyze(int srcTex, int srcW, int srcH, long frameId) {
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
        // Sources under 16 pixels on a side are not analysed.
        if (srcTex <= 0 || srcW < 16 || srcH < 16) {
            return;
        }
        if (params == null || glView == null) {
            return;
        }
        // Detector setup needs an Android context; any failure skips analysis for this frame and
        // the passes later find no same-frame landmarks.
        try {
            sameFrameFace.ensure(glView.getContext());
        } catch (Throwable ignore) {
            return;
        }
        if (!sameFrameFace.isReady()) {
            return;
        }
        final int shortSide = Math.max(128, SutuiBeautyBuild.MAKEUP_SAMEFRAME_EDGE);
        int rw;
        int rh;
        // The short side is pinned and the long side scaled, so the source aspect is kept. For
        // example, 1920x1080 gives rh 192 and rw round(341.33) = 341, rounded up to 342.
        if (srcW >= srcH) {
            rh = shortSide;
            rw = Math.max(8, Math.round((float) shortSide * srcW / srcH));
        } else {
            rw = shortSide;
            rh = Math.max(8, Math.round((float) shortSide * srcH / srcW));
        }
        /* 回读尺寸对齐到偶数。 */
        rw = (rw + 1) & ~1;
        rh = (rh + 1) & ~1;
        // Created at the first analysis and resized when the preprocess aspect changes; a failed
        // resize skips this frame.
        if (makeupAnalyzeFbo == null) {
            makeupAnalyzeFbo = SutuiGlFbo.create(rw, rh);
        } else if (!makeupAnalyzeFbo.ensureSize(rw, rh)) {
            return;
        }
        if (!makeupAnalyzeFbo.bind()) {
            return;
        }
        // Downscales the whole source into the analysis FBO with nearest filtering, which is what
        // blit2D leaves textures on.
        blit2D(srcTex, rw, rh, true);
        final int bytes = rw * rh * 4;
        // The direct read buffer only grows, so repeated frames of the same or smaller size do not
        // allocate.
        if (makeupReadBuf == null || makeupReadBuf.capacity() < bytes) {
            makeupReadBuf =
                    ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }
        makeupReadBuf.clear();
        // Read while the analysis FBO is still bound, since glReadPixels reads the bound
        // framebuffer.
        GLES20.glReadPixels(0, 0, rw, rh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, makeupReadBuf);
        SutuiGlFbo.unbind();
        if (makeupRgbaCopy == null || makeupRgbaCopy.length < bytes) {
            makeupRgbaCopy = new byte[bytes];
        }
        makeupReadBuf.rewind();
        makeupReadBuf.get(makeupRgbaCopy, 0, bytes);
        // While recording, the current landmarks are passed as a seed to the detector.
        SutuiFaceLandmarks seed = rec ? params.face : null;
        /* 同一次 GPU 读回同时供人脸与手部检测。 */
        SutuiFaceLandmarks syncFace =
                sameFrameFace.detectSync(
                        frameId,
                        rw,
                        rh,
                        makeupRgbaCopy,
                        seed);
        // The hand result is used later as an occlusion mask for lip drawing.
        if (lipWant || whitenWant) {
            try {
                sameFrameHand.ensure(glView.getContext());
                if (sameFrameHand.isReady()) {
                    sameFrameHand.detectSync(frameId, rw, rh, makeupRgbaCopy);
                }
            } catch (Throwable ignore) {
            }
        }
        if (!rec || (syncFace != null && syncFace.hasFace)) {
            return;
        }
        if (params.face == null || !params.face.hasFace) {
            return;
        }
    }

    /**
     * Defaults to nearest filtering.
     */
    private void blit2D(int srcTex, int vpW, int vpH, boolean scaleFillRgb) {
        blit2D(srcTex, vpW, vpH, scaleFillRgb, false);
    }

    /**
     * Draws srcTex over the bound framebuffer with the present program. With scaleFillRgb the
     * whole texture is shown; otherwise coverUvScale crops it to the viewport. After the call the
     * texture's filter is nearest in both cases.
     */
    private void blit2D(int srcTex, int vpW, int vpH, boolean scaleFillRgb, boolean linearFilter) {
        if (presentProgram == 0 || srcTex <= 0) {
            return;
        }
        GLES20.glViewport(0, 0, Math.max(1, vpW), Math.max(1, vpH));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(presentProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        SutuiGlFbo.setTexFilter(
                srcTex, linearFilter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
        // Bound again after setTexFilter so the draw samples srcTex whatever that call left bound.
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
        // Example: encoder 720x1280 (0.5625) and beauty texture 1080x2400 (0.45): the texture is
        // narrower, so cy = 0.45/0.5625 = 0.8 and 10% is cut from top and bottom. Differences
        // under 0.012 show the texture whole.
        final float encT = Math.max(1, encodeW) / (float) Math.max(1, encodeH);
        final float bt = Math.max(1, beautyVpW) / (float) Math.max(1, beautyVpH);
        float cx = 1f;
        float cy = 1f;
        if (bt > 0.01f && Math.abs(encT - bt) >= 0.012f) {
            if (bt > encT) {
                cx = encT / bt;
                cy = 1f;
            } else {
                cx = 1f;
                cy = bt / encT;
            }
        }
        cx = Math.min(1f, Math.max(0.01f, cx));
        cy = Math.min(1f, Math.max(0.01f, cy));
        GLES20.glUniform2f(presentUCover, cx, cy);
    }

    /**
     * 复用 {@code presentProgram} 将 preprocess/tone/beauty FBO 的纹理画到编码 EGL surface。
     */
    private void blitBeautyToEncoder() {
        // The preview surfaces and context are saved so they can be made current again after
        // drawing into the encoder.
        final EGLDisplay prevDpy = EGL14.eglGetCurrentDisplay();
        final EGLSurface prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        final EGLSurface prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        final EGLContext prevCtx = EGL14.eglGetCurrentContext();
        // If the encoder context cannot be made current this frame is not encoded and no done
        // signal is given, so a waiter in awaitEncodeFrame runs into its timeout.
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
        // The encoder crop is computed from the size of the texture actually bound.
        if (beautyTexW > 0 && beautyTexH > 0) {
            coverW = beautyTexW;
            coverH = beautyTexH;
        } else {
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

        // The timestamp is attached to the surface before the swap, which submits the frame to the
        // encoder.
        final long pts = nextEncodePtsNs();
        EGLExt.eglPresentationTimeANDROID(encoderEglDisplay, encoderEglSurface, pts);
        EGL14.eglSwapBuffers(encoderEglDisplay, encoderEglSurface);
        // Signalled after the swap so a waiter only continues once this frame is in the encoder.
        markEncodeFrameDone();

        // The previous context is restored only if a complete one was current; otherwise the
        // encoder context stays current.
        if (prevDpy != EGL14.EGL_NO_DISPLAY
                && prevDraw != EGL14.EGL_NO_SURFACE
                && prevCtx != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglMakeCurrent(prevDpy, prevDraw, prevRead, prevCtx);
        }
    }

    /** 直通编码：优先把 preprocess 纹理经 present 送编码，否则走 OES 直通。 */
    private void blitPassthroughToEncoder() {
        // Same context switch as blitBeautyToEncoder, used by the beauty-off and fallback paths so
        // recording continues without beauty.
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
            // Draws the OES image straight into the encoder context, which can use the preview's
            // texture and program because it was created sharing that context.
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
        // When the transform's first row has its larger entry in the second column the image is
        // rotated, so width and height swap: 1920x1080 gives 0.5625 instead of 1.778.
        final float wIn = Math.max(1f, cameraW);
        final float hIn = Math.max(1f, cameraH);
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
        // Example: 1920x1080 gives 0.5625 in portrait capture and 1.778 in landscape, whatever
        // order the sides are stored in.
        final float wIn = Math.max(1f, cameraW);
        final float hIn = Math.max(1f, cameraH);
        final float lo = Math.min(wIn, hIn);
        final float hi = Math.max(wIn, hIn);
        return captureLandscape ? (hi / lo) : (lo / hi);
    }

    /**
     * 预览 cover 用内容比：st 矩阵比例有效且与 buffer 比明显不同时用矩阵比例，
     * 否则用 buffer 比，都无效时退回采集模式比例。
     */
    private float contentAspectForCover(int vpW, int vpH) {
        // Example: buffer ratio 0.5625 and a transform ratio of 1.778 differ by more than 0.08 and
        // both lie in range, so the transform ratio is used. Equal ratios use the buffer ratio.
        final float buffer = stableBufferContentAspect();
        final float uv = oesOrientedAspect();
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

    /**
     * Logs the geometry that decides cover scaling and landmark mapping; called for the first
     * frames and periodically, with any error swallowed.
     */
    private void logReentryGeometry(int vpW, int vpH, float coverX, float coverY, SutuiFaceLandmarks face, float smooth) {
        final float viewAspect = vpH > 0 ? (float) vpW / vpH : 0f;
        try {
            final float uv = oesOrientedAspect();
            final float faceHh = face != null && face.hasFace ? face.faceHh : -1f;
            final boolean cropTight = face != null && face.hasTightAnalysisCrop();
            Log.i(TAG,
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
        // Example: view 1080x2400 (0.45) against content 0.5625: content is wider, so x is
        // 0.45/0.5625 = 0.8, then 0.8*0.55 + 0.45 = 0.89, cutting 5.5% per side instead of 10%.
        // Ratios within 0.04, or 0.012 in mode-only use, give 1,1.
        out[0] = 1f;
        out[1] = 1f;
        if (vpW <= 0 || vpH <= 0) {
            return;
        }
        final float viewAspect = (float) vpW / vpH;
        final float content = modeOnly ? modeContentAspect() : contentAspectForCover(vpW, vpH);
        final boolean full;
        if (!modeOnly && Math.abs(viewAspect - content) < 0.04f) {
            full = true;
        } else {
            // A content ratio near 0 leaves the scale at 1,1.
            if (content < 0.01f) {
                return;
            }
            if (Math.abs(viewAspect - content) < 0.012f) {
                full = true;
            } else {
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
            out[0] = out[0] * 0.55f + 0.45f;
            out[1] = out[1] * 0.55f + 0.45f;
        }
        out[0] = Math.min(1f, Math.max(0.01f, out[0]));
        out[1] = Math.min(1f, Math.max(0.01f, out[1]));
    }

    /**
     * Composer entry point: one beauty node reading the preprocess output and writing into the
     * bound beautyFbo.
     */
    private void drawComposerPipeline(int vpW, int vpH) {
        int srcTex = composerSrcTex;
        if (srcTex <= 0) {
            srcTex = preprocessFbo != null ? preprocessFbo.texId : 0;
        }
        activeComposerNode = 0;
        activeBeautySrcTex = srcTex;
        drawBeauty(vpW, vpH, recording);
    }

    /**
     * Beauty node of the composer: runs the multipass chain from activeBeautySrcTex into beautyFbo
     * at vpW×vpH. First it maps the face anchors (dom*) from params.face into beauty-texture UV,
     * with the cover scale the preprocess pass drew this frame with, and updates the skin gate;
     * after the chain it records what the getters and the debug map report. Without a face the
     * anchors keep the last face (or the default box) and domHasFace is false. recording is not
     * needed here: the preview and the encoder read the same beautyFbo.
     */
    private void drawBeauty(int vpW, int vpH, boolean recording) {
        // Start time for the CPU cost of the beauty node, reported through the timing getters.
        final long t0 = System.nanoTime();
        final int w = Math.max(1, vpW);
        final int h = Math.max(1, vpH);
        // The multipass scratch FBOs follow the viewport size of this call.
        ensureMpFbos(w, h);
        SutuiFaceLandmarks lm = params != null ? params.face : null;
        // The cover scale is recomputed for this viewport and handed to the UV helper again, so
        // anchors use the same crop the preprocess pass drew with when the sizes match.
        coverUvScale(w, h, false, coverScaleTmp);
        SutuiBeautyUv.setCoverScale(coverScaleTmp[0], coverScaleTmp[1]);
        SutuiBeautyUv.syncLandmarkCover(lm);
        if (lm != null && lm.hasFace) SutuiBeautyUv.calibrateFromFace(lm);

        // The previous centre is kept so the face motion below can be measured.
        final boolean hadFace = domHasFace;
        final float prevCx = domCx;
        final float prevCy = domCy;
        domHasFace = lm != null && lm.hasFace;
        if (domHasFace) {
            final float cx = SutuiBeautyUv.coverSx();
            final float cy = SutuiBeautyUv.coverSy();
            domCx = SutuiBeautyUv.mapX(lm.faceCx, cx);
            domCy = SutuiBeautyUv.mapY(lm.faceCy, cy);
            // Half sizes are divided by the cover scale, as in the preprocess face uniforms.
            domHw = lm.faceHw / cx;
            domHh = lm.faceHh / cy;
            domLex = SutuiBeautyUv.mapX(lm.leftEyeX, cx);
            domLey = SutuiBeautyUv.mapY(lm.leftEyeY, cy);
            domRex = SutuiBeautyUv.mapX(lm.rightEyeX, cx);
            domRey = SutuiBeautyUv.mapY(lm.rightEyeY, cy);
            domMx = SutuiBeautyUv.mapX(lm.mouthX, cx);
            domMy = SutuiBeautyUv.mapY(lm.mouthY, cy);
            domNx = SutuiBeautyUv.mapX(lm.noseX, cx);
            domNy = SutuiBeautyUv.mapY(lm.noseY, cy);
            domJlx = SutuiBeautyUv.mapX(lm.jawLX, cx);
            domJly = SutuiBeautyUv.mapY(lm.jawLY, cy);
            domJrx = SutuiBeautyUv.mapX(lm.jawRX, cx);
            domJry = SutuiBeautyUv.mapY(lm.jawRY, cy);
            domTlx = SutuiBeautyUv.mapX(lm.templeLX, cx);
            domTly = SutuiBeautyUv.mapY(lm.templeLY, cy);
            domTrx = SutuiBeautyUv.mapX(lm.templeRX, cx);
            domTry = SutuiBeautyUv.mapY(lm.templeRY, cy);
            domChinX = SutuiBeautyUv.mapX(lm.chinX, cx);
            domChinY = SutuiBeautyUv.mapY(lm.chinY, cy);
            domBrowLx = SutuiBeautyUv.mapX(lm.browLX, cx);
            domBrowLy = SutuiBeautyUv.mapY(lm.browLY, cy);
            domBrowRx = SutuiBeautyUv.mapX(lm.browRX, cx);
            domBrowRy = SutuiBeautyUv.mapY(lm.browRY, cy);
            domEyeUpLx = SutuiBeautyUv.mapX(lm.eyeUpLX, cx);
            domEyeUpLy = SutuiBeautyUv.mapY(lm.eyeUpLY, cy);
            domEyeUpRx = SutuiBeautyUv.mapX(lm.eyeUpRX, cx);
            domEyeUpRy = SutuiBeautyUv.mapY(lm.eyeUpRY, cy);
            domEyeDnLx = SutuiBeautyUv.mapX(lm.eyeDnLX, cx);
            domEyeDnLy = SutuiBeautyUv.mapY(lm.eyeDnLY, cy);
            domEyeDnRx = SutuiBeautyUv.mapX(lm.eyeDnRX, cx);
            domEyeDnRy = SutuiBeautyUv.mapY(lm.eyeDnRY, cy);
            domIrisLx = SutuiBeautyUv.mapX(lm.irisLX, cx);
            domIrisLy = SutuiBeautyUv.mapY(lm.irisLY, cy);
            domIrisRx = SutuiBeautyUv.mapX(lm.irisRX, cx);
            domIrisRy = SutuiBeautyUv.mapY(lm.irisRY, cy);
            // Cheek centres, eye and brow extents come from the mesh rings when the mesh has them.
            float[] c = meshRingAvg(lm, SutuiFaceMeshTopology.CHEEK_L_RING, cx, cy);
            domClx = c != null ? c[0] : SutuiBeautyUv.mapX(lm.cheekLX, cx);
            domCly = c != null ? c[1] : SutuiBeautyUv.mapY(lm.cheekLY, cy);
            c = meshRingAvg(lm, SutuiFaceMeshTopology.CHEEK_R_RING, cx, cy);
            domCrx = c != null ? c[0] : SutuiBeautyUv.mapX(lm.cheekRX, cx);
            domCry = c != null ? c[1] : SutuiBeautyUv.mapY(lm.cheekRY, cy);
            c = meshRingSpan(lm, SutuiFaceMeshTopology.EYE_L_RING, null, cx, cy);
            domEyeHalfLx = c != null ? c[0] : Math.abs(SutuiBeautyUv.mapX(lm.eyeOutLX, cx) - SutuiBeautyUv.mapX(lm.eyeInLX, cx)) * 0.5f;
            domEyeHalfLy = c != null ? c[1] : Math.abs(domEyeUpLy - domEyeDnLy) * 0.5f;
            c = meshRingSpan(lm, SutuiFaceMeshTopology.EYE_R_RING, null, cx, cy);
            domEyeHalfRx = c != null ? c[0] : Math.abs(SutuiBeautyUv.mapX(lm.eyeOutRX, cx) - SutuiBeautyUv.mapX(lm.eyeInRX, cx)) * 0.5f;
            domEyeHalfRy = c != null ? c[1] : Math.abs(domEyeUpRy - domEyeDnRy) * 0.5f;
            // Without brow rings the brow half sizes keep their last (or default) values.
            c = meshRingSpan(lm, SutuiFaceMeshTopology.BROW_L_UPPER, SutuiFaceMeshTopology.BROW_L_LOWER, cx, cy);
            if (c != null) {
                domBrowHalfLx = c[0];
                domBrowHalfLy = c[1];
            }
            c = meshRingSpan(lm, SutuiFaceMeshTopology.BROW_R_UPPER, SutuiFaceMeshTopology.BROW_R_LOWER, cx, cy);
            if (c != null) {
                domBrowHalfRx = c[0];
                domBrowHalfRy = c[1];
            }
            // Mouth openness for the makeup and teeth passes, smoothed more when stabilising.
            float mo = Math.max(0f, Math.min(1f, lm.mouthOpen));
            // k is the EMA weight of the new openness; a face-stabilise mode selects a different
            // constant.
            float k = params.isFaceStabilize() ? SutuiBeautyBuild.MOUTH_OPEN_EMA_STAB : SutuiBeautyBuild.MOUTH_OPEN_EMA;
            // The first frame with a face takes the raw value so the smoothing does not start from
            // 0.
            smMouthOpen = smMouthOpenInit ? smMouthOpen + (mo - smMouthOpen) * k : mo;
            smMouthOpenInit = true;
        }
        // Face-centre movement in UV since the previous frame; 0 unless both frames had a face.
        lastFaceMotion = domHasFace && hadFace ? (float) Math.hypot(domCx - prevCx, domCy - prevCy) : 0f;
        // Without a face the acceptance test is given the image centre.
        lastUvAcceptOk = SutuiBeautyUv.evaluateAcceptance(lm,
                domHasFace ? lm.faceCx : 0.5f, domHasFace ? lm.faceCy : 0.5f);
        // The skin gate fade eases toward 1 while the skin mask has a usable face and decays by
        // SKIN_GATE_LOST_EMA a frame without one; it scales the smoothing strength.
        lastMaskOk = domHasFace && SutuiBeautyUv.skinGateReady(lm);
        if (lastMaskOk) {
            // Moves skinGateFade a fixed fraction of the remaining gap toward 1 each frame; the
            // min keeps it at or below 1.
            skinGateFade = Math.min(1f, skinGateFade + (1f - skinGateFade) * (1f - SutuiBeautyBuild.BEAUTY_WEIGHT_EMA));
        } else {
            skinGateFade *= SutuiBeautyBuild.SKIN_GATE_LOST_EMA;
        }
        // Picks the turn constant while the face moves fast, and the idle constant otherwise.
        lastMaskHoldBlend = domHasFace && motionHot ? SutuiBeautyBuild.SG_FADE_TURN : SutuiBeautyBuild.SG_FADE_IDLE;

        float mul = runtimeAdapt.strengthMul();
        lastStrengthMul = mul;
        float glS = 0f;
        float glW = 0f;
        float glK = 0f;
        if (params != null) {
            // Smoothing strength is the UI value times a gain, the runtime multiplier and the skin
            // gate fade, capped; whitening does not use the skin gate.
            glS = Math.min(SutuiBeautyBuild.BEAUTY_SMOOTH_CAP,
                    params.smoothF() * SutuiBeautyBuild.BEAUTY_SMOOTH_GAIN * mul * skinGateFade);
            glW = Math.min(SutuiBeautyBuild.BEAUTY_WHITE_CAP,
                    params.whiteF() * SutuiBeautyBuild.BEAUTY_WHITE_GAIN * mul);
            // Sharpening is off when the runtime adapter disables it.
            glK = runtimeAdapt.enableSharpen() ? params.sharpenF() * runtimeAdapt.sharpSceneMul() : 0f;
        }
        // A motion kill bypasses every pass and copies the source.
        boolean bypass = motionKillBeauty;
        drawBeautyMultipass(w, h, activeBeautySrcTex, glS, glW, glK, bypass);
        // Path 2 marks the multipass chain (4 is beauty-off, set in onDrawFrame).
        lastMpPath = 2;
        lastGlSmooth = bypass ? 0f : glS;
        lastGlWhite = bypass ? 0f : glW;

        // CPU time of the beauty node; GL work may finish later.
        float ms = (System.nanoTime() - t0) / 1_000_000f;
        lastBeautyMs = ms;
        beautySampleN++;
        // Example: a first sample of 4 ms sets the EMA to 4; a next sample of 6 ms gives 4*0.9 +
        // 6*0.1 = 4.2.
        beautyMsEma = beautySampleN == 1 ? ms : beautyMsEma * 0.9f + ms * 0.1f;
        if (ms > SutuiBeautyBuild.BEAUTY_MS_BUDGET) {
            beautyOverBudgetN++;
        }
    }

    /**
     * The result of ensureSize is not checked here; a failed resize shows up later when binding
     * that FBO fails and the chain falls back.
     */
    private void ensureMpFbos(int w, int h) {
        if (smoothFbo == null) {
            smoothFbo = SutuiGlFbo.create(w, h);
        } else {
            smoothFbo.ensureSize(w, h);
        }
        if (mpTempFbo == null) {
            mpTempFbo = SutuiGlFbo.create(w, h);
        } else {
            mpTempFbo.ensureSize(w, h);
        }
    }

    /**
     * Attribute locations are looked up on each call and stored for unbindMpQuad, so each bind
     * must be followed by its unbind before the next program is bound.
     */
    private void bindMpQuad(int program, int uCover) {
        GLES20.glUseProgram(program);
        // The cover-scale uniform is fixed at (1, 1). A location of −1 skips the call.
        if (uCover >= 0) GLES20.glUniform2f(uCover, 1f, 1f);
        int a = GLES20.glGetAttribLocation(program, "aPosition");
        int b = GLES20.glGetAttribLocation(program, "aTexCoord");
        mpAPos = a;
        mpATex = b;
        if (a >= 0) {
            GLES20.glEnableVertexAttribArray(a);
            GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        }
        if (b >= 0) {
            GLES20.glEnableVertexAttribArray(b);
            GLES20.glVertexAttribPointer(b, 2, GLES20.GL_FLOAT, false, 0, texBuf);
        }
    }

    /**
     * 带「死区」的 EMA：微抖不动，大动才跟。
     */
    private static float thinEmaDead(float prev, float next, float alpha, float deadband) {
        // Example with deadband 0.02: prev 0.50 and next 0.51 returns 0.50; next 0.54 (d 0.04 <
        // 0.056) blends with alpha cut to 28%; next 0.60 blends with the full alpha.
        float d = Math.abs(next - prev);
        if (d < deadband) {
            return prev;
        }
        if (d < deadband * 2.8f) {
            alpha *= 0.28f;
        }
        return prev * (1f - alpha) + next * alpha;
    }

    private void unbindMpQuad() {
        if (mpAPos >= 0) GLES20.glDisableVertexAttribArray(mpAPos);
        if (mpATex >= 0) GLES20.glDisableVertexAttribArray(mpATex);
    }

    /** 瘦脸两侧环 U；有人脸网格时返回 true，否则 false */
    private boolean bindThinSideUniforms() {
        // Side rings need a dense mesh of at least 100 points; with fewer, no side uniforms are
        // written this frame.
        SutuiFaceLandmarks lm = params != null ? params.face : null;
        if (lm == null || !lm.hasFace || lm.meshPointCount < 100) {
            return false;
        }
        float cx = SutuiBeautyUv.coverSx();
        float cy = SutuiBeautyUv.coverSy();
        int tapTotal = 0;
        tapTotal += bindSideRing(SutuiFaceMeshTopology.THIN_OVAL_L, mpReshapeUSideL, lm, cx, cy);
        tapTotal += bindSideRing(SutuiFaceMeshTopology.THIN_OVAL_R, mpReshapeUSideR, lm, cx, cy);
        // 单侧单点时仍放行
        return lm.hasFace || tapTotal >= 2 * 6;
    }

    /**
     * Mesh points within 0.001 of an edge are treated as missing. In direct mode y is flipped into
     * beauty UV; otherwise the point goes through the cover mapping.
     */
    private static float[] meshUv(SutuiFaceLandmarks lm, int id, float cx, float cy) {
        if (lm == null || lm.meshXy == null || id < 0 || id >= SutuiFaceLandmarks.MESH_MAX
                || id >= lm.meshPointCount) {
            return null;
        }
        float mx = lm.meshXy[id * 2];
        float my = lm.meshXy[id * 2 + 1];
        if (!(mx > 0.001f && my > 0.001f && mx < 0.999f && my < 0.999f)) {
            return null;
        }
        float u;
        float v;
        if (lm.beautyUvDirect) {
            u = Math.max(0f, Math.min(1f, mx));
            v = Math.max(0f, Math.min(1f, 1f - my));
        } else {
            u = SutuiBeautyUv.mapX(mx, cx);
            v = SutuiBeautyUv.mapY(my, cy);
        }
        return new float[]{u, v};
    }

    /**
     * Averages the usable points of a ring and returns null when none are usable.
     */
    private static float[] meshRingAvg(SutuiFaceLandmarks lm, int[] ids, float cx, float cy) {
        if (lm == null || ids == null || ids.length == 0) {
            return null;
        }
        float su = 0f;
        float sv = 0f;
        int n = 0;
        for (int id : ids) {
            float[] uv = meshUv(lm, id, cx, cy);
            if (uv != null) {
                su += uv[0];
                sv += uv[1];
                n++;
            }
        }
        if (n <= 0) {
            return null;
        }
        return new float[]{su / n, sv / n};
    }

    /**
     * Half extent of the usable points of one or two rings, needing at least 3 points. Example: U
     * from 0.40 to 0.46 gives 0.03; V from 0.550 to 0.556 gives 0.003, floored to 0.004.
     */
    private static float[] meshRingSpan(SutuiFaceLandmarks lm, int[] idsA, int[] idsB, float cx, float cy) {
        float minU = 1f;
        float maxU = 0f;
        float minV = 1f;
        float maxV = 0f;
        int n = 0;
        for (int[] ids : new int[][]{idsA, idsB}) {
            if (ids == null) {
                continue;
            }
            for (int id : ids) {
                float[] uv = meshUv(lm, id, cx, cy);
                if (uv == null) {
                    continue;
                }
                minU = Math.min(minU, uv[0]);
                maxU = Math.max(maxU, uv[0]);
                minV = Math.min(minV, uv[1]);
                maxV = Math.max(maxV, uv[1]);
                n++;
            }
        }
        if (n < 3) {
            return null;
        }
        float halfW = Math.max((maxU - minU) * 0.5f, 0.016f);
        float halfH = Math.max((maxV - minV) * 0.5f, 0.004f);
        return new float[]{halfW, halfH};
    }

    /** 最多 8 个环点写入 uniform（取不到的点用 0.5,0.5）；返回成功取到的点数 */
    private int bindSideRing(int[] ids, int[] uSlots, SutuiFaceLandmarks lm, float cx, float cy) {
        // Writes at most the first 8 ring points; a point that cannot be read is sent as the
        // centre 0.5,0.5, and slots past the ring length are not written in this call.
        int tapped = 0;
        for (int i = 0; i < 8 && i < ids.length; i++) {
            float u = 0.5f;
            float v = 0.5f;
            float[] uv = meshUv(lm, ids[i], cx, cy);
            if (uv != null) {
                u = uv[0];
                v = uv[1];
                tapped++;
            }
            int uLoc = uSlots[i];
            if (uLoc >= 0) GLES20.glUniform2f(uLoc, u, v);
        }
        return tapped;
    }

    /**
     * 对 dom* 锚点做 EMA 平滑；脸中心大幅移动时加快跟随。
     */
    private void stabilizeReshapeAnchors(float thinAmt, float smallAmt) {
        // Without a face the stabiliser restarts, so the next face starts from its raw anchors
        // rather than blending from an old position.
        if (!domHasFace) {
            thinStabInited = false;
            return;
        }
        // The base weight is 0.15 when smallAmt is at least 0.01, otherwise 0.26. A centre jump
        // over 0.04 UV adds 0.28, capped at 0.55, so 0.15 becomes 0.43 and 0.26 becomes 0.54.
        float a = smallAmt >= 0.01f ? 0.15f : 0.26f;
        if (thinStabInited) {
            float fx = domCx - thinStabCx;
            float fy = domCy - thinStabCy;
            float farMove = (float) Math.sqrt(fx * fx + fy * fy);
            if (farMove > 0.04f) {
                a = Math.min(0.55f, a + 0.28f);
            }
        }
        // The first active frame copies the anchors directly and does not blend.
        if (!thinStabInited) {
            thinStabCx = domCx; thinStabCy = domCy;
            thinStabHw = domHw; thinStabHh = domHh;
            thinStabLex = domLex; thinStabLey = domLey;
            thinStabRex = domRex; thinStabRey = domRey;
            thinStabMx = domMx; thinStabMy = domMy;
            thinStabNx = domNx; thinStabNy = domNy;
            thinStabJlx = domJlx; thinStabJly = domJly;
            thinStabJrx = domJrx; thinStabJry = domJry;
            thinStabChinX = domChinX; thinStabChinY = domChinY;
            thinStabClx = domClx; thinStabCly = domCly;
            thinStabCrx = domCrx; thinStabCry = domCry;
            thinStabTlx = domTlx; thinStabTly = domTly;
            thinStabTrx = domTrx; thinStabTry = domTry;
            thinStabInited = true;
            return;
        }
        // Every anchor moves the same fraction a toward its current value: with a = 0.15 an anchor
        // at 0.50 and a target at 0.60 moves to 0.515.
        float b = 1f - a;
        thinStabCx = thinStabCx * b + domCx * a;
        thinStabCy = thinStabCy * b + domCy * a;
        thinStabHw = thinStabHw * b + domHw * a;
        thinStabHh = thinStabHh * b + domHh * a;
        thinStabLex = thinStabLex * b + domLex * a;
        thinStabLey = thinStabLey * b + domLey * a;
        thinStabRex = thinStabRex * b + domRex * a;
        thinStabRey = thinStabRey * b + domRey * a;
        thinStabMx = thinStabMx * b + domMx * a;
        thinStabMy = thinStabMy * b + domMy * a;
        thinStabNx = thinStabNx * b + domNx * a;
        thinStabNy = thinStabNy * b + domNy * a;
        thinStabJlx = thinStabJlx * b + domJlx * a;
        thinStabJly = thinStabJly * b + domJly * a;
        thinStabJrx = thinStabJrx * b + domJrx * a;
        thinStabJry = thinStabJry * b + domJry * a;
        thinStabChinX = thinStabChinX * b + domChinX * a;
        thinStabChinY = thinStabChinY * b + domChinY * a;
        thinStabClx = thinStabClx * b + domClx * a;
        thinStabCly = thinStabCly * b + domCly * a;
        thinStabCrx = thinStabCrx * b + domCrx * a;
        thinStabCry = thinStabCry * b + domCry * a;
        thinStabTlx = thinStabTlx * b + domTlx * a;
        thinStabTly = thinStabTly * b + domTly * a;
        thinStabTrx = thinStabTrx * b + domTrx * a;
        thinStabTry = thinStabTry * b + domTry * a;
    }

    /**
     * Runs the beauty chain from srcTex into beautyFbo, alternating between smoothFbo and
     * mpTempFbo so no pass reads the texture it writes. Blend goes into mpTempFbo, whitening into
     * smoothFbo or straight into beautyFbo when it is last, then makeup and teeth, sharpening and
     * reshape. Any failed bind copies the latest result into beautyFbo and stops.
     */
    private void drawBeautyMultipass(int w, int h, int srcTex, float glS, float glW, float glK, boolean bypassFilterParams) {
        if (srcTex <= 0 || beautyFbo == null) return;
        // 预热期内不做美型
        boolean canMultiPassReshape;
        // Reshape stays off while warm-up frames remain after a session reset.
        if (reshapeWarmLeft > 0) {
            reshapeWarmLeft--;
            canMultiPassReshape = false;
        } else {
            canMultiPassReshape = true;
        }
        if (canMultiPassReshape) {
            // 仅在关键点未塌陷、眼睛与嘴有明显纵向间距、脸尺寸合理时才启用美型
            SutuiFaceLandmarks p = (params != null) ? params.face : null;
            boolean uvCollapsed = (p != null) && SutuiBeautyUv.landmarksCollapsed(p);
            // Example: eyes at y 0.55 and mouth at 0.38 are 0.17 apart, well over 0.018; a
            // collapsed detection with eyes and mouth on one line fails and disables reshape.
            boolean eyesMouthApart = domHasFace && (Math.abs((domLey + domRey) * 0.5f - domMy) > 0.018f);
            boolean faceSizeOk = p == null || (p.faceHh >= 0.08f && p.faceHh <= 0.92f);
            if (uvCollapsed || !eyesMouthApart || !faceSizeOk) {
                canMultiPassReshape = false;
            }
        }

        float thinAmt, smallAmt, bigAmt;
        if (!bypassFilterParams && params != null && params.reshapeEnable && canMultiPassReshape) {
            float warpStrength = 0.62f;
            // Warp strength is 0.62 scaled by the face's reshape fade, so a fading face reshapes
            // less.
            if (params.face != null) warpStrength = 0.62f * Math.max(0f, Math.min(1f, params.face.reshapeFade));
            thinAmt = params.thinFaceF() * warpStrength;
            if (params.face != null && params.face.hasFace) {
                // Head yaw lowers thinning: yaw 0.4 gives a factor of 0.86; from yaw 0.63 on the
                // floor of 0.78 applies.
                thinAmt *= Math.max(0.78f, 1f - Math.abs(params.face.headYaw) * 0.35f);
            }
            smallAmt = params.smallFaceF() * warpStrength;
            if (params.face != null && params.face.hasFace && smallAmt > 0.01f) {
                smallAmt *= Math.max(0.78f, 1f - Math.abs(params.face.headYaw) * 0.35f);
            }
            // Big eye uses 0.62*1.55 = 0.961 at full fade. Yaw 0.3 with pitch 0.2 gives 1 - 0.435
            // - 0.07 = 0.495, and the factor never drops below 0.12.
            bigAmt = params.bigEyeF() * Math.min(1f, warpStrength * 1.55f);
            if (params.face != null && params.face.hasFace && bigAmt > 0.01f) {
                bigAmt *= Math.max(0.12f, 1f - Math.abs(params.face.headYaw) * 1.45f - Math.abs(params.face.headPitch) * 0.35f);
            }
        } else {
            thinAmt = 0f;
            bigAmt = 0f;
            smallAmt = 0f;
        }

        // 瘦脸/小脸强度做 EMA 平滑，并稳定美型锚点
        if (!(Math.abs(thinAmt) >= 0.01f) && !(smallAmt >= 0.01f)) {
            thinStabInited = false;
            thinAmtEma = 0f;
            smallAmtEma = 0f;
        } else {
            // The weight on the new amount is 0.18 when slimming is active and 0.28 otherwise; the
            // first active frame takes the amounts directly.
            float a = (smallAmt >= 0.01f) ? 0.18f : 0.28f;
            if (!thinStabInited) {
                thinAmtEma = thinAmt;
                smallAmtEma = smallAmt;
            } else {
                thinAmtEma = thinAmtEma * (1f - a) + thinAmt * a;
                smallAmtEma = smallAmtEma * (1f - a) + smallAmt * a;
            }
            thinAmt = thinAmtEma;
            smallAmt = smallAmtEma;
            stabilizeReshapeAnchors(thinAmt, smallAmt);
        }

        // The largest makeup strength decides below whether there is any work to do.
        float makeupMax;
        if (!bypassFilterParams && params != null) {
            makeupMax = Math.max(params.whitenTeethF(),
                    Math.max(params.lipstickF(), Math.max(params.blushF(), params.eyeBrightF())));
        } else {
            makeupMax = 0f;
        }

        if (!bypassFilterParams) {
            // When every strength and skin option is under 0.01 the chain is skipped and the
            // source is copied into beautyFbo at the end.
            boolean nothingToDo = glS < 0.01f && glW < 0.01f && glK < 0.01f
                    && Math.abs(thinAmt) < 0.01f && smallAmt < 0.01f && bigAmt < 0.01f
                    && makeupMax < 0.01f
                    && (params == null || (params.deYellowF() < 0.01f && params.skinCleanF() < 0.01f && params.pinkGlowF() < 0.01f && params.skinElegantF() < 0.01f && params.faceColorF() < 0.01f && params.faceFillF() < 0.01f && params.waterGlowF() < 0.01f && params.underEyeF() < 0.01f && params.textureStrengthF() < 0.01f && params.skinGrainF() < 0.01f && params.freqCoarseF() < 0.01f && params.smoothFullF() < 0.01f));
            if (!nothingToDo) {
                final boolean hasFace = domHasFace;

                // 1) 原图 → smoothFbo，再与原图混合磨皮 → mpTempFbo
                if (!smoothFbo.bind()) {
                    if (beautyFbo.bind()) blit2D(srcTex, w, h, true);
                    return;
                }
                blit2D(srcTex, w, h, true);
                if (!mpTempFbo.bind()) {
                    if (beautyFbo.bind()) blit2D(smoothFbo.texId, w, h, true);
                    return;
                }
                // The blend writes into mpTempFbo, which is cleared first.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                bindMpQuad(mpBlendProgram, mpBlendUCover);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
                if (mpBlendUSrc >= 0) GLES20.glUniform1i(mpBlendUSrc, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, smoothFbo.texId);
                if (mpBlendUSmooth >= 0) GLES20.glUniform1i(mpBlendUSmooth, 1);
                // These statistics are reset on every blend; nothing in this chain sets them
                // again.
                lastMcOk = false; lastMcHairPx = 0; lastMcFacePx = 0; lastMcBodyPx = 0;
                if (++blendLogN % 45 == 1) Log.i(TAG, "blend scheme=true glS=" + glS + " blem=" + (params != null ? params.skinCleanF() : 0f) + " skinCleanUI=" + (params != null ? params.skinClean : -1) + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                if (mpBlendUSmoothAmt >= 0) GLES20.glUniform1f(mpBlendUSmoothAmt, glS);
                if (mpBlendUBlemish >= 0) GLES20.glUniform1f(mpBlendUBlemish, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.skinCleanF() : 0f)));
                if (mpBlendUClear >= 0) GLES20.glUniform1f(mpBlendUClear, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, (params != null ? params.clear : 0f) / 100f)));
                if (mpBlendUApplyCap >= 0) GLES20.glUniform1f(mpBlendUApplyCap, 1.0f);
                if (mpBlendUHasFace >= 0) GLES20.glUniform1f(mpBlendUHasFace, hasFace ? 1f : 0f);
                if (mpBlendUTexture >= 0) {
                    float texStrength;
                    if (!bypassFilterParams && params != null) {
                        texStrength = params.textureStrengthF();
                        float smoothFull = params.smoothFullF();
                        if (texStrength < 0.01f && glS >= 0.01f && smoothFull < 0.35f) {
                            texStrength = Math.min(0f, glS * 0f + 0f);
                        }
                        // 全脸磨皮越强，质感保留越弱
                        if (smoothFull >= 0.35f) {
                            // Example: smoothFull 0.675 halves the texture strength, and 1.0
                            // removes it.
                            texStrength *= 1f - Math.min(1f, (smoothFull - 0.35f) / 0.65f);
                        }
                    } else {
                        texStrength = 0f;
                    }
                    GLES20.glUniform1f(mpBlendUTexture, Math.max(0f, Math.min(1f, texStrength)));
                }
                if (mpBlendUGrain >= 0) GLES20.glUniform1f(mpBlendUGrain, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.skinGrainF() : 0f)));
                if (mpBlendUEven >= 0) GLES20.glUniform1f(mpBlendUEven, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.freqCoarseF() : 0f)));
                if (mpBlendUSmoothFull >= 0) GLES20.glUniform1f(mpBlendUSmoothFull, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.smoothFullF() : 0f)));
                if (mpBlendUFaceFill >= 0) GLES20.glUniform1f(mpBlendUFaceFill, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.faceFillF() : 0f)));
                if (mpBlendUWaterGlow >= 0) GLES20.glUniform1f(mpBlendUWaterGlow, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.waterGlowF() : 0f)));
                if (mpBlendUUnderEye >= 0) GLES20.glUniform1f(mpBlendUUnderEye, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.underEyeF() : 0f)));
                if (mpBlendUTexel >= 0) GLES20.glUniform2f(mpBlendUTexel, 1f / Math.max(1, w), 1f / Math.max(1, h));
                // The face uniforms come from the dom* anchors computed in drawBeauty for this
                // frame.
                if (mpBlendUFaceC >= 0) GLES20.glUniform2f(mpBlendUFaceC, domCx, domCy);
                if (mpBlendULeftEye >= 0) GLES20.glUniform2f(mpBlendULeftEye, domLex, domLey);
                if (mpBlendURightEye >= 0) GLES20.glUniform2f(mpBlendURightEye, domRex, domRey);
                if (mpBlendUFaceHalf >= 0) GLES20.glUniform2f(mpBlendUFaceHalf, domHw, domHh);
                if (mpBlendUMouth >= 0) GLES20.glUniform2f(mpBlendUMouth, domMx, domMy);
                if (mpBlendUBrowL >= 0) GLES20.glUniform2f(mpBlendUBrowL, domBrowLx, domBrowLy);
                if (mpBlendUBrowR >= 0) GLES20.glUniform2f(mpBlendUBrowR, domBrowRx, domBrowRy);
                if (mpBlendUBrowHalfL >= 0) GLES20.glUniform2f(mpBlendUBrowHalfL, domBrowHalfLx, domBrowHalfLy);
                if (mpBlendUBrowHalfR >= 0) GLES20.glUniform2f(mpBlendUBrowHalfR, domBrowHalfRx, domBrowHalfRy);
                if (mpBlendUEyeHalfL >= 0) GLES20.glUniform2f(mpBlendUEyeHalfL, domEyeHalfLx, domEyeHalfLy);
                if (mpBlendUEyeHalfR >= 0) GLES20.glUniform2f(mpBlendUEyeHalfR, domEyeHalfRx, domEyeHalfRy);
                if (mpBlendUEyeDnL >= 0)   GLES20.glUniform2f(mpBlendUEyeDnL, domEyeDnLx, domEyeDnLy);
                if (mpBlendUEyeDnR >= 0)   GLES20.glUniform2f(mpBlendUEyeDnR, domEyeDnRx, domEyeDnRy);
                if (mpBlendUEyeUpL >= 0)   GLES20.glUniform2f(mpBlendUEyeUpL, domEyeUpLx, domEyeUpLy);
                if (mpBlendUEyeUpR >= 0)   GLES20.glUniform2f(mpBlendUEyeUpR, domEyeUpRx, domEyeUpRy);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                unbindMpQuad();

                float lipAmt, blushAmt, eyeAmt, teethStrength;
                if (!bypassFilterParams && params != null) {
                    // Makeup amounts scale by the runtime multiplier floored at 0.88. Example:
                    // lipstick 1.0 with a multiplier of 1.3 gives 1.3, capped at 1.2; teeth are
                    // capped at 1.35.
                    final float effMul = Math.max(0.88f, lastStrengthMul > 0f ? lastStrengthMul : 1f);
                    lipAmt = Math.max(0f, Math.min(1.2f, params.lipstickF() * effMul));
                    blushAmt = Math.max(0f, Math.min(1.2f, params.blushF() * effMul));
                    eyeAmt = Math.max(0f, Math.min(1.2f, params.eyeBrightF() * effMul));
                    teethStrength = Math.max(0f, Math.min(1.35f, params.whitenTeethF() * effMul));
                } else {
                    teethStrength = 0f;
                    eyeAmt = 0f;
                    lipAmt = 0f;
                    blushAmt = 0f;
                }
                boolean wantLipBlushEye = lipAmt >= 0.01f || blushAmt >= 0.01f || eyeAmt >= 0.01f;
                boolean wantTeeth = teethStrength >= 0.01f;
                boolean wantSharp = glK >= 0.01f;
                // Reshape needs the program, a face and one amount of at least 0.01.
                boolean wantReshape = mpReshapeProgram != 0 && domHasFace
                        && (Math.abs(thinAmt) >= 0.01f || smallAmt >= 0.01f || bigAmt >= 0.01f);

                // 2) 美白 mpTempFbo → 后面还有 pass 时写 smoothFbo，否则直接写 beautyFbo
                SutuiGlFbo whiteDst;
                // With nothing after whitening it writes straight into beautyFbo, so the chain
                // ends without an extra copy.
                if (!wantSharp && !wantReshape && !wantLipBlushEye && !wantTeeth) {
                    whiteDst = beautyFbo;
                } else {
                    whiteDst = smoothFbo;
                }
                // A failed bind shows the blended result without whitening.
                if (!whiteDst.bind()) {
                    if (beautyFbo.bind()) blit2D(mpTempFbo.texId, w, h, true);
                    return;
                }
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                bindMpQuad(mpWhitenProgram, mpWhitenUCover);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mpTempFbo.texId);
                if (mpWhitenUTex >= 0) GLES20.glUniform1i(mpWhitenUTex, 0);
                if (mpWhitenUWhite >= 0) GLES20.glUniform1f(mpWhitenUWhite, glW);
                // De-yellowing uses the final smoothing and whitening strengths of this frame.
                if (mpWhitenUDeYellow >= 0) GLES20.glUniform1f(mpWhitenUDeYellow, (bypassFilterParams || params == null) ? 0f : effectiveDeYellow(glS, glW));
                if (mpWhitenUSkinClean >= 0) GLES20.glUniform1f(mpWhitenUSkinClean, 0f);
                if (mpWhitenUPinkGlow >= 0) GLES20.glUniform1f(mpWhitenUPinkGlow, bypassFilterParams ? 0f : (params != null ? params.pinkGlowF() : 0f));
                if (mpWhitenUSkinElegant >= 0) GLES20.glUniform1f(mpWhitenUSkinElegant, bypassFilterParams ? 0f : (params != null ? params.skinElegantF() : 0f));
                if (mpWhitenUFaceColor >= 0) GLES20.glUniform1f(mpWhitenUFaceColor, bypassFilterParams ? 0f : (params != null ? params.faceColorF() : 0f));
                if (mpWhitenUHasFace >= 0) GLES20.glUniform1f(mpWhitenUHasFace, hasFace ? 1f : 0f);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                unbindMpQuad();
                // From here srcTex is the whitened image, in smoothFbo or beautyFbo.
                srcTex = whiteDst.texId;

                // With teeth whitening off the status is cleared, so the getters report idle.
                if (teethStrength < 0.01f) {
                    teethStatusOk = false;
                    teethFail = "";
                }
                // 3) 同帧妆容（口红/腮红/亮眼）与牙齿美白，需要与本帧匹配的人脸关键点
                if (wantLipBlushEye || wantTeeth) {
                    // Takes the landmarks the synchronous detector produced for this frame id, or
                    // null when none match.
                    SutuiFaceLandmarks fc = sameFrameFace.take(beautyRenderFrameId, 4);
                    boolean directUv = fc != null && fc.beautyUvDirect && !fc.holdingMesh;
                    // Lip and blush are only drawn when the landmarks are in direct beauty UV, so
                    // a frame with non-direct landmarks shows no lip or blush.
                    float meshLipAmt = (fc == null || fc.beautyUvDirect) ? lipAmt : 0f;
                    float meshBlushAmt = (fc == null || fc.beautyUvDirect) ? blushAmt : 0f;
                    // 亮眼可退回到参数里的人脸网格
                    SutuiFaceLandmarks fcEye = null;
                    // Eye brightening can use the shared landmarks when the same-frame result is
                    // missing or has too few mesh points.
                    if (eyeAmt >= 0.01f) {
                        if (fc != null && fc.hasFace && fc.meshPointCount >= 100) fcEye = fc;
                        else if (params != null && params.face != null && params.face.hasFace && params.face.meshPointCount >= 100) fcEye = params.face;
                    }
                    boolean wantLipMesh = wantLipBlushEye && fc != null && fc.beautyUvDirect && (meshLipAmt >= 0.01f || meshBlushAmt >= 0.01f);
                    boolean wantEyeMesh = wantLipBlushEye && eyeAmt >= 0.01f && fcEye != null;
                    boolean wantOneMesh = wantLipMesh || wantEyeMesh;
                    boolean canTeeth = wantTeeth && directUv;
                    // A mesh draw happens with same-frame landmarks for lips or teeth, or with any
                    // usable eye mesh.
                    if (fc != null && (wantLipMesh || canTeeth) || wantEyeMesh) {
                        // Writes into the scratch FBO that does not hold srcTex, keeping input and
                        // output apart.
                        SutuiGlFbo subDst = (srcTex == smoothFbo.texId)
                                ? mpTempFbo : smoothFbo;
                        if (subDst != null && subDst.bind()) {
                            // The current image is copied first, so the mesh passes draw over a
                            // full frame.
                            blit2D(srcTex, w, h, true);
                            float mo = fc != null
                                    ? Math.max(smMouthOpen, Math.min(1f, fc.mouthOpen))
                                    : Math.max(0f, Math.min(1f, smMouthOpen));
                            try {
                                if (wantOneMesh) {
                                    int occTex;
                                    float occOn;
                                    // The hand mask is bound as an occlusion texture only for lip
                                    // drawing and only when the hand detector is ready.
                                    if (wantLipMesh && sameFrameHand.isReady()) {
                                        occTex = sameFrameHand.bindOccTexture(3);
                                        occOn = sameFrameHand.hasOcc() ? 1f : 0f;
                                    } else {
                                        occTex = 0;
                                        occOn = 0f;
                                    }
                                    String lipKey = params != null ? params.lipstickKey : "none";
                                    String blushKey = params != null ? params.blushKey : "none";
                                    String lipFinish = params != null ? params.lipFinish : "finish_gloss";
                                    String blushStyle = params != null ? params.blushStyle : "style_daily";
                                    SutuiFaceLandmarks meshFace = wantLipMesh ? fc : fcEye;
                                    boolean drawn = makeupMeshMaterial.draw(meshFace, srcTex,
                                            wantLipMesh ? meshLipAmt : 0f, wantLipMesh ? meshBlushAmt : 0f, wantEyeMesh ? eyeAmt : 0f,
                                            mo, occTex, occOn, lipKey, blushKey, lipFinish, blushStyle);
                                    if (!drawn && (lipAmt >= 0.2f || blushAmt >= 0.2f || eyeAmt >= 0.2f)
                                            && makeupSameFrameLog++ % 60 == 0) {
                                        Log.w(TAG, "makeup no-draw mesh=" + (meshFace != null ? meshFace.meshPointCount : 0)
                                                + " eyeFb=" + (fcEye != null && fcEye != fc)
                                                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                                    }
                                }
                                // Teeth need direct UV landmarks not held from an earlier frame;
                                // otherwise the reason is stored for the status getter.
                                if (!canTeeth) {
                                    if (wantTeeth) {
                                        teethStatusOk = false;
                                        teethFail = directUv ? "maskSkip" : "needDirect";
                                    }
                                } else if (!wantOneMesh) {
                                    boolean teethOk = teethWhitenPass.draw(fc, srcTex, teethStrength, mo);
                                    if (teethOk) {
                                        teethStatusOk = true;
                                        teethAmt = teethStrength;
                                        teethOpen = mo;
                                        teethFail = "teethWarm";
                                    } else {
                                        teethStatusOk = false;
                                        teethFail = "maskNoDraw";
                                    }
                                } else {
                                    // 妆容已写入 subDst，牙齿再换一个 FBO 叠加
                                    SutuiGlFbo teethDst = (subDst.texId == smoothFbo.texId)
                                            ? mpTempFbo : smoothFbo;
                                    // The makeup result in subDst is copied into the other scratch
                                    // FBO before teeth are drawn, and subDst then points there.
                                    if (teethDst != null && teethDst.bind()) {
                                        blit2D(subDst.texId, w, h, true);
                                        boolean teethOk = teethWhitenPass.draw(fc, subDst.texId, teethStrength, mo);
                                        subDst = teethDst;
                                        if (teethOk) {
                                            teethStatusOk = true;
                                            teethAmt = teethStrength;
                                            teethOpen = mo;
                                            teethFail = "teethWarm";
                                        } else {
                                            teethStatusOk = false;
                                            teethFail = "maskNoDraw";
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                Log.w(TAG, "sameFrame makeup/teeth", e);
                            }
                            // The later passes read the image with makeup and teeth.
                            srcTex = subDst.texId;
                        }
                    } else if ((lipAmt >= 0.2f || blushAmt >= 0.2f || teethStrength >= 0.2f || eyeAmt >= 0.2f)
                            && (makeupSameFrameLog++ % 90) == 1) {
                        if (teethStrength >= 0.01f) {
                            teethStatusOk = false;
                            teethFail = "sameFrameMiss";
                        }
                        Log.w(TAG, "sameFrame makeup miss cur=" + beautyRenderFrameId
                                + " pub=" + sameFrameFace.publishedFrameId()
                                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                    } else if (wantTeeth) {
                        teethStatusOk = false;
                        teethFail = "sameFrameMiss";
                    }
                }

                // 4) 锐化：输出不能与输入同一纹理
                if (wantSharp) {
                    // Sharpening writes into beautyFbo when it is the last pass, otherwise into
                    // the scratch FBO that is not the input.
                    SutuiGlFbo sDst = wantReshape
                            ? ((srcTex == smoothFbo.texId) ? mpTempFbo : smoothFbo)
                            : beautyFbo;
                    // If the chosen target holds the input, the other scratch FBO is used instead.
                    if (sDst.texId == srcTex) {
                        sDst = (srcTex == mpTempFbo.texId) ? smoothFbo : mpTempFbo;
                    }
                    if (!sDst.bind()) {
                        if (beautyFbo.bind()) blit2D(srcTex, w, h, true);
                        return;
                    }
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    bindMpQuad(mpSharpenProgram, mpSharpenUCover);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
                    if (mpSharpenUTex >= 0) GLES20.glUniform1i(mpSharpenUTex, 0);
                    if (mpSharpenUSharp >= 0) GLES20.glUniform1f(mpSharpenUSharp, glK);
                    if (mpSharpenUTexel >= 0) GLES20.glUniform2f(mpSharpenUTexel, 1f / Math.max(1, w), 1f / Math.max(1, h));
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    unbindMpQuad();
                    srcTex = sDst.texId;
                }

                // 5) 美型 SRC → beautyFbo
                if (wantReshape) {
                    // Reshape is the last pass and writes straight into beautyFbo.
                    if (!beautyFbo.bind()) return;
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    bindMpQuad(mpReshapeProgram, mpReshapeUCover);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
                    if (mpReshapeUTex >= 0) GLES20.glUniform1i(mpReshapeUTex, 0);
                    // The face's beauty fade weakens reshaping; without landmarks it stays 1.
                    float moveFade = 1f;
                    if (params.face != null) {
                        moveFade = Math.max(0f, Math.min(1f, params.face.beautyFade));
                    }
                    if (mpReshapeUHasFace >= 0) GLES20.glUniform1f(mpReshapeUHasFace, hasFace ? 1f : 0f);
                    if (mpReshapeUFade >= 0) GLES20.glUniform1f(mpReshapeUFade, moveFade);
                    if (mpReshapeUThin >= 0) {
                        GLES20.glUniform1f(mpReshapeUThin, thinAmt);
                        if (Math.abs(thinAmt) >= 0.01f && (meshThinLog++ % 30) == 1) {
                            Log.i(TAG, "uvThinVisible=" + thinAmt + " ui=" + (params != null ? params.thinFace : 0) + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                        }
                    }
                    if (mpReshapeUSmallFace >= 0) GLES20.glUniform1f(mpReshapeUSmallFace, smallAmt);
                    if (mpReshapeUBigEye >= 0) GLES20.glUniform1f(mpReshapeUBigEye, bigAmt);
                    // Nose narrowing is passed as 0 here.
                    if (mpReshapeUNose >= 0) GLES20.glUniform1f(mpReshapeUNose, 0f);

                    // 已稳定时用稳定锚点，否则用最近一次人脸关键点
                    final boolean stab = thinStabInited;
                    float meshSelfCx = stab ? thinStabCx : domCx;
                    float meshSelfCy = stab ? thinStabCy : domCy;
                    float meshSelfHw = stab ? thinStabHw : domHw;
                    float meshSelfHh = stab ? thinStabHh : domHh;
                    float meshLex = stab ? thinStabLex : domLex;
                    float meshLey = stab ? thinStabLey : domLey;
                    float meshRex = stab ? thinStabRex : domRex;
                    float meshRey = stab ? thinStabRey : domRey;
                    float meshMx = stab ? thinStabMx : domMx;
                    float meshMy = stab ? thinStabMy : domMy;
                    float meshNx = stab ? thinStabNx : domNx;
                    float meshNy = stab ? thinStabNy : domNy;
                    float meshClx = stab ? thinStabClx : domClx;
                    float meshCly = stab ? thinStabCly : domCly;
                    float meshCrx = stab ? thinStabCrx : domCrx;
                    float meshCry = stab ? thinStabCry : domCry;
                    float meshJlx = stab ? thinStabJlx : domJlx;
                    float meshJly = stab ? thinStabJly : domJly;
                    float meshJrx = stab ? thinStabJrx : domJrx;
                    float meshJry = stab ? thinStabJry : domJry;
                    float meshChinX = stab ? thinStabChinX : domChinX;
                    float meshChinY = stab ? thinStabChinY : domChinY;
                    float meshTlx = stab ? thinStabTlx : domTlx;
                    float meshTly = stab ? thinStabTly : domTly;
                    float meshTrx = stab ? thinStabTrx : domTrx;
                    float meshTry = stab ? thinStabTry : domTry;
                    // Face, eye, mouth, nose, cheek, jaw, chin and temple anchors come from the
                    // stabilised set; eye sizes and irises come from the current frame.
                    if (mpReshapeUFaceC >= 0) GLES20.glUniform2f(mpReshapeUFaceC, meshSelfCx, meshSelfCy);
                    if (mpReshapeUFaceHalf >= 0) GLES20.glUniform2f(mpReshapeUFaceHalf, meshSelfHw, meshSelfHh);
                    if (mpReshapeULeftEye >= 0) GLES20.glUniform2f(mpReshapeULeftEye, meshLex, meshLey);
                    if (mpReshapeURightEye >= 0) GLES20.glUniform2f(mpReshapeURightEye, meshRex, meshRey);
                    if (mpReshapeUMouth >= 0) GLES20.glUniform2f(mpReshapeUMouth, meshMx, meshMy);
                    if (mpReshapeUNosePos >= 0) GLES20.glUniform2f(mpReshapeUNosePos, meshNx, meshNy);
                    if (mpReshapeUCheekL >= 0) GLES20.glUniform2f(mpReshapeUCheekL, meshClx, meshCly);
                    if (mpReshapeUCheekR >= 0) GLES20.glUniform2f(mpReshapeUCheekR, meshCrx, meshCry);
                    if (mpReshapeUJawL >= 0)  GLES20.glUniform2f(mpReshapeUJawL, meshJlx, meshJly);
                    if (mpReshapeUJawR >= 0)  GLES20.glUniform2f(mpReshapeUJawR, meshJrx, meshJry);
                    if (mpReshapeUChin >= 0) GLES20.glUniform2f(mpReshapeUChin, meshChinX, meshChinY);
                    if (mpReshapeUTempleL >= 0) GLES20.glUniform2f(mpReshapeUTempleL, meshTlx, meshTly);
                    if (mpReshapeUTempleR >= 0) GLES20.glUniform2f(mpReshapeUTempleR, meshTrx, meshTry);
                    // Yaw is sent as an absolute value, and 0 without a face.
                    if (mpReshapeUYawAbs >= 0) {
                        SutuiFaceLandmarks rf = (params != null && params.face != null && params.face.hasFace) ? params.face : null;
                        float yawAbs = rf != null ? Math.abs(rf.headYaw) : 0f;
                        GLES20.glUniform1f(mpReshapeUYawAbs, yawAbs);
                    }
                    if (mpReshapeUEyeHalfL >= 0) GLES20.glUniform2f(mpReshapeUEyeHalfL, domEyeHalfLx, domEyeHalfLy);
                    if (mpReshapeUEyeHalfR >= 0) GLES20.glUniform2f(mpReshapeUEyeHalfR, domEyeHalfRx, domEyeHalfRy);
                    if (mpReshapeUIrisL >= 0) GLES20.glUniform2f(mpReshapeUIrisL, domIrisLx, domIrisLy);
                    if (mpReshapeUIrisR >= 0) GLES20.glUniform2f(mpReshapeUIrisR, domIrisRx, domIrisRy);
                    // The side rings give the reshape shader mesh points for both face outlines.
                    boolean sideOk = bindThinSideUniforms();
                    if (mpReshapeUSideOk >= 0) {
                        GLES20.glUniform1f(mpReshapeUSideOk, sideOk ? 1f : 0f);
                    }
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    unbindMpQuad();
                    srcTex = beautyFbo.texId;
                } else if (srcTex != beautyFbo.texId) {
                    if (beautyFbo.bind()) blit2D(srcTex, w, h, true);
                    srcTex = beautyFbo.texId;
                }

                return;
            }
        }
        // Reached when the chain was skipped: the source goes unchanged into beautyFbo.
        if (beautyFbo.bind()) blit2D(srcTex, w, h, true);
    }

    /**
     * Runs on the GL thread, so the current context is the preview one and the encoder context
     * shares its textures and programs. Earlier encoder objects are released first, so a second
     * start replaces them. On failure everything is released and recording is turned off.
     */
    private void setupEncoderEgl() {
        releaseEncoderEgl();
        if (encoderSurface == null) {
            return;
        }
        try {
            encoderEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // The encoder context shares resources with the current (preview) context.
            EGLContext sharedContext = EGL14.eglGetCurrentContext();
            // RGB 8-bit, GLES 2 and the recordable flag, which the existing constant note
            // explains; only the first matching config is asked for.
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
            EGL14.eglChooseConfig(encoderEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
            
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            // A GLES 2 context that shares objects with the preview context.
            encoderEglContext = EGL14.eglCreateContext(encoderEglDisplay, configs[0],
                    sharedContext, contextAttribs, 0);
            
            int[] surfaceAttribs = {EGL14.EGL_NONE};
            // The encoder's input Surface becomes the window surface that encoder frames are
            // swapped into.
            encoderEglSurface = EGL14.eglCreateWindowSurface(encoderEglDisplay, configs[0],
                    encoderSurface, surfaceAttribs, 0);
            Log.i(TAG, "encoder EGL ready");
        } catch (Throwable t) {
            Log.e(TAG, "setupEncoderEgl", t);
            releaseEncoderEgl();
            recording = false;
        }
    }

    /**
     * Sends the current beauty output to the encoder.
     */
    private void drawToEncoder() {
        blitBeautyToEncoder();
    }

    /**
     * Makes no surface and no context current, destroys the encoder surface and context, and
     * resets the handles; a second call with the handles already reset only repeats the reset.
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

    /**
     * Runs on the main looper. It sets the flag consumed by onDrawFrame, informs the offline and
     * file preview sessions and requests a render; failures in the sessions are ignored.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable.set(true);
        try {
            SutuiBeautyOfflineSession.get().notifyFrameAvailable();
        } catch (Throwable ignored) {
        }
        try {
            SutuiBeautyFilePreviewSession.get().notifyFrameAvailable();
        } catch (Throwable ignored) {
        }
        GLSurfaceView glView = this.glView;
        if (glView != null) {
            glView.requestRender();
        }
    }

    /**
     * Stops encoding first, then frees FBOs, programs and helper passes; GL errors are swallowed.
     * The camera Surface and SurfaceTexture are released last and set to null, which makes
     * onDrawFrame return at once.
     */
    public void release() {
        stopEncode();
        SutuiSharedGlContext.clear();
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
        // Continuous at 0.5 (both sides give 0.54). Examples: 0.4 gives 0.432, 0.75 gives 0.54 +
        // 0.25*2.15 = 1.0775, and 1.0 would give 1.615 but is capped at 1.35.
        float c = Math.max(0f, Math.min(1f, mid01));
        if (c <= 0.5f) {
            return c * 1.08f;
        }
        return Math.min(1.35f, 0.54f + (c - 0.5f) * 2f * 2.15f * 0.5f);
    }

    /**
     * With allOff the value is returned as it is; otherwise it is raised to at least floor.
     */
    private static float productFloor(boolean allOff, float value, float floor) {
        return allOff ? value : Math.max(value, floor);
    }

    /** No-op. */
    public void setNnPpReady(boolean ppReady) {
    }
}
