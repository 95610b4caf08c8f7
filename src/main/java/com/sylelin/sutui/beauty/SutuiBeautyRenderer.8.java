package com.sylelin.sutui.beauty;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Renderer that takes camera frames through a SurfaceTexture and runs the multipass beauty chain
 * into beautyFbo.
 */
public class SutuiBeautyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private com.sylelin.sutui.beauty.SutuiGlFbo mpTempFbo;
    private com.sylelin.sutui.beauty.SutuiGlFbo smoothFbo;
    private com.sylelin.sutui.beauty.SutuiGlFbo beautyFbo; // 多Pass最终输出（编码与预览都从这里读）
    private long beautyRenderFrameId;
    private int mpBlendProgram, mpWhitenProgram, mpSharpenProgram;
    private int mpBlendUCover, mpBlendUTexture, mpBlendUGrain, mpBlendUEven, mpBlendUSmoothFull, mpBlendUFaceFill, mpBlendUWaterGlow, mpBlendUUnderEye, mpBlendUTexel, mpBlendUFaceC, mpBlendULeftEye, mpBlendURightEye, mpBlendUFaceHalf;
    private int mpBlendUSrc, mpBlendUSmooth, mpBlendUSmoothAmt, mpBlendUBlemish, mpBlendUClear, mpBlendUApplyCap, mpBlendUHasFace;
    private int mpBlendUMouth, mpBlendUBrowL, mpBlendUBrowR, mpBlendUBrowHalfL, mpBlendUBrowHalfR;
    private int mpBlendUEyeHalfL, mpBlendUEyeHalfR, mpBlendUEyeDnL, mpBlendUEyeDnR, mpBlendUEyeUpL, mpBlendUEyeUpR;
    private int mpWhitenUCover, mpWhitenUTex, mpWhitenUWhite, mpWhitenUDeYellow, mpWhitenUSkinClean, mpWhitenUPinkGlow, mpWhitenUSkinElegant, mpWhitenUFaceColor, mpWhitenUHasFace;
    private int mpSharpenUCover, mpSharpenUTexel, mpSharpenUTex, mpSharpenUSharp;

    // 美型 shader 的 uniform 位置
    private int  mpReshapeProgram, mpReshapeUCover, mpReshapeUTex, mpReshapeUHasFace, mpReshapeUFade, mpReshapeUThin, mpReshapeUYawAbs, mpReshapeUFaceC, mpReshapeUFaceHalf, mpReshapeULeftEye, mpReshapeURightEye, mpReshapeUMouth;
    private int  mpReshapeUNose;
    private int  mpReshapeUChin;
    private int  mpReshapeUSmallFace, mpReshapeUBigEye;
    private int mpReshapeUNosePos, mpReshapeUCheekL, mpReshapeUCheekR, mpReshapeUJawL, mpReshapeUJawR;
    private int mpReshapeUTempleL, mpReshapeUTempleR, mpReshapeUEyeHalfL, mpReshapeUEyeHalfR, mpReshapeUIrisL, mpReshapeUIrisR, mpReshapeUSideOk;

    // 最近一次有效人脸的关键点
    private float domLex, domLey, domRex, domRey;
    private float domMx, domMy, domNx, domNy;
    private float domBrowLx, domBrowLy, domBrowRx, domBrowRy;
    private float domChinX, domChinY;
    private float domClx, domCly, domCrx, domCry;
    private float domJlx, domJly, domJrx, domJry;
    private float domTlx, domTly, domTrx, domTry;
    private float domEyeDnLx, domEyeDnLy, domEyeDnRx, domEyeDnRy;
    private float domEyeHalfLx, domEyeHalfLy, domEyeHalfRx, domEyeHalfRy;
    private float domEyeUpLx, domEyeUpLy, domEyeUpRx, domEyeUpRy;
    private float domIrisLx, domIrisLy, domIrisRx, domIrisRy;
    private boolean domHasFace;

    /**
     * Volatile so threads other than the GL thread read the latest value.
     */
    private volatile int lastMcBodyPx;
    private volatile int lastMcFacePx;
    private volatile int lastMcHairPx;
    private volatile boolean lastMcOk;
    private int makeupSameFrameLog;
    private int mcLeaveLogN;
    private int meshThinLog;
    /**
     * Number of upcoming frames during which reshaping stays disabled.
     */
    private int reshapeWarmLeft;
    private float smMouthOpen;
    private float thinAmtEma;
    private float smallAmtEma;
    /**
     * Teeth results are written on the GL thread and kept volatile for readers on other threads.
     */
    private volatile float teethAmt;
    private volatile float teethOpen;
    private volatile boolean teethStatusOk;
    // 瘦脸稳定锚点
    private float thinStabCx, thinStabCy, thinStabHh;
    private float thinStabClx, thinStabCly, thinStabCrx, thinStabCry;
    private float thinStabChinX, thinStabChinY;

    /**
     * Runs the beauty passes by ping-ponging between smoothFbo and mpTempFbo. The final image
     * always ends in beautyFbo. When an FBO fails to bind, the latest result is copied into
     * beautyFbo and the method returns.
     */
    private void drawBeautyMultipass(int w, int h, int srcTex, float glS, float glW, float glK, boolean bypassFilterParams) {
        // Without a source texture or output FBO, nothing is drawn and beautyFbo keeps its
        // previous content.
        if (srcTex <= 0 || beautyFbo == null) return;
        // 预热期内不做美型
        boolean canMultiPassReshape;
        // reshapeWarmLeft is decremented once per call, so reshaping stays off for that many
        // rendered frames.
        if (reshapeWarmLeft > 0) {
            reshapeWarmLeft--;
            canMultiPassReshape = false;
        } else {
            canMultiPassReshape = true;
        }
        if (canMultiPassReshape) {
            // 仅在关键点未塌陷、眼睛与嘴有明显纵向间距、脸尺寸合理时才启用美型
            SutuiFaceLandmarks p = (params != null) ? params.face : null;
            boolean _uvCollapsed = (p != null) && SutuiBeautyUv.landmarksCollapsed(p);
            // Needs a remembered face whose eye midpoint and mouth differ vertically by more than
            // 0.018 in normalized units. For example, eyes at y 0.40 and mouth at 0.41 give a gap
            // of 0.01, so reshaping is disabled.
            boolean _eyesMouthApart = domHasFace && (Math.abs((domLey + domRey) * 0.5f - domMy) > 0.018f);
            // A null face passes the size check. Otherwise the face half-height must lie within
            // 0.08..0.92.
            boolean _faceSizeOk = p == null || (p.faceHh >= 0.08f && p.faceHh <= 0.92f);
            if (_uvCollapsed || !_eyesMouthApart || !_faceSizeOk) {
                canMultiPassReshape = false;
            }
        }

        float thinAmt, smallAmt, bigAmt;
        if (!bypassFilterParams && params != null && params.reshapeEnable && canMultiPassReshape) {
            // Base warp 0.62 is scaled by reshapeFade clamped to 0..1. For example, a fade of 0.5
            // gives 0.31.
            float warpStrength = 0.62f;
            if (params.face != null) warpStrength = 0.62f * Math.max(0f, Math.min(1f, params.face.reshapeFade));
            thinAmt = params.thinFaceF() * warpStrength;
            if (params.face != null && params.face.hasFace) {
                // Yaw damping: |yaw| 0.4 gives a factor of 1 - 0.14 = 0.86. The factor never drops
                // below 0.78, which it reaches at about |yaw| 0.63.
                thinAmt *= Math.max(0.78f, 1f - Math.abs(params.face.headYaw) * 0.35f);
            }
            smallAmt = params.smallFaceF() * warpStrength;
            if (params.face != null && params.face.hasFace && smallAmt > 0.01f) {
                smallAmt *= Math.max(0.78f, 1f - Math.abs(params.face.headYaw) * 0.35f);
            }
            // Big-eye uses 1.55x the warp, capped at 1, so at full fade it gets 0.961. Damping
            // example: yaw 0.3 and pitch 0.2 give 1 - 0.435 - 0.07 = 0.495, with a floor of 0.12.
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
            // Smoothing is slower when small-face is active (0.18 vs 0.28). Example: EMA 0.2,
            // target 0.4, a = 0.28 gives 0.2 * 0.72 + 0.4 * 0.28 = 0.256.
            float a = (smallAmt >= 0.01f) ? 0.18f : 0.28f;
            // This method only clears thinStabInited. When it is unset, the EMA is seeded with the
            // raw amounts instead of blended.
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

        float makeupMax;
        if (!bypassFilterParams && params != null) {
            makeupMax = Math.max(params.whitenTeethF(),
                    Math.max(params.lipstickF(), Math.max(params.blushF(), params.eyeBrightF())));
        } else {
            makeupMax = 0f;
        }

        // With bypassFilterParams set, the whole pass chain is skipped and only the plain copy at
        // the end runs, even if glS, glW or glK are non-zero.
        if (!bypassFilterParams) {
            // Every effect below 0.01 means no pass runs, and the method falls through to the
            // plain copy at the end.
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
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                bindMpQuad(mpBlendProgram, mpBlendUCover);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
                if (mpBlendUSrc >= 0) GLES20.glUniform1i(mpBlendUSrc, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, smoothFbo.texId);
                if (mpBlendUSmooth >= 0) GLES20.glUniform1i(mpBlendUSmooth, 1);
                // These volatile makeup stats are cleared each time the pass chain runs, so
                // readers never see values from an earlier frame.
                lastMcOk = false; lastMcHairPx = 0; lastMcFacePx = 0; lastMcBodyPx = 0;
                // Logs on the 1st, 46th, 91st… call, since the counter is pre-incremented and
                // checked against 45.
                if (++mcLeaveLogN % 45 == 1) Log.i("SutuiBeautyGL", "blend scheme=true glS=" + glS + " blem=" + (params != null ? params.skinCleanF() : 0f) + " skinCleanUI=" + (params != null ? params.skinClean : -1) + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                if (mpBlendUSmoothAmt >= 0) GLES20.glUniform1f(mpBlendUSmoothAmt, glS);
                if (mpBlendUBlemish >= 0) GLES20.glUniform1f(mpBlendUBlemish, bypassFilterParams ? 0f : Math.max(0f, Math.min(1f, params != null ? params.skinCleanF() : 0f)));
                // clear is on a 0..100 scale: 50 becomes 0.5, and values outside 0..100 are
                // clamped.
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
                            // Texture detail fades linearly as full-face smoothing rises past
                            // 0.35. At 0.675 it is halved, and at 1.0 it is zero.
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
                // Texel size is one pixel in UV units, for example 1/720 for w = 720. Math.max(1,
                // …) avoids dividing by zero on a zero size.
                if (mpBlendUTexel >= 0) GLES20.glUniform2f(mpBlendUTexel, 1f / Math.max(1, w), 1f / Math.max(1, h));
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
                    // The multiplier never goes below 0.88, and a non-positive lastStrengthMul
                    // counts as 1. Makeup amounts are capped at 1.2, and teeth at 1.35.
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
                // Reshaping needs a linked program (non-zero id) and a remembered face, besides a
                // non-trivial amount.
                boolean wantReshape = mpReshapeProgram != 0 && domHasFace
                        && (Math.abs(thinAmt) >= 0.01f || smallAmt >= 0.01f || bigAmt >= 0.01f);

                // 2) 美白 mpTempFbo → 后面还有 pass 时写 smoothFbo，否则直接写 beautyFbo
                com.sylelin.sutui.beauty.SutuiGlFbo whiteDst;
                // Whitening writes straight into beautyFbo only when it is the last pass.
                // Otherwise it writes smoothFbo, which is free because mpTempFbo is its input.
                if (!wantSharp && !wantReshape && !wantLipBlushEye && !wantTeeth) {
                    whiteDst = beautyFbo;
                } else {
                    whiteDst = smoothFbo;
                }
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
                if (mpWhitenUDeYellow >= 0) GLES20.glUniform1f(mpWhitenUDeYellow, (bypassFilterParams || params == null) ? 0f : effectiveDeYellow(glS, glW));
                // Blemish cleaning is applied in the blend pass through skinCleanF. Here it is
                // always 0.
                if (mpWhitenUSkinClean >= 0) GLES20.glUniform1f(mpWhitenUSkinClean, 0f);
                if (mpWhitenUPinkGlow >= 0) GLES20.glUniform1f(mpWhitenUPinkGlow, bypassFilterParams ? 0f : (params != null ? params.pinkGlowF() : 0f));
                if (mpWhitenUSkinElegant >= 0) GLES20.glUniform1f(mpWhitenUSkinElegant, bypassFilterParams ? 0f : (params != null ? params.skinElegantF() : 0f));
                if (mpWhitenUFaceColor >= 0) GLES20.glUniform1f(mpWhitenUFaceColor, bypassFilterParams ? 0f : (params != null ? params.faceColorF() : 0f));
                if (mpWhitenUHasFace >= 0) GLES20.glUniform1f(mpWhitenUHasFace, hasFace ? 1f : 0f);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                unbindMpQuad();
                srcTex = whiteDst.texId;

                // With teeth off, status is reset so no stale success is reported.
                if (teethStrength < 0.01f) {
                    teethStatusOk = false;
                    teethFail = "";
                }
                // 3) 同帧妆容（口红/腮红/亮眼）与牙齿美白，需要与本帧匹配的人脸关键点
                if (wantLipBlushEye || wantTeeth) {
                    // Makeup must use landmarks that match beautyRenderFrameId. A null result
                    // means no matching face is available, and the miss branches below apply.
                    com.sylelin.sutui.beauty.SutuiFaceLandmarks fc = sameFrameFace.take(beautyRenderFrameId, 4);
                    // Teeth whitening only runs with direct UVs on a face that is not holding an
                    // older mesh.
                    boolean directUv = fc != null && fc.beautyUvDirect && !fc.holdingMesh;
                    // With no matched face, the lip and blush amounts are kept; with a face
                    // lacking direct UVs, they are zeroed. Drawing the lip mesh still requires a
                    // direct-UV face below.
                    float _mlA = (fc == null || fc.beautyUvDirect) ? lipAmt : 0f;
                    float _mlB = (fc == null || fc.beautyUvDirect) ? blushAmt : 0f;
                    // 亮眼可退回到参数里的人脸网格
                    com.sylelin.sutui.beauty.SutuiFaceLandmarks fcEye = null;
                    if (eyeAmt >= 0.01f) {
                        // Bright-eye accepts the same-frame face, or else params.face, only with
                        // at least 100 mesh points.
                        if (fc != null && fc.hasFace && fc.meshPointCount >= 100) fcEye = fc;
                        else if (params != null && params.face != null && params.face.hasFace && params.face.meshPointCount >= 100) fcEye = params.face;
                    }
                    boolean wantLipMesh = wantLipBlushEye && fc != null && fc.beautyUvDirect && (_mlA >= 0.01f || _mlB >= 0.01f);
                    boolean wantEyeMesh = wantLipBlushEye && eyeAmt >= 0.01f && fcEye != null;
                    boolean wantOneMesh = wantLipMesh || wantEyeMesh;
                    boolean canTeeth = wantTeeth && directUv;
                    // Precedence makes this (fc != null && (lip mesh or teeth)) || eye mesh.
                    // Bright-eye alone can proceed with fc null, using the fallback mesh from
                    // params.face.
                    if (fc != null && (wantLipMesh || canTeeth) || wantEyeMesh) {
                        // While makeup or teeth are wanted, whitening always wrote smoothFbo, so
                        // this normally picks mpTempFbo. The target is always the buffer not
                        // holding srcTex.
                        com.sylelin.sutui.beauty.SutuiGlFbo subDst = (srcTex == smoothFbo.texId)
                                ? mpTempFbo : smoothFbo;
                        if (subDst != null && subDst.bind()) {
                            // The full frame is copied first so the makeup and teeth materials
                            // only need to draw over their own regions.
                            blit2D(srcTex, w, h, true);
                            // Mouth openness takes the larger of the smoothed value and this
                            // frame's value clamped to 0..1. Without a face, only the smoothed
                            // value is used.
                            float mo = fc != null
                                    ? Math.max(smMouthOpen, Math.min(1f, fc.mouthOpen))
                                    : Math.max(0f, Math.min(1f, smMouthOpen));
                            try {
                                if (wantOneMesh) {
                                    int occTex;
                                    float occOn;
                                    // Hand occlusion is only supplied for the lip mesh, on texture
                                    // unit 3. Otherwise occTex is 0 and occlusion is turned off.
                                    if (wantLipMesh && sameFrameHand.isReady()) {
                                        occTex = sameFrameHand.bindOccTexture(3);
                                        occOn = sameFrameHand.hasOcc() ? 1f : 0f;
                                    } else {
                                        occTex = 0;
                                        occOn = 0f;
                                    }
                                    // Defaults used when no parameters are set.
                                    String lipKey = params != null ? params.lipstickKey : "none";
                                    String blushKey = params != null ? params.blushKey : "none";
                                    String lipFinish = params != null ? params.lipFinish : "finish_gloss";
                                    String blushStyle = params != null ? params.blushStyle : "style_daily";
                                    com.sylelin.sutui.beauty.SutuiFaceLandmarks meshFace = wantLipMesh ? fc : fcEye;
                                    boolean drawn = makeupMeshMaterial.draw(meshFace, srcTex,
                                            wantLipMesh ? _mlA : 0f, wantLipMesh ? _mlB : 0f, wantEyeMesh ? eyeAmt : 0f,
                                            mo, occTex, occOn, lipKey, blushKey, lipFinish, blushStyle);
                                    if (!drawn && (lipAmt >= 0.2f || blushAmt >= 0.2f || eyeAmt >= 0.2f)
                                            && makeupSameFrameLog++ % 60 == 0) {
                                        Log.w("SutuiBeautyGL", "makeup no-draw mesh=" + (meshFace != null ? meshFace.meshPointCount : 0)
                                                + " eyeFb=" + (fcEye != null && fcEye != fc)
                                                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                                    }
                                }
                                // When makeup and teeth are both drawn this frame, teeth need a
                                // third step into another buffer. The makeup result cannot be read
                                // and written at once.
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
                                    com.sylelin.sutui.beauty.SutuiGlFbo teethDst = (subDst.texId == smoothFbo.texId)
                                            ? mpTempFbo : smoothFbo;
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
                                Log.w("SutuiBeautyGL", "sameFrame makeup/teeth", e);
                            }
                            srcTex = subDst.texId;
                        }
                    } else if ((lipAmt >= 0.2f || blushAmt >= 0.2f || teethStrength >= 0.2f || eyeAmt >= 0.2f)
                            && (makeupSameFrameLog++ % 90) == 1) {
                        if (teethStrength >= 0.01f) {
                            teethStatusOk = false;
                            teethFail = "sameFrameMiss";
                        }
                        Log.w("SutuiBeautyGL", "sameFrame makeup miss cur=" + beautyRenderFrameId
                                + " pub=" + sameFrameFace.publishedFrameId()
                                + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                    } else if (wantTeeth) {
                        teethStatusOk = false;
                        teethFail = "sameFrameMiss";
                    }
                }

                // 4) 锐化：输出不能与输入同一纹理
                if (wantSharp) {
                    // Sharpening writes beautyFbo when it is the last pass. Otherwise it writes
                    // the ping-pong buffer not holding srcTex.
                    com.sylelin.sutui.beauty.SutuiGlFbo sDst = wantReshape
                            ? ((srcTex == smoothFbo.texId) ? mpTempFbo : smoothFbo)
                            : beautyFbo;
                    // GL must not sample and render into the same texture. If the chosen target
                    // already holds the input, switch to the other ping-pong buffer.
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
                    // Unlike the other passes, a bind failure here returns with no fallback copy.
                    // beautyFbo then keeps whatever it last held.
                    if (!beautyFbo.bind()) return;
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    bindMpQuad(mpReshapeProgram, mpReshapeUCover);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex);
                    if (mpReshapeUTex >= 0) GLES20.glUniform1i(mpReshapeUTex, 0);
                    // Uses beautyFade, which is separate from the reshapeFade that scaled the
                    // amounts above.
                    float moveFade = 1f;
                    if (params.face != null) {
                        moveFade = Math.max(0f, Math.min(1f, params.face.beautyFade));
                    }
                    if (mpReshapeUHasFace >= 0) GLES20.glUniform1f(mpReshapeUHasFace, hasFace ? 1f : 0f);
                    if (mpReshapeUFade >= 0) GLES20.glUniform1f(mpReshapeUFade, moveFade);
                    if (mpReshapeUThin >= 0) {
                        GLES20.glUniform1f(mpReshapeUThin, thinAmt);
                        if (Math.abs(thinAmt) >= 0.01f && (meshThinLog++ % 30) == 1) {
                            Log.i("SutuiBeautyGL", "uvThinVisible=" + thinAmt + " ui=" + (params != null ? params.thinFace : 0) + " 20260817-sutui-beauty-p12-v1097-thinBoost");
                        }
                    }
                    if (mpReshapeUSmallFace >= 0) GLES20.glUniform1f(mpReshapeUSmallFace, smallAmt);
                    if (mpReshapeUBigEye >= 0) GLES20.glUniform1f(mpReshapeUBigEye, bigAmt);
                    // Nose reshaping is always passed as 0 here.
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
                    if (mpReshapeUYawAbs >= 0) {
                        // Yaw comes from params.face, not the same-frame face. Without a face it
                        // is 0.
                        SutuiFaceLandmarks rf = (params != null && params.face != null && params.face.hasFace) ? params.face : null;
                        float yawAbs = rf != null ? Math.abs(rf.headYaw) : 0f;
                        GLES20.glUniform1f(mpReshapeUYawAbs, yawAbs);
                    }
                    // Eye and iris sizes always use the latest landmarks, even when the other
                    // anchors are stabilized.
                    if (mpReshapeUEyeHalfL >= 0) GLES20.glUniform2f(mpReshapeUEyeHalfL, domEyeHalfLx, domEyeHalfLy);
                    if (mpReshapeUEyeHalfR >= 0) GLES20.glUniform2f(mpReshapeUEyeHalfR, domEyeHalfRx, domEyeHalfRy);
                    if (mpReshapeUIrisL >= 0) GLES20.glUniform2f(mpReshapeUIrisL, domIrisLx, domIrisLy);
                    if (mpReshapeUIrisR >= 0) GLES20.glUniform2f(mpReshapeUIrisR, domIrisRx, domIrisRy);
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

                // Returning here skips the final copy, which would otherwise overwrite beautyFbo
                // with the unprocessed source.
                return;
            }
        }
        // Reached on the nothing-to-do path and on bypass, so the unprocessed source is copied
        // into beautyFbo.
        if (beautyFbo.bind()) blit2D(srcTex, w, h, true);
    }

}
