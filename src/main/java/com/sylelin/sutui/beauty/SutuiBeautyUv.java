/*
 * Maps normalized face-landmark coordinates onto preview UV by mirroring X, optionally flipping Y,
 * applying a centered cover crop and adding a clamped vertical bias. It also judges whether a
 * landmark set is plausible enough for beauty effects. All state is static: cover scales set from
 * outside, bias and calibration fields, and acceptance fields that persist between frames.
 * setCoverScale or syncLandmarkCover should run before the mapping-based checks, because
 * mapY-based methods read the landmark cover scale. evaluateAcceptance combines the geometric
 * checks and keeps its last result for a configurable number of failing frames; skinGateReady
 * falls back to that stored result.
 */
package com.sylelin.sutui.beauty;

/**
 * 人脸关键点归一化坐标 → 预览视图归一化 UV。
 * <ul>
 *   <li>{@link #mapCover} 预览 cover 居中裁切</li>
 *   <li>{@link #mapX} 镜像、{@link #mapY} 上下翻转并叠加 yBias</li>
 * </ul>
 */
public final class SutuiBeautyUv {

    private static final String TAG = "SutuiBeautyUv";
    /**
     * Read by mapX on every call; with the default true, an input X of 0.2 becomes 0.8 before the
     * cover crop.
     */
    private static volatile boolean previewMirrored = true;
    private static volatile boolean flipY = true;
    /**
     * 映射后叠加的竖直偏移。
     */
    private static volatile float yBias = 0f;

    /**
     * The image pair holds the last camera cover scale, and the landmark pair holds the scale that
     * coverSx and coverSy hand to the mapping checks; setCoverScale writes both pairs.
     */
    private static volatile float lastImageCoverSx = 1f;
    private static volatile float lastImageCoverSy = 1f;
    private static volatile float lastLandCoverSx = 1f;
    private static volatile float lastLandCoverSy = 1f;
    private static volatile boolean lastLandSkipCover;
    private static final float TARGET_BEAUTY_CY = 0.48F;

    private static volatile float sessionResidual = Float.NaN;
    private static volatile int calibSamples = 0;
    private static volatile boolean residualLocked = false;
    private static volatile int driftFrames = 0;

    private SutuiBeautyUv() {}

    public static void setPreviewMirrored(boolean v) { previewMirrored = v; }

    /** 预览是否镜像（默认 true）。 */
    public static boolean isPreviewMirrored() { return previewMirrored; }

    public static void setFlipY(boolean v) { flipY = v; }

    /** 映射时是否上下翻转 Y（默认 true）。 */
    public static boolean isFlipY() { return flipY; }

    /** 将垂直偏移限制在 [-0.45, 0.45]。 */
    public static void setYBias(float bias) {
        // Clamped here because mapY adds the bias after the cover crop: setYBias(0.6) stores 0.45
        // and setYBias(-1) stores -0.45.
        yBias = Math.max(-0.45f, Math.min(0.45f, bias));
    }

    public static float getYBias() { return yBias; }

    /**
     * Besides calibration, this clears the acceptance state, so the next failing
     * evaluateAcceptance has no earlier acceptance to hold over, and lastDegradeMul returns to 1.
     */
    public static void resetSessionResidual() {
        sessionResidual = Float.NaN;
        calibSamples = 0;
        residualLocked = false;
        driftFrames = 0;
        yBias = 0.0f;
        lastAcceptOk = false;
        stickyAcceptOk = false;
        acceptFailStreak = 0;
        lastDegradeMul = 1.0f;
    }

    public static float beautyEyeMidY(SutuiFaceLandmarks fl) {
        // Returns -1 when there is no face, a value that mapY's [0,1] output can never produce; in
        // evaluateAcceptance it fails every eye range check.
        if (fl == null || !fl.hasFace) return -1f;
        float sy = coverSy();
        float leftY = mapY(fl.leftEyeY, sy);
        float rightY = mapY(fl.rightEyeY, sy);
        return (leftY + rightY) * 0.5f;
    }

    public static boolean skinGateReady(SutuiFaceLandmarks fl) {
        if (fl == null || !fl.hasFace) return false;
        // The near-face checks come before the collapse test, so a large or densely meshed face
        // passes even when landmarksCollapsed would reject it. Otherwise the result falls back to
        // the stored result of the last evaluateAcceptance call.
        if (nearPartialFaceOk(fl) || nearFaceTrackOk(fl)) return true;
        if (landmarksCollapsed(fl)) return false;
        return anatomyOk(fl) || anatomyOkBeauty(fl) || lastAcceptOk;
    }

    public static void setCoverScale(float sx, float sy) {
        // A floor of 0.01 keeps mapCover from dividing by zero or by a negative scale; the
        // landmark scales are reset to match the image scales.
        lastImageCoverSx = Math.max(0.01f, sx);
        lastImageCoverSy = Math.max(0.01f, sy);
        lastLandCoverSx = lastImageCoverSx;
        lastLandCoverSy = lastImageCoverSy;
        lastLandSkipCover = false;
    }

    /**
     * 同步关键点使用的 cover 缩放；当前总是沿用图像的 cover 缩放。
     */
    public static void syncLandmarkCover(SutuiFaceLandmarks fl) {
        if (fl != null && fl.hasFace) {
            fl.hasTightAnalysisCrop();
        }
        lastLandSkipCover = false;
        if (lastLandSkipCover) {
            lastLandCoverSx = 1f;
            lastLandCoverSy = 1f;
        } else {
            lastLandCoverSx = lastImageCoverSx;
            lastLandCoverSy = lastImageCoverSy;
        }
    }

    /**
     * Returns the landmark scale, not the image scale; every mapY-based check in this class reads
     * it through coverSy.
     */
    public static float coverSx() { return lastLandCoverSx; }

    public static float coverSy() { return lastLandCoverSy; }

    /** 最近一次设置的相机图像 cover 缩放。 */
    public static float imageCoverSx() { return lastImageCoverSx; }

    public static float imageCoverSy() { return lastImageCoverSy; }

    public static boolean isLandmarkSkipCover() { return lastLandSkipCover; }

    private static void calibrateFromAnalysisCy(float cyNorm) {
        yBias = 0f;
    }

    public static void calibrateFromFace(SutuiFaceLandmarks fl) {
        yBias = 0f;
        residualLocked = true;
        sessionResidual = 0f;
    }

    private static void calibrateSessionResidual(SutuiFaceLandmarks fl) {
        yBias = 0f;
        residualLocked = true;
        sessionResidual = yBias;
    }

    public static void applyStMatrix(float[] m) {
        if (m == null || m.length < 16) {
            return;
        }
    }

    /**
     * Scales the distance from the center 0.5 by 1/s. For example, coord 0.8 with scale 1.25 gives
     * (0.3 / 1.25) + 0.5 = 0.74. Scales within 1e-4 of 1 return the input unchanged. The result
     * can fall outside [0,1], so callers clamp it.
     */
    private static float mapCover(float coord, float coverScale) {
        float s = Math.max(0.01f, coverScale);
        if (Math.abs(s - 1f) < 1e-4f) return coord;
        float cropped = (coord - 0.5f) / s;
        return cropped + 0.5f;
    }

    /**
     * Mirror first, then crop: xNorm 0.2 with mirroring and scale 2 gives 0.8, then 0.3 / 2 + 0.5
     * = 0.65.
     */
    public static float mapX(float xNorm, float coverScale) {
        float u = xNorm;
        if (previewMirrored) u = 1.0f - u;
        return clamp01(mapCover(u, coverScale));
    }

    public static float mapY(float yNorm, float coverScale) {
        // The input is clamped before flipping, so out-of-range landmarks are pinned to an edge.
        // Example: yNorm 0.3 with flipY, scale 1 and yBias 0.1 maps to 0.7 + 0.1 = 0.8.
        float v = clamp01(yNorm);
        // 先上下翻转，再做 cover 映射，最后叠加 yBias
        float flippedBeforeCover = flipY ? (1.0f - v) : v;
        return clamp01(mapCover(flippedBeforeCover, coverScale) + yBias);
    }

    private static float clamp01(float v) {
        // A NaN input fails both comparisons and is returned unchanged.
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    /** 原始坐标下的解剖顺序检查：眼睛 < 嘴 < 下巴，并检查眉毛。 */
    public static boolean anatomyOk(SutuiFaceLandmarks fl) {
        if (fl == null || !fl.hasFace) return false;
        float eyeYLocal = (fl.leftEyeY + fl.rightEyeY) * 0.5f;
        float browYLocal = (fl.browLY + fl.browRY) * 0.5f;
        if (!(Math.min(browYLocal, eyeYLocal - 0.02f) < eyeYLocal + 0.02f)) return false;
        // Requires the eye midpoint to sit more than 0.01 below the mouth value, and the mouth
        // more than 0.005 below the chin value, in raw landmark coordinates.
        if (!(eyeYLocal < fl.mouthY - 0.01f)) return false;
        return fl.mouthY < fl.chinY - 0.005F;
    }

    /**
     * 在映射后的美颜坐标中按 {@code flipY} 的方向检查解剖顺序。
     */
    public static boolean anatomyOkBeauty(SutuiFaceLandmarks fl) {
        if (fl == null || !fl.hasFace) return false;
        float sy = coverSy();
        float eyeYCamera = (mapY(fl.leftEyeY, sy) + mapY(fl.rightEyeY, sy)) * 0.5f;
        float browYCamera = (mapY(fl.browLY, sy) + mapY(fl.browRY, sy)) * 0.5f;
        float mouthYCamera = mapY(fl.mouthY, sy);
        float chinYCamera = mapY(fl.chinY, sy);
        // The flip reverses order, so the inequalities are mirrored. mapCover only stretches, but
        // clamping can make two values equal at 0 or 1, which fails the strict comparisons.
        if (flipY) {
            // 翻转后顺序反过来：眼睛 > 嘴 > 下巴
            float browTrusted = Math.max(browYCamera, eyeYCamera + 0.02f);
            return browTrusted > eyeYCamera - 0.02f && eyeYCamera > mouthYCamera + 0.01f
                && mouthYCamera > chinYCamera + 0.005f;
        } else {
            float browTrusted = Math.min(browYCamera, eyeYCamera - 0.02f);
            return browTrusted < eyeYCamera + 0.02f && eyeYCamera < mouthYCamera - 0.01f
                && mouthYCamera < chinYCamera - 0.005f;
        }
    }

    /** 近距离/部分入镜人脸：人脸框较大或网格较密时的宽松检查。 */
    public static boolean nearPartialFaceOk(SutuiFaceLandmarks fl) {
        if (fl == null || !fl.hasFace) return false;
        // These are the same size and mesh thresholds that landmarksCollapsed, landmarkQualityOk
        // and evaluateAcceptance use to treat a face as a dense track.
        boolean markedPartial = fl.faceHh >= 0.28f
            || fl.meshPointCount >= 400
            || fl.faceHw >= 0.26f;
        if (!markedPartial) return false;
        float eyeGap = Math.abs(fl.rightEyeX - fl.leftEyeX);
        float eyeMidY = (fl.leftEyeY + fl.rightEyeY) * 0.5f;
        float browMidY = (fl.browLY + fl.browRY) * 0.5f;
        // A tiny eye gap is rejected only when the face box is also narrow, so a large close-up
        // with overlapping eye points still passes.
        if (eyeGap < 0.012f && fl.faceHw < 0.16f) return false;
        if (Math.abs(browMidY - eyeMidY) > 0.36f) return false;
        // Rejects landmarks where nose, mouth and eyes are piled together and the eyes are close,
        // which points to a degenerate fit rather than a close face.
        if (Math.abs(fl.noseY - fl.mouthY) < 0.006f && Math.abs(fl.mouthY - eyeMidY) < 0.012f
            && eyeGap < 0.04f) {
            return false;
        }
        return true;
    }

    public static boolean landmarksCollapsed(SutuiFaceLandmarks fl) {
        // No face counts as collapsed, so skinGateReady and landmarkQualityOk both treat null as
        // unusable.
        if (fl == null || !fl.hasFace) return true;
        float sy = coverSy();
        float noseYCamera = mapY(fl.noseY, sy);
        float mouthYCamera = mapY(fl.mouthY, sy);
        float chinYCamera = mapY(fl.chinY, sy);
        float eyeMidYCamera = (mapY(fl.leftEyeY, sy) + mapY(fl.rightEyeY, sy)) * 0.5f;
        // Gaps are measured after mapping, so the cover scale and bias change them; a scale above
        // 1 shrinks each gap by 1/scale.
        float eyeMouthGap = Math.abs(eyeMidYCamera - mouthYCamera);
        float eyeChinGap = Math.abs(eyeMidYCamera - chinYCamera);
        boolean faceFlat = Math.abs(noseYCamera - mouthYCamera) < 0.012f
            && Math.abs(mouthYCamera - chinYCamera) < 0.012f;
        boolean faceTooCompact = eyeChinGap < 0.045f && eyeMouthGap < 0.04f;
        boolean multiRegionStacked = mouthYCamera <= 0.020f
            && chinYCamera <= 0.020f
            && noseYCamera <= 0.020f
            && eyeChinGap < 0.070f
            && eyeMouthGap < 0.040f;
        boolean lowerAreaTooSmall = mouthYCamera + 0.020f <
            mapY(fl.faceCy, sy) - Math.max(0.12f, fl.faceHh * 0.55f)
            && eyeMouthGap < 0.050f;
        boolean chinBandCollapsed = Math.abs(noseYCamera - mouthYCamera) < 0.020f
            && Math.abs(mouthYCamera - chinYCamera) < 0.020f
            && Math.abs(eyeMidYCamera - chinYCamera) < 0.080f
            && eyeMouthGap < 0.040f;
        boolean chinLandmarkMissing = fl.chinY <= 0.002f
            && Math.abs(fl.mouthY - fl.chinY) < 0.010f
            && Math.abs(fl.noseY - fl.mouthY) < 0.014f;
        boolean earsMissing = fl.earLX <= 0.008f && fl.earRX <= 0.008f && eyeMouthGap < 0.04f;
        boolean faceSquashed = eyeChinGap < 0.08f && chinYCamera < 0.05f && mouthYCamera < 0.08f
            && eyeMouthGap < 0.045f;
        boolean denseMeshOrWideFace = fl.faceHh >= 0.28f || fl.meshPointCount >= 400 || fl.faceHw >= 0.26f;
        // For dense or wide faces only the flat, compact and chin-band signals count, and only
        // when the eye-mouth gap is also under 0.018, so a close face is much harder to reject.
        if (denseMeshOrWideFace) {
            return (faceFlat || faceTooCompact || chinBandCollapsed) && eyeMouthGap < 0.018f;
        }
        return faceFlat || faceTooCompact || faceSquashed
            || multiRegionStacked || lowerAreaTooSmall
            || chinBandCollapsed
            || chinLandmarkMissing
            || earsMissing || faceSquashed;
    }

    public static boolean landmarkQualityOk(SutuiFaceLandmarks fl) {
        if (fl == null || !fl.hasFace) return false;
        if (landmarksCollapsed(fl)) return false;
        // A face height under 0.06 is rejected whatever the other landmarks show.
        if (fl.faceHh < 0.06f) return false;
        boolean denseFaceTrack = fl.faceHh >= 0.28f || fl.meshPointCount >= 400 || fl.faceHw >= 0.26f;
        // A dense track accepts eye gaps down to 0.012. A dense face below that still passes if
        // its width is at least 0.16; a sparse face needs a gap of at least 0.028.
        float minEyeGap = denseFaceTrack ? 0.012f : 0.028f;
        if (Math.abs(fl.rightEyeX - fl.leftEyeX) < minEyeGap) {
            if (!denseFaceTrack || fl.faceHw < 0.16f) return false;
        }
        float eyeY = (fl.leftEyeY + fl.rightEyeY) * 0.5f;
        float mouthEyeGap = Math.abs(fl.mouthY - eyeY);
        if (!denseFaceTrack && Math.abs(fl.chinY - eyeY) < 0.035f && mouthEyeGap < 0.028f) {
            return false;
        }
        if (!denseFaceTrack && Math.abs(fl.noseY - fl.mouthY) < 0.012f
            && Math.abs(fl.mouthY - fl.chinY) < 0.012f && mouthEyeGap < 0.028f) {
            return false;
        }
        if (denseFaceTrack && nearPartialFaceOk(fl)) return true;
        return true;
    }

    /** 网格点足够密集时的宽松人脸跟踪检查。 */
    public static boolean nearFaceTrackOk(SutuiFaceLandmarks fl) {
        if (fl == null || !fl.hasFace) return false;
        // At least 200 mesh points are required, plus height ≥ 0.182 or width ≥ 0.18.
        if (fl.meshPointCount < 200) return false;
        if (fl.faceHh < 0.182f && fl.faceHw < 0.18f) return false;
        float eyeGap = Math.abs(fl.rightEyeX - fl.leftEyeX);
        if (eyeGap < 0.01f && fl.faceHw < 0.14f) return false;
        float eyeY = (fl.leftEyeY + fl.rightEyeY) * 0.5f;
        if (Math.abs(fl.noseY - fl.mouthY) < 0.006f && Math.abs(fl.mouthY - eyeY) < 0.012f
            && eyeGap < 0.035f) {
            return false;
        }
        return true;
    }

    /** 最近一次接受判定；连续失败未达阈值前沿用上次的接受状态。 */
    private static boolean lastAcceptOk = false;
    private static boolean stickyAcceptOk;
    private static int acceptFailStreak;
    /** 无人脸且不再沿用接受状态时为 0。 */
    private static volatile float lastDegradeMul = 1.0f;

    public static boolean lastAcceptOk() { return lastAcceptOk; }

    public static float lastDegradeMul() { return lastDegradeMul; }

    /**
     * If the hold count were 3, an accepted face followed by two bad frames still returns true,
     * and the third returns false. A success resets the streak to 0.
     */
    public static boolean evaluateAcceptance(SutuiFaceLandmarks fl, float cxNorm, float cyNorm) {
        if (fl == null || !fl.hasFace) {
            acceptFailStreak++;
            // Math.max keeps the threshold at least 1, so a zero or negative constant clears
            // acceptance on the first failure.
            int needFails = Math.max(1, SutuiBeautyBuild.ACCEPT_FAIL_HOLD_FRAMES);
            if (acceptFailStreak >= needFails) {
                stickyAcceptOk = false;
                lastAcceptOk = false;
                lastDegradeMul = 0.0f;
            } else {
                lastAcceptOk = stickyAcceptOk;
                // Only the no-face path can set the multiplier to 0; the face path below always
                // resets it to 1.
                lastDegradeMul = lastAcceptOk ? 1.0f : 0.0f;
            }
            return lastAcceptOk;
        }
        boolean anatomyOk = SutuiBeautyUv.anatomyOk(fl);
        boolean anatomyBeautyOk = SutuiBeautyUv.anatomyOkBeauty(fl);
        boolean faceCyOk = faceCenterCyOk(cyNorm);
        float eyeYFinal = SutuiBeautyUv.beautyEyeMidY(fl);
        boolean collapsed = SutuiBeautyUv.landmarksCollapsed(fl);
        boolean denseFaceTrack = fl.faceHh >= 0.28f || fl.meshPointCount >= 400 || fl.faceHw >= 0.26f;
        float eyeYFinalMin = denseFaceTrack ? 0.02f : 0.10f;
        float eyeYFinalMax = denseFaceTrack ? 0.98f : 0.88f;
        boolean nearOk = nearPartialFaceOk(fl) || nearFaceTrackOk(fl);
        boolean centerOkRelaxed = denseFaceTrack ? (cyNorm >= 0.02f && cyNorm <= 0.98f) : faceCyOk;
        boolean hasMesh = fl.meshPointCount >= 200;
        // Because hasMesh must already hold, the collapse and center clauses always pass, and the
        // eye test reduces to 0.02 < eyeYFinal < 0.98. For example, 250 mesh points, anatomyOk
        // true and an eye midpoint of 0.5 is accepted.
        if (hasMesh
            && (anatomyOk || anatomyBeautyOk || nearOk || denseFaceTrack)
            && (!collapsed || denseFaceTrack || hasMesh)
            && (centerOkRelaxed || hasMesh)
            && ((eyeYFinal > eyeYFinalMin && eyeYFinal < eyeYFinalMax)
                || (hasMesh && eyeYFinal > 0.02f && eyeYFinal < 0.98f))) {
            acceptFailStreak = 0;
            stickyAcceptOk = true;
            lastAcceptOk = true;
        } else {
            acceptFailStreak++;
            // 连续失败达到阈值前保持上次的接受状态
            int needFails = Math.max(1, SutuiBeautyBuild.ACCEPT_FAIL_HOLD_FRAMES);
            if (acceptFailStreak >= needFails) {
                stickyAcceptOk = false;
                lastAcceptOk = false;
            } else {
                lastAcceptOk = stickyAcceptOk;
            }
        }
        lastDegradeMul = 1.0f;
        return lastAcceptOk;
    }

    private static float round3(float v) { return (float) Math.round(v * 1000) / 1000f; }

    public static boolean faceCenterCyOk(float cyNorm) {
        // 人脸中心 y 需位于画面 6%–94% 之间
        return cyNorm >= 0.06f && cyNorm <= 0.94f;
    }
}
