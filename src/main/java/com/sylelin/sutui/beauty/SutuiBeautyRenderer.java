package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "SutuiBeautyGL";

    public interface SurfaceReadyCallback {
        void onCameraSurfaceReady(Surface surface, int width, int height);
    }

    private final SutuiBeautyParams params;
    private GLSurfaceView glView;
    private SurfaceTexture surfaceTexture;
    private Surface cameraSurface;
    private Surface encoderSurface;
    private SurfaceReadyCallback surfaceReadyCallback;
    private final SutuiRuntimeAdapt runtimeAdapt = new SutuiRuntimeAdapt();

    private final AtomicBoolean frameAvailable = new AtomicBoolean(false);
    private volatile boolean recording;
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
    private int lastScreenTex;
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
     * There are eight uniform locations per side, one for each array slot.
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
     * This is the default encode size until setEncodeSize supplies a positive width and height.
     */
    private int encodeW = 720;
    private int encodeH = 1280;
    private final float[] coverScaleTmp = new float[2];
    private SutuiGlFbo smoothFbo;
    private SutuiGlFbo prevFbo;
    private SutuiGlFbo beautyFbo;
    private SutuiGlFbo beautyHalfFbo;
    private SutuiGlFbo mpTempFbo;
    private volatile long lastTexNs;
    private volatile boolean captureLandscape = false;
    private volatile boolean encodeBeautyPixels = true;
    private EGLDisplay encoderEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext encoderEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface encoderEglSurface = EGL14.EGL_NO_SURFACE;
    private volatile long encodePtsNsOverride = -1L;
    private final Object encodeFrameLock = new Object();
    private boolean encodeFrameDone;
    private final SutuiMakeupMeshMaterial makeupMeshMaterial = new SutuiMakeupMeshMaterial();
    private final SutuiTeethWhitenPass teethWhitenPass = new SutuiTeethWhitenPass();
    private final SutuiFaceMeshThinPass meshThinPass = new SutuiFaceMeshThinPass();
    private final SutuiSameFrameLandmarker sameFrameFace = new SutuiSameFrameLandmarker();
    private final SutuiSameFrameHandLandmarker sameFrameHand = new SutuiSameFrameHandLandmarker();
    private SutuiGlFbo makeupAnalyzeFbo;
    private byte[] makeupRgbaCopy;
    private ByteBuffer makeupReadBuf;
    private int makeupSameFrameLog;
    private int meshThinLog;
    private int lastBlitW;
    private int lastBlitH;
    private long lastCoverRequestMs;
    /**
     * These fields are volatile because the getters may be called off the GL thread, and volatile
     * makes them see the latest write.
     */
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
    private int mcLeaveLogN;
    private int dbgFrame;
    private int drawFailLog;
    private int drawTick;
    private int activeComposerNode;
    private long beautyRenderFrameId;
    private int beautyOverBudgetN;
    private int beautySampleN;
    private float beautyMsEma;
    private volatile int lastMcHairPx;
    private volatile int lastMcFacePx;
    private volatile int lastMcBodyPx;
    private volatile boolean lastMcOk;
    private float skinGateFade;
    private int collapseHoldLeft;
    private volatile boolean allowHalfBeauty = false;

    // preprocess pass 默认参数（暗部提亮 / 锐化 / 降噪 / TNR / 红色抑制 / gamma / 全局色调）
    private float preShadowBoost = 0.15f;
    private float preSharpen = 0.10f;
    private float preNoiseReduce = 0.16f;
    private float preTnrBlend = 0.22f;
    private float preCrSuppress = 0.085f;
    private float preGammaLift = 0.14f;
    private float preToneGlobal = 0.52f;
    private boolean prevValid;
    private int preprocessWarmFrames;
    private FloatBuffer vertexBuf;
    private FloatBuffer texBuf;

    private float lastWhitenCx = 0.5f;
    private float lastWhitenCy = 0.5f;
    private boolean hasLastWhitenCenter;
    private boolean domHasFace;
    private float thinAmtEma;
    private float smallAmtEma;
    private float thinYawMulEma = 1.0f;
    private float thinFadeEma = 1.0f;
    private float lastBeautyMs;
    private float lastMaskHoldBlend = 0.708f;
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
    private float smMouthOpen;
    private boolean smMouthOpenInit;

    // 瘦脸用的稳定后人脸关键点
    private boolean thinStabInited;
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
    private int coldBootLeft = 48;
    private boolean coldBootSeenFace;
    private volatile float lastStrengthMul = 1f;

    private volatile boolean allowTnr = true;
    private volatile boolean allowPreprocess = true;
    private volatile boolean allowToneFbo = true;
    private volatile boolean cameraFront = true;
    private int oesTexId;
    private boolean lastUvAcceptOk;

    public SutuiBeautyRenderer(SutuiBeautyParams params) {
        this.params = params;
        // The buffer holds 8 floats of 4 bytes each, four corners as x,y pairs. It is a direct
        // buffer in native byte order so GL can read it as vertex attribute data.
        ByteBuffer vb = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder());
        vertexBuf = vb.asFloatBuffer();
        // The quad spans clip space from -1 to 1 in the order bottom-left, bottom-right, top-left,
        // top-right.
        vertexBuf.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        vertexBuf.position(0);
        ByteBuffer tb = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder());
        texBuf = tb.asFloatBuffer();
        // Texture coordinates follow the same corner order as vertexBuf, so each corner samples
        // the matching texture corner. Changing one order without the other flips or tears the
        // image.
        texBuf.put(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
        texBuf.position(0);
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(identitySt, 0);
    }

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

    public boolean isBeautyProgramOk() {
        // In GL, 0 is not a valid program id, so 0 here means that pass has no program. The
        // reshape and tone programs are not checked.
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
        // This always returns "off".
        return "off";
    }

    public String getTeethSegStatus() {
        // "teethWarm" is reported only when teeth whitening is on, the status is ok and the fail
        // text is exactly "teethWarm".
        if (params != null && params.whitenTeeth > 0 && teethStatusOk && "teethWarm".equals(teethFail)) {
            return "teethWarm";
        }
        // With whitening off, this is always "teethIdle". With whitening on, a non-empty fail text
        // becomes "idle:<text>".
        String status = "teethIdle";
        if (params != null && params.whitenTeeth > 0) {
            String fail = teethFail;
            if (fail != null && fail.length() > 0) {
                status = "idle:" + fail;
            }
        }
        return status;
    }

    public float getTeethSegMean() {
        return teethStatusOk ? teethAmt : 0f;
    }

    public float getTeethSegMax() {
        return teethStatusOk ? teethOpen : 0f;
    }

    public boolean getTeethSegMaskOk() {
        return teethStatusOk;
    }

    public long getTeethSegInferMs() {
        // 0 means ok and -1 means not ok; no real inference time is reported.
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
        float deYellow = params != null ? params.deYellowF() : 0f;
        // Amounts below 0.01 count as off and add no floor.
        if (primaryAmt >= 0.01f) {
            // For any primary amount of at least 0.01, this floor is already above 0.2. It reaches
            // the 0.22 cap from about 0.09 upward.
            deYellow = Math.max(deYellow, Math.min(0.22f, primaryAmt * 0.22f + 0.2f));
        }
        if (secondaryAmt >= 0.01f) {
            deYellow = Math.max(deYellow, Math.min(0.16f, secondaryAmt * 0.16f));
        }
        return Math.max(0f, Math.min(1f, deYellow));
    }

    private volatile int facingWarmLeft;

    /** 摄像头朝向切换后重置预处理与人脸状态，并至少预热 8 帧。 */
    public void onFacingChanged() {
        // Math.max keeps a longer warm-up that is already pending instead of shortening it.
        facingWarmLeft = Math.max(facingWarmLeft, 8);
        prevValid = false;
        preprocessWarmFrames = 0;
        // The fade is only raised here, never lowered.
        skinGateFade = Math.max(skinGateFade, 0.78f);
        domHasFace = false;
    }

    private volatile float teethAmt;
    private volatile float teethOpen;
    private volatile boolean teethStatusOk;
    private volatile String teethFail = "";

    /** 新会话重置美颜与人脸几何状态。 */
    public void resetSessionBeautyState() {
        // The fade is only raised, to at least 0.72.
        skinGateFade = Math.max(0.72f, skinGateFade);
        domHasFace = false;
        // The face geometry goes back to a centred default box. With no face seen, the dom values
        // then describe that box.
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
        // The fields above are reset before the try block, so they always take effect even if
        // clearing params.face throws.
        reshapeWarmLeft = Math.max(1, 12);
        facingWarmLeft = Math.max(facingWarmLeft, 8);
        // Any exception from the shared params is swallowed, so a session reset never fails part
        // way.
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

    public long getOesAgeMs() {
        long t = lastTexNs;
        // -1 means no camera frame timestamp has been stored yet.
        if (t <= 0L) return -1L;
        // The result is clamped at 0 so it is never negative. For example, a frame 33,000,000 ns
        // ago gives 33.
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
    /**
     * The default size is landscape, matching a sensor buffer, until a camera size is set.
     */
    private int cameraW = 1920;
    private int cameraH = 1080;
    private boolean cameraSizeLockedFromSurface = false;
    private final float[] stMatrix = new float[16];
    private final float[] identitySt = new float[16];

    public void setSurfaceReadyCallback(SurfaceReadyCallback cb) {
        this.surfaceReadyCallback = cb;
    }

    public void setCameraSize(int w, int h) {
        // Sizes set here never take the lock and are subject to the transpose check.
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
        // Zero or negative sizes are ignored, so the previous size and lock stay as they are.
        if (w <= 0 || h <= 0) return;
        if (cameraSizeLockedFromSurface && !fromSurfaceRequest) {
            boolean transpose = w == cameraH && h == cameraW;
            // Equal area with the same short and long side but a different width means the width
            // and height are swapped. This catches the same case as transpose.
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
        // Only a surface request sets the lock, and only clearCameraSizeLock releases it. The lock
        // is set even when the size below turns out to be unchanged.
        if (fromSurfaceRequest) {
            cameraSizeLockedFromSurface = true;
            // A portrait buffer outside landscape capture is only logged; the size is still
            // applied.
            if (h > w && !captureLandscape) {
                Log.w(TAG, "surfaceRequest portrait buffer " + w + "x" + h
                        + " (prefer landscape sensor buffer) 20260817-sutui-beauty-p12-v1097-thinBoost");
            }
        }
        // Repeating the current size returns here, so no buffer-size event is queued on the GL
        // thread.
        if (cameraW == w && cameraH == h) return;
        Log.i(TAG, "camSize " + cameraW + "x" + cameraH + " -> " + w + "x" + h
                + " fromSurf=" + fromSurfaceRequest + " 20260817-sutui-beauty-p12-v1097-thinBoost");
        cameraW = w;
        cameraH = h;
        // The SurfaceTexture is resized on the GL thread through queueEvent. The lambda reads
        // cameraW and cameraH when it runs, so several quick changes all apply the latest size.
        if (surfaceTexture != null && glView != null) {
            glView.queueEvent(() -> {
                try {
                    // The texture is checked again inside the event because it can be released
                    // between queueing and running.
                    if (surfaceTexture != null) {
                        surfaceTexture.setDefaultBufferSize(cameraW, cameraH);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "setDefaultBufferSize", t);
                }
            });
        }
    }

    public void setEncodeSize(int w, int h) {
        // A zero or negative dimension leaves both values unchanged, so the width and height are
        // never updated separately.
        if (w > 0 && h > 0) {
            encodeW = w;
            encodeH = h;
        }
    }

    public void setCaptureLandscape(boolean landscape) {
        captureLandscape = landscape;
    }
}
