package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that feeds camera frames through a SurfaceTexture bound to an external OES texture,
 * then draws them with a preprocess pass, an optional tone pass and a present pass. All GL state
 * here belongs to the GL thread. The frame-available listener runs on the main looper instead.
 */
public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Called on the GL thread from onSurfaceCreated with the camera Surface and the buffer size
     * after any orientation swap.
     */
    public interface SurfaceReadyCallback { void onCameraSurfaceReady(Surface surface, int w, int h); }

    private int drawTick;

    /**
     * Swapped in onSurfaceCreated when height exceeds width. The values passed to the callback are
     * the swapped ones.
     */
    private int cameraW = 1920, cameraH = 1080;
    /**
     * Reset on every surface creation together with the new SurfaceTexture.
     */
    private boolean cameraSizeLockedFromSurface = false;

    private SurfaceTexture surfaceTexture;
    private Surface cameraSurface;
    private int oesTexId;

    private int presentProgram;
    private int presentAPos, presentATex, presentUTex, presentUCover;

    private int preProgram;
    private int preAPos, preATex, preUSTMatrix, preUCoverScale;
    private int preUShadow, preUSharp, preUNoise, preUTnrBlend, preUPrevValid;
    private int preUCr, preUGamma, preUToneGlobal, preUToneFace, preUChroma, preULocalContrast, preUSmartLight;
    private int preUHasFace, preUFaceC, preUFaceHalf, preULeftEye, preURightEye, preUNosePos, preUTexel;
    private int preSTex, preSPrev;

    private int toneProgram;
    private int toneAPos, toneATex, toneUTex;
    private int toneUFilterId, toneUFilterStrength, toneUContrast, toneUSaturation, toneUSkinToneId, toneUSkinToneAmt, toneUHiCompress;
    private int toneUHasFace, toneUFaceC, toneUFaceHalf, toneUTexel, toneUCover;

    // Cleared when the tone program fails to build, so the tone pass is skipped
    private volatile boolean allowToneFbo = true;
    /**
     * False until a previous frame exists for temporal blending in the current context. It is
     * cleared in onSurfaceCreated.
     */
    private boolean prevValid;
    private int preprocessWarmFrames;
    private float skinGateFade;

    /**
     * Reset to this starting count on every surface creation, together with coldBootSeenFace.
     */
    private int coldBootLeft = 48;
    private boolean coldBootSeenFace = false;

    private SurfaceReadyCallback surfaceReadyCallback;

    /**
     * Volatile because the renderer and the frame listener run on different threads. Both fields
     * are reset on surface creation.
     */
    private volatile long texFrameCount = 0;
    private volatile long lastTexNs = 0;

    /**
     * Read in onSurfaceCreated, so a change affects the buffer size chosen at the next surface
     * creation.
     */
    private volatile boolean captureLandscape = false;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        coldBootLeft = 48;
        coldBootSeenFace = false;
        // Start with a baseline skin-smoothing strength
        skinGateFade = Math.max(skinGateFade, 0.7f);
        oesTexId = SutuiGlUtil.createOesTexture();
        surfaceTexture = new SurfaceTexture(oesTexId);
        // A new SurfaceTexture allows the size to be locked again
        cameraSizeLockedFromSurface = false;
        // With the main looper, onFrameAvailable runs on the main thread. It must not make GL
        // calls, because updateTexImage has to run on the GL thread that owns oesTexId.
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(Looper.getMainLooper()));
        cameraSurface = new Surface(surfaceTexture);
        // Keep the buffer in landscape orientation unless capturing landscape
        if (cameraH > cameraW && !captureLandscape) {
            int t = cameraW;
            cameraW = cameraH;
            cameraH = t;
        }
        // The camera writes into the Surface at this size. It must be set before the Surface is
        // handed to the callback below.
        surfaceTexture.setDefaultBufferSize(cameraW, cameraH);

        // uSTMatrix maps the quad's coordinates into the camera buffer, and the result is then
        // scaled about the centre by uCoverScale. For example, a scale of (0.5,1) maps x from 0..1
        // to 0.25..0.75, which shows only the middle half. The 0.01 floor stops a zero or negative
        // scale from collapsing or mirroring the image. Scales above 1 sample outside 0..1.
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

        preProgram = SutuiGlUtil.createProgram(vs, SutuiBeautyShaders.FRAGMENT_PREPROCESS_OES);
        if (preProgram == 0) {
            Log.e("SutuiBeautyGL", "FRAGMENT_PREPROCESS_OES compile/link FAILED → fallback OES copy");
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
            // The fallback reuses the same vertex shader, so the position, texture and cover-scale
            // lookups below still apply. Smoothing and face uniforms it lacks resolve to -1, and
            // glUniform calls ignore that location. Out-of-frame samples are blurred more the
            // further they lie outside. At uv.x = 1.03, oob is 0.03, the blend to blur is about
            // 0.57 and the radius is about 9.6 texels.
            preProgram = SutuiGlUtil.createProgram(vs, fsMinimal);
        }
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
            // Previous-frame sampler for the temporal blend controlled by uTnrBlend and
            // uPrevValid.
            preSPrev = GLES20.glGetUniformLocation(preProgram, "sPrevTexture");
        } else {
            Log.e("SutuiBeautyGL", "CRITICAL: no preprocess/OES-copy program — preview will be black");
        }
        // Warm-up count restarts with each new context.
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

        // Tone pass, applied in this order: face-masked contrast, global saturation with less gain
        // on skin, filter, highlight compression, then skin tone. Colour maths uses BT.601 YCbCr
        // with Cb and Cr offset to 0.5. Ids arrive as floats and are compared against x.5
        // thresholds, so near-integer values still land in the right branch. Skin tone ids of 16
        // and up share the last branch, as do filter ids of 15 and up. The face mask is an ellipse
        // around uFaceC. For example, with centre (0.5,0.5) and half size (0.2,0.25), hx is 0.204
        // and hy is 0.245. The point (0.6,0.5) then gets d = 0.49 and a mask of about 0.83.
        // neckKeep fades the mask out below the face.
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
                "  /* v764：BeautyUV y↑，颈下/领口快速衰减，防冷白粉边溢到白衣 */\n" +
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
                "    /* v764：冷白禁 Cr=0.545 地板（颈/领口粉红缘主因）；只降温不回灌粉 */\n" +
                "    dY = 0.034;\n" +
                "    dCr = -0.052;\n" +
                "    dCb = 0.018;\n" +
                "    satMul = 0.88;\n" +
                "    dCr -= max(0.0, (cr + dCr) - 0.50) * 0.40;\n" +
                "  } else if (id < 3.5) {\n" +
                "    /* v978 气色肤色：柔粉低饱和，禁砖红 */\n" +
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
                "  /* v568：饱和=全局色彩浓度；皮区降增益防橙脸（肤色走 uSkinTone） */\n" +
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
                "  /* v568：肤色校正进 Tone（multipass 不再走 mega） */\n" +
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
        // When this fails, allowToneFbo is cleared and the tone locations below are never looked
        // up.
        toneProgram = SutuiGlUtil.createProgram(vs2D, fsTone);
        if (toneProgram == 0) {
            Log.w("SutuiBeautyGL", "FRAGMENT_TONE_2D failed → tone pass disabled");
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
        // Shares vs2D with the tone pass, so cover scaling happens here too. Out-of-frame samples
        // get the same edge blur, but with a fixed radius of 0.004 to 0.016 in texture units.
        presentProgram = SutuiGlUtil.createProgram(vs2D, fsPresent);
        presentAPos = GLES20.glGetAttribLocation(presentProgram, "aPosition");
        presentATex = GLES20.glGetAttribLocation(presentProgram, "aTexCoord");
        presentUTex = GLES20.glGetUniformLocation(presentProgram, "sTexture");
        presentUCover = GLES20.glGetUniformLocation(presentProgram, "uCoverScale");

        initMultipassPrograms();
        // The new context holds no previous frame yet.
        prevValid = false;

        texFrameCount = 0;
        lastTexNs = 0;
        drawTick = 0;

        // Read once into a local so the null check and the call see the same object.
        SurfaceReadyCallback callback = surfaceReadyCallback;
        if (callback != null) {
            callback.onCameraSurfaceReady(cameraSurface, cameraW, cameraH);
        }
        // Any Throwable is dropped, so surface creation still finishes if registration fails.
        try { SutuiSharedGlContext.registerBeautyContext(EGL14.eglGetCurrentContext()); } catch (Throwable ignored) {}
        Log.i("SutuiBeautyGL", "GL surface created oes=" + oesTexId
                + " mpOk=" + isBeautyProgramOk()
                + " preProg=" + preProgram
                + " toneProg=" + toneProgram
                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
    }

}
