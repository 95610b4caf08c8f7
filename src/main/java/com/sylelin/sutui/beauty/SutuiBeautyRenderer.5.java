package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import java.nio.FloatBuffer;

/**
 * Renders camera OES frames in a preprocess pass and a tone pass. A uniform handle below 0 means
 * absent, so every upload is guarded.
 */
public class SutuiBeautyRenderer implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    private final SutuiBeautyParams params;

    private int oesTexId;

    private int preProgram;

    private int preAPos, preATex, preSTex, preSPrev, preUSTMatrix, preUCoverScale;

    private int preUShadow, preUSharp, preUNoise, preUTnrBlend, preUPrevValid, preUCr, preUChroma;

    private int preULocalContrast, preUSmartLight, preUGamma, preUToneGlobal, preUToneFace;

    private int preUHasFace, preUFaceC, preUFaceHalf, preULeftEye, preURightEye, preUNosePos, preUTexel;

    private int toneProgram;

    private int toneAPos, toneATex, toneUTex, toneUCover;

    private int toneUFilterId, toneUFilterStrength, toneUContrast, toneUSaturation;

    private int toneUSkinToneId, toneUSkinToneAmt, toneUHiCompress, toneUTexel;

    private int toneUHasFace, toneUFaceC, toneUFaceHalf;

    private final SutuiRuntimeAdapt runtimeAdapt = new SutuiRuntimeAdapt();

    private volatile boolean allowHalfBeauty = false;

    private float preShadowBoost = 0.15f;

    private float preSharpen = 0.1f;

    private float preCrSuppress = 0.085f;

    private float preGammaLift = 0.14f;

    private float preToneGlobal = 0.52f;

    private FloatBuffer vertexBuf;

    private FloatBuffer texBuf;

    private final float[] stMatrix = new float[16];

    private SutuiGlFbo beautyFbo;

    private SutuiGlFbo prevFbo;

    private float motionPrevCx, motionPrevCy;

    private boolean motionTrackInit=false, motionHot=false;

    private int preprocessWarmFrames = 0;

    private volatile long texFrameCount = 0L;

    private final float[] coverScaleTmp = new float[2];

    /**
     * Updates motion state from the latest landmarks; it is meant to run once per frame.
     */
    private void refreshMotionKill(SutuiFaceLandmarks face) {
        motionKillBeauty = false;
        motionHot = false;
        // With no face there is no reference point. Tracking restarts and the frame counts as hot,
        // so the next face is not measured against a stale centre.
        if (face == null || !face.hasFace) { motionTrackInit = false; motionHot = true; return; }

        float move = 0f;
        if (motionTrackInit) {
            move = (float) Math.hypot(face.faceCx - motionPrevCx, face.faceCy - motionPrevCy);
        }
        motionPrevCx = face.faceCx;
        motionPrevCy = face.faceCy;
        motionTrackInit = true;

        // Age is counted from when the landmarks were analysed. A non-positive timestamp counts as
        // 0 ms.
        long ageMs = face.analyzeAtNs > 0L
                ? (System.nanoTime() - face.analyzeAtNs) / 1_000_000L : 0L;
        // A frame is hot when the face centre moved at least 0.035 since the last face, or at
        // least 0.018 once the analysis is 120 ms old, or whenever the analysis is 400 ms old or
        // more. The first face after a loss has move 0, so only its age can make it hot.
        motionHot = move >= 0.035f
                || (ageMs >= 120L && move >= 0.018f)
                || ageMs >= 400L;

        motionKillBeauty=false;
    }

    private boolean motionKillBeauty=false;

    /**
     * Draws the OES camera frame through the preprocess program into the current framebuffer at
     * w×h. Works with null params by falling back to the pre* defaults.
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

            // The clamp to [0, 1.85] runs before the clarity floor and the half-beauty boost, so
            // the final value can exceed 1.85: clear 1.5 gives 2.205.
            sharp = Math.max(0f, Math.min(1.85f, sharp));
            if (params.clearF() > 0.01f) {
                // Clarity sets a floor. Clear 0.8 forces sharpen to at least 1.176.
                sharp = Math.max(sharp, params.clearF() * 1.47f);
            }

            chroma = params.chromaSmoothF() * 1.55f;

            locContrast = params.contrastF() * 2.35f;
            if (params.clearF() > 0.01f) {
                locContrast = Math.max(locContrast, params.clearF() * 1.33f);
            }

            smartLight = params.smartLightF() * 1.55f;

        } else {
            // Without params, sharpen is 0.1 × 1.35 × scene × 1.45, about 0.196 at scene 1,
            // clamped like the params path.
            sharp = Math.max(0f, Math.min(1.85f, preSharpen * 1.35f * runtimeAdapt.sharpSceneMul() * 1.45f));
        }

        boolean allOff = params != null && params.isAllOff();
        noise = productFloor(allOff, noise, 0f);
        chroma = productFloor(allOff, chroma, 0f);
        smartLight = productFloor(allOff, smartLight, 0f);


        // These boosts run after the all-off handling, so they scale whatever survived it. For
        // example, sharp 1.0 becomes 1.35.
        if (allowHalfBeauty) {
            sharp *= 1.35f;
            locContrast *= 1.22f;
            chroma *= 1.12f;
        }

        // The viewport is at least 1×1, so a zero-sized surface still gives a valid viewport and
        // texel size.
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
            // Noise is scaled by the runtime strength, then capped at 0.92.
            float n = Math.min(0.92f, noise * runtimeAdapt.strengthMul());
            GLES20.glUniform1f(preUNoise, n);
        }
        if (preUTnrBlend >= 0) GLES20.glUniform1f(preUTnrBlend, 0f);
        if (preUPrevValid >= 0) GLES20.glUniform1f(preUPrevValid, 0f);
        // Red suppression and chroma smoothing are exclusive. Any chroma above 0.01 sends 0;
        // otherwise 0.085 × 0.35 ≈ 0.030 is sent.
        if (preUCr >= 0) GLES20.glUniform1f(preUCr, chroma > 0.01f ? 0f : preCrSuppress * 0.35f);
        if (preUChroma >= 0) GLES20.glUniform1f(preUChroma, chroma);
        if (preULocalContrast >= 0) GLES20.glUniform1f(preULocalContrast, locContrast);
        if (preUSmartLight >= 0) GLES20.glUniform1f(preUSmartLight, smartLight);
        if (preUGamma >= 0) GLES20.glUniform1f(preUGamma, Math.min(0.55f, preGammaLift));
        // Without params, the 0.52 default is sent as is; with params, the setting is scaled by
        // 3.6.
        if (preUToneGlobal >= 0) GLES20.glUniform1f(preUToneGlobal, params != null ? params.toneGlobalF() * 3.6f : preToneGlobal);
        SutuiFaceLandmarks lm = params != null ? params.face : null;
        if (preUToneFace >= 0) {
            // Face tone is applied only when the landmarks pass the skin gate and are not
            // collapsed; otherwise 0 is sent.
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

        // Geometry is logged for the first frames (count up to 8), then once every 90 frames.
        if ((texFrameCount <= 8L || texFrameCount % 90L == 1L)) {
            logReentryGeometry(w, h, coverSx, coverSy, lm, params != null ? params.smoothF() : -1f);
        }
        if (lm != null && lm.hasFace) SutuiBeautyUv.calibrateFromFace(lm);
        // Re-read from the helper so the face uniforms below use the scale it holds after
        // calibration, not the raw cover scale.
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
                // With no face, fixed normalised positions are used, and the half size 0.22 × 0.28
                // matches the tone pass.
                GLES20.glUniform2f(preUFaceC, 0.5f, 0.52f);
            }
        }
        if (preUFaceHalf >= 0) {
            if (hasFace) {
                // Half extents are sizes, not positions, so they are divided by the cover scale
                // instead of being mapped.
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
        // One texel in UV units. At 1080×1920 this is about 0.000926 × 0.000521.
        if (preUTexel >= 0) GLES20.glUniform2f(preUTexel, 1f / Math.max(1, w), 1f / Math.max(1, h));

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Unit 1 carries the previous frame when its FBO texture exists; otherwise it is unbound.
        // Unit 0 is reselected last so later binds land on the OES unit.
        if (prevFbo != null && prevFbo.texId > 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevFbo.texId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (preSPrev >= 0) GLES20.glUniform1i(preSPrev, 1);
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
            Log.i("SutuiBeautyGL", "preprocess v168 tnr=" + 0.0f + " chroma=" + chroma + " sharp=" + sharp
                    + " locC=" + locContrast + " smart=" + smartLight + " toneG=" + (params != null ? params.toneGlobal : -1)
                    + " face=" + hasFace + " mask=false 20260817-sutui-beauty-p12-v1097-thinBoost");
        }
    }

    private void drawTone(int w, int h) {
        drawTone(w, h, beautyFbo != null ? beautyFbo.texId : 0);
    }

    private void drawTone(int w, int h, int srcTex) {
        // Nothing is drawn without a tone program or a source texture. Unlike the preprocess pass,
        // this pass requires params to be non-null.
        if (toneProgram == 0 || srcTex <= 0) return;
        boolean allOff = params.isAllOff();

        float beautyStrength = runtimeAdapt.strengthMul();

        // While effects are on, strength never drops below 0.88. For example, contrast 0.5 gives
        // at least 0.5 × 0.88 × 0.85 = 0.374.
        if (allOff) beautyStrength = 0f; else beautyStrength = Math.max(0.88f, beautyStrength);

        GLES20.glViewport(0, 0, Math.max(1, w), Math.max(1, h));
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(toneProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
        if (toneUTex >= 0) GLES20.glUniform1i(toneUTex, 0);
        if (toneUCover >= 0) GLES20.glUniform2f(toneUCover, 1f, 1f);
        float fid = allOff ? 0f : SutuiBeautyShaders.filterIdOf(params.filterKey);
        float fs = allOff ? 0f : params.filterStrengthF();
        if (toneUFilterId >= 0) GLES20.glUniform1f(toneUFilterId, fid);
        if (toneUFilterStrength >= 0) GLES20.glUniform1f(toneUFilterStrength, fs);
        if (toneUContrast >= 0) GLES20.glUniform1f(toneUContrast, allOff ? 0f : params.contrastF() * beautyStrength * 0.85f);
        if (toneUSaturation >= 0) GLES20.glUniform1f(toneUSaturation, allOff ? 0f : params.saturationF() * beautyStrength * 1.35f);
        if (toneUSkinToneId >= 0) {
            float sk = allOff ? 0f : SutuiBeautyShaders.skinToneIdOf(params.skinToneKey);
            // A de-yellow value above 0.02 replaces the chosen skin tone with cool white and
            // raises the amount to at least that value.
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
                amt = Math.max(amt, deYellowForSkin);
            }
            GLES20.glUniform1f(toneUSkinToneAmt, amt);
        }
        if (toneUHiCompress >= 0) GLES20.glUniform1f(toneUHiCompress, allOff ? 0f : 0.28f);
        SutuiFaceLandmarks lm = params.face;
        boolean hasFace = lm != null && lm.hasFace;
        if (toneUHasFace >= 0) GLES20.glUniform1f(toneUHasFace, hasFace ? 1f : 0f);
        if (toneUFaceC >= 0) {
            if (hasFace) {
                GLES20.glUniform2f(toneUFaceC,
                        SutuiBeautyUv.mapX(lm.faceCx, 1f),
                        SutuiBeautyUv.mapY(lm.faceCy, 1f));
            } else {
                GLES20.glUniform2f(toneUFaceC, 0.5f, 0.5f);
            }
        }
        if (toneUFaceHalf >= 0) {
            if (hasFace) {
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

}
