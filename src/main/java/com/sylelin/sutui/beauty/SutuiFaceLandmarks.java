/*
 * Holds one face's landmark state as normalized 0..1 coordinates relative to an analysis-image
 * crop (ROI). It is filled in stages: setAnalysisCrop or clearAnalysisCropToFull fixes the crop;
 * setFromImagePoints maps the coarse box and feature points; setMeshFromPoints and
 * setOvalFromPoints load the mesh and contour; refreshOvalFromMesh or syncFeatureAnchorsFromMesh
 * re-derive the box and anchors from the mesh. Every pixel-to-UV conversion reads the stored crop,
 * so the crop must be set before points are loaded. Each volatile field read sees the latest
 * write, but a reader on another thread can still see a mix of old and new values across several
 * fields.
 */
package com.sylelin.sutui.beauty;

import android.graphics.Rect;

/**
 * 人脸关键点（归一化 0~1）：ML Kit 粗定位点与 468 点 mesh。
 * <p>
 * {@link #setFromImagePoints} 与 {@link #publicToUv} 输出的是「分析图 ROI」归一化坐标；
 * {@link #faceCxFull()} 等方法将定位框换算为全帧归一化 UV。
 */
public final class SutuiFaceLandmarks {

    /**
     * Sizes meshXy (x,y pairs) and meshZ. Input points past this index are ignored, and each input
     * index keeps its own slot.
     */
    public static final int MESH_MAX = 468;
    /**
     * Caps the contour points kept by setOvalFromPoints and refreshOvalFromMesh. Any extra points
     * are dropped.
     */
    public static final int OVAL_MAX = 36;

    /**
     * Only setFromImagePoints sets this true, and only for a valid box. refreshOvalFromMesh and
     * syncFeatureAnchorsFromMesh do nothing while it is false.
     */
    public volatile boolean hasFace;
    /**
     * Counts the mesh points that were actually mapped. The mesh-derived refreshes need at least
     * 100.
     */
    public volatile int meshPointCount;
    public volatile int ovalCount;
    public volatile String engineTag = "none";
    /** 检测结果对应的相机帧序号。 */
    public volatile long sourceFrameId;
    /**
     * Starts at 1, but clear() sets both fades to 0, so a cleared instance differs from a new one.
     */
    public volatile float beautyFade = 1f;
    public volatile float reshapeFade = 1f;
    /** 场景亮度；负数表示无 */
    public volatile float sceneLuma = -1f;
    public volatile boolean holdingFace;
    public volatile boolean holdingMesh;
    public volatile boolean meshLostDegrade;
    public volatile long analyzeAtNs;
    /** 美颜滤镜 UV 直连标志 */
    public volatile boolean beautyUvDirect;

    // ---- 头部姿态 ----
    public volatile float headRoll;
    public volatile float headPitch;
    public volatile float headYaw;
    public volatile int poseSrc;

    // ---- Face tracking metrics ----
    /** 嘴部张开度 0=闭合 1=张开 */
    public volatile float mouthOpen;
    /** 眼睛张开度 0=闭合 1=完全张开 */
    public volatile float eyeOpen = 1f;
    /** 上下嘴唇内轮廓 Y 坐标（画面 UV） */
    public volatile float lipInnerTopY = 0.58f;
    public volatile float lipInnerBotY = 0.64f;
    /** 嘴唇内轮廓有效标志位 */
    public volatile boolean lipInnerValid;

    // ---- 特效区域锚点 ----
    public volatile boolean lipOuterValid;
    public volatile boolean irisValid;
    public volatile float lipOuterLX = 0.42f, lipOuterLY = 0.62f;
    public volatile float lipOuterRX = 0.58f, lipOuterRY = 0.62f;
    public volatile float lipOuterTopY = 0.58f, lipOuterBotY = 0.66f;
    /**
     * Eye corner and lid anchors. refreshMakeupRoiFromMesh overwrites each one only when its own
     * mesh slot is present.
     */
    public volatile float eyeInLX = 0.42f, eyeInLY = 0.42f;
    public volatile float eyeOutLX = 0.34f, eyeOutLY = 0.42f;
    public volatile float eyeUpLX = 0.38f, eyeUpLY = 0.40f;
    public volatile float eyeDnLX = 0.38f, eyeDnLY = 0.44f;
    public volatile float eyeInRX = 0.58f, eyeInRY = 0.42f;
    public volatile float eyeOutRX = 0.66f, eyeOutRY = 0.42f;
    public volatile float eyeUpRX = 0.62f, eyeUpRY = 0.40f;
    public volatile float eyeDnRX = 0.62f, eyeDnRY = 0.44f;
    /**
     * irisValid is only reset in this class. While it is false, refreshMakeupRoiFromMesh copies
     * the eye centers into these fields.
     */
    public volatile float irisLX = 0.38f, irisLY = 0.42f;
    public volatile float irisRX = 0.62f, irisRY = 0.42f;

    /** 定位框（归一化） */
    public volatile float faceCx = 0.5f;
    public volatile float faceCy = 0.48f;
    public volatile float faceHw = 0.22f;
    public volatile float faceHh = 0.28f;

    /** 主要五官锚点（归一化） */
    public volatile float leftEyeX = 0.38f, leftEyeY = 0.42f;
    public volatile float rightEyeX = 0.62f, rightEyeY = 0.42f;
    public volatile float mouthX = 0.5f, mouthY = 0.62f;
    public volatile float cheekLX = 0.32f, cheekLY = 0.52f;
    public volatile float cheekRX = 0.68f, cheekRY = 0.52f;
    public volatile float noseX = 0.5f, noseY = 0.5f;

    /** mesh 关键点 UV，X,Y 交替，长度 MESH_MAX*2 */
    public final float[] meshXy = new float[MESH_MAX * 2];
    /** mesh 关键点深度，长度 MESH_MAX */
    public final float[] meshZ = new float[MESH_MAX];
    /** 面部轮廓闭合环 X,Y 交替，长度 OVAL_MAX*2 */
    public final float[] ovalXy = new float[OVAL_MAX * 2];

    /** 分析图整图宽（像素）。 */
    private volatile int cropImgW;
    /** 分析图整图高（像素）。 */
    private volatile int cropImgH;
    /** 画面内粗定位裁剪框（图像像素）。用于将归一化点重映射回全帧。 */
    private volatile int cropL, cropT, cropW, cropH;

    /** 清空人脸数据与裁剪框。 */
    public void clear() {
        hasFace = false;
        meshPointCount = 0;
        ovalCount = 0;
        engineTag = "none";
        beautyFade = 0f;
        reshapeFade = 0f;
        holdingFace = false;
        holdingMesh = false;
        meshLostDegrade = false;
        sceneLuma = -1f;
        analyzeAtNs = 0L;
        beautyUvDirect = false;
        sourceFrameId = -1L;
        headRoll = 0f;
        headPitch = 0f;
        headYaw = 0f;
        poseSrc = 0;
        mouthOpen = 0f;
        eyeOpen = 1f;
        lipInnerValid = false;
        lipInnerTopY = 0.58f;
        lipInnerBotY = 0.64f;
        lipOuterValid = false;
        irisValid = false;
        // With the crop zeroed, later conversions use the whole image passed to them.
        cropImgH = cropImgW = 0;
        cropT = cropL = cropH = cropW = 0;
    }

    /**
     * Stores the image size and clips rect to it. It falls back to the full image when the image
     * is under 2 px, rect is null, or rect or the clipped rect is under 8 px. Example: imgW 640,
     * left 600, width 100 gives cropL 600 and cropW min(40,100)=40. With left 635 the clipped
     * width is 5, so the full frame is used.
     */
    public void setAnalysisCrop(Rect rect, int imgW, int imgH) {
        cropImgW = Math.max(0, imgW);
        cropImgH = Math.max(0, imgH);
        // For a tiny image the crop equals the image. A zero size here leaves the crop disabled.
        if (imgW < 2 || imgH < 2) {
            cropL = cropT = 0;
            cropW = Math.max(0, imgW);
            cropH = Math.max(0, imgH);
            return;
        }
        if (rect == null || rect.width() < 8 || rect.height() < 8) {
            cropL = cropT = 0;
            cropW = imgW;
            cropH = imgH;
            return;
        }
        // The width is taken from rect unchanged. So left −20, width 200 yields cropL 0, cropW
        // 200, limited only by the image width.
        cropL = Math.max(0, rect.left);
        cropT = Math.max(0, rect.top);
        cropW = Math.min(imgW - cropL, rect.width());
        cropH = Math.min(imgH - cropT, rect.height());
        if (cropW < 8 || cropH < 8) {
            cropL = cropT = 0;
            cropW = imgW;
            cropH = imgH;
        }
        if (cropL + cropW > imgW) cropW = Math.max(8, imgW - cropL);
        if (cropT + cropH > imgH) cropH = Math.max(8, imgH - cropT);
    }

    /** 回退为整帧映射。 */
    public void clearAnalysisCropToFull(int imgW, int imgH) {
        cropImgW = Math.max(0, imgW);
        cropImgH = Math.max(0, imgH);
        cropL = 0;
        cropT = 0;
        cropW = Math.max(0, imgW);
        cropH = Math.max(0, imgH);
    }

    /** 分析图 2D 定位是否退化。 */
    public boolean analysisUvLooksDegenerate() {
        if (!hasFace) return true;
        // 高扁框且贴近上下边缘
        if (faceHh <= 0.105f && (faceCy > 0.88f || faceCy < 0.12f)) return true;
        final float eyeMidY = (leftEyeY + rightEyeY) * 0.5f;
        final float eyeMouthGap = Math.abs(mouthY - eyeMidY);
        // When the box is below the near-face threshold and the mesh has under 400 points, looser
        // checks apply. A NaN faceHh also takes this branch because the test is negated.
        if (!(faceHh >= SutuiBeautyBuild.NEAR_FACE_HH) && meshPointCount < 400) {
            if (Math.abs(noseY - mouthY) < 0.012f && Math.abs(mouthY - chinY) < 0.012f) return true;
            return Math.abs(chinY - eyeMidY) < 0.05f;
        }
        // 眼、鼻、口塌在同一行
        return Math.abs(noseY - mouthY) < 0.008f
                && Math.abs(mouthY - eyeMidY) < 0.014f && eyeMouthGap < 0.014f;
    }

    /** 分析图 ROI 是否比全帧紧凑。 */
    public boolean hasTightAnalysisCrop() {
        if (cropW <= 0 || cropH <= 0 || cropImgW < 8 || cropImgH < 8) return false;
        final float rw = cropW / (float) cropImgW;
        final float rh = cropH / (float) cropImgH;
        return (rw < 0.97f || rh < 0.97f || cropL > 2 || cropT > 2);
    }

    /** 当前分析图 ROI 左上角（图像像素）。 */
    public int analysisCropL() { return activeCropL(); }
    public int analysisCropT() { return activeCropT(); }
    public int analysisCropW() { return cropW; }
    public int analysisCropH() { return cropH; }

    /** 分析图归一化 UV → 全帧归一化 UV。 */
    public float faceCxFull() {
        if (cropImgW < 8 || cropW <= 0) return faceCx;
        return clamp01((activeCropL() + faceCx * cropW) / cropImgW);
    }

    public float faceCyFull() {
        if (cropImgH < 8 || cropH <= 0) return faceCy;
        return clamp01((activeCropT() + faceCy * cropH) / cropImgH);
    }

    /**
     * Scales the half-width by cropW/imgW and clamps it to [0.06, 0.48], which is narrower than
     * the ROI clamp. Example: 0.22·320/640 = 0.11.
     */
    public float faceHwFull() {
        if (cropImgW < 8 || cropW <= 0) return faceHw;
        return Math.max(0.06f, Math.min(0.48f, faceHw * cropW / cropImgW));
    }

    public float faceHhFull() {
        if (cropImgH < 8 || cropH <= 0) return faceHh;
        return Math.max(0.08f, Math.min(0.48f, faceHh * cropH / cropImgH));
    }

    /** 图像像素点 → 分析图 ROI 归一化 UV（含镜像）。 */
    public float[] publicToUv(android.graphics.PointF p, float imgW, float imgH, boolean mirror) {
        return toUv(p, imgW, imgH, mirror);
    }

    /**
     * With no depths passed, meshZ is filled with zeros.
     */
    public void setMeshFromPoints(android.graphics.PointF[] pts, float imgW, float imgH, boolean mirror) {
        setMeshFromPoints(pts, null, imgW, imgH, mirror);
    }

    /**
     * Converts up to MESH_MAX points, keeping index i in slot i so topology indices stay aligned.
     * Null points are zeroed so meshGet treats them as missing. The lip and makeup anchors are
     * then recomputed.
     */
    public void setMeshFromPoints(android.graphics.PointF[] pts, float[] zs, float imgW, float imgH, boolean mirror) {
        // Reset first so an early return leaves the mesh marked empty.
        meshPointCount = 0;
        if (pts == null || imgW < 2 || imgH < 2) return;
        final int max = Math.min(MESH_MAX, pts.length);
        int n = 0;
        for (int i = 0; i < max; i++) {
            android.graphics.PointF p = pts[i];
            if (p == null) {
                meshXy[i * 2] = 0f;
                meshXy[i * 2 + 1] = 0f;
                meshZ[i] = 0f;
                continue;
            }
            float[] uv = toUv(p, imgW, imgH, mirror);
            if (uv == null) continue;
            meshXy[i * 2] = uv[0];
            meshXy[i * 2 + 1] = uv[1];
            meshZ[i] = (zs != null && i < zs.length) ? zs[i] : 0f;
            n++;
        }
        meshPointCount = n;
        // Both refreshes read meshPointCount, so they must run after it is assigned.
        refreshLipInnerFromMesh();
        refreshMakeupRoiFromMesh();
    }

    /** 在 mesh 成功后刷新嘴唇/眼部等特效锚点（无 mesh 时保持默认值）。 */
    public void refreshMakeupRoiFromMesh() {
        lipOuterValid = false;
        if (meshPointCount < 100) return;

        // Both corners are written whenever both slots are present, even if the vertical extent
        // below is rejected.
        final float[] cornerL = meshGet(61), cornerR = meshGet(291);
        if (cornerL != null && cornerR != null) {
            lipOuterLX = cornerL[0]; lipOuterLY = cornerL[1];
            lipOuterRX = cornerR[0]; lipOuterRY = cornerR[1];
        }
        float oTop = 1f, oBot = 0f;
        int n = 0;
        for (int idx : SutuiFaceMeshTopology.LIPS_OUTER) {
            if (idx < 0 || idx >= MESH_MAX) continue;
            float y = meshXy[idx * 2 + 1];
            // Values at the border are skipped, because toUv pins out-of-ROI points to 0 or 1 and
            // missing slots are zero.
            if (y <= 0.001f || y >= 0.999f) continue;
            oTop = Math.min(oTop, y);
            oBot = Math.max(oBot, y);
            n++;
        }
        // Needs ≥8 points, a span ≥0.008 and both corners. Example: ten points spanning 0.60..0.65
        // set top 0.60, bottom 0.65 and mark the lips valid.
        if (n >= 8 && oBot - oTop >= 0.008f && cornerL != null && cornerR != null) {
            lipOuterTopY = oTop;
            lipOuterBotY = oBot;
            lipOuterValid = true;
        }

        final float[] eil = meshGet(133), eol = meshGet(33);
        final float[] eul = meshGet(159), edl = meshGet(145);
        final float[] eir = meshGet(362), eor = meshGet(263);
        final float[] eur = meshGet(386), edr = meshGet(374);
        if (eil != null) { eyeInLX = eil[0]; eyeInLY = eil[1]; }
        if (eol != null) { eyeOutLX = eol[0]; eyeOutLY = eol[1]; }
        if (eul != null) { eyeUpLX = eul[0]; eyeUpLY = eul[1]; }
        if (edl != null) { eyeDnLX = edl[0]; eyeDnLY = edl[1]; }
        if (eir != null) { eyeInRX = eir[0]; eyeInRY = eir[1]; }
        if (eor != null) { eyeOutRX = eor[0]; eyeOutRY = eor[1]; }
        if (eur != null) { eyeUpRX = eur[0]; eyeUpRY = eur[1]; }
        if (edr != null) { eyeDnRX = edr[0]; eyeDnRY = edr[1]; }
        if (!irisValid) {
            irisLX = leftEyeX; irisLY = leftEyeY;
            irisRX = rightEyeX; irisRY = rightEyeY;
        }
    }

    /**
     * 从 mesh 嘴唇内轮廓取上下边缘 Y。
     * mesh 点数不足时 lipInnerValid 保持 false。
     */
    public void refreshLipInnerFromMesh() {
        lipInnerValid = false;
        if (meshPointCount < 100) return;
        float minY = 1f, maxY = 0f;
        int n = 0;
        for (int idx : SutuiFaceMeshTopology.LIPS_INNER) {
            if (idx < 0 || idx >= MESH_MAX) continue;
            float py = meshXy[idx * 2 + 1];
            if (py <= 0.001f || py >= 0.999f) continue;
            minY = Math.min(minY, py);
            maxY = Math.max(maxY, py);
            n++;
        }
        if (n < 6) return;
        if (maxY - minY < 0.006f) return;
        lipInnerTopY = minY;
        lipInnerBotY = maxY;
        lipInnerValid = true;
    }

    /**
     * Null or unmappable points are skipped without using a slot, and points after OVAL_MAX are
     * ignored. The box is refit from the extents only if ≥8 points with nonzero spans were kept.
     * ovalCount is still updated when they were not.
     */
    public void setOvalFromPoints(android.graphics.PointF[] pts, float imgW, float imgH, boolean mirror) {
        ovalCount = 0;
        if (pts == null || imgW < 2 || imgH < 2) return;
        float minU = 1f, maxU = 0f, minV = 1f, maxV = 0f;
        int n = 0;
        for (android.graphics.PointF p : pts) {
            if (p == null || n >= OVAL_MAX) continue;
            float[] uv = toUv(p, imgW, imgH, mirror);
            if (uv == null) continue;
            ovalXy[n * 2] = uv[0];
            ovalXy[n * 2 + 1] = uv[1];
            minU = Math.min(minU, uv[0]);
            maxU = Math.max(maxU, uv[0]);
            minV = Math.min(minV, uv[1]);
            maxV = Math.max(maxV, uv[1]);
            n++;
        }
        ovalCount = n;
        if (n >= 8 && maxU > minU && maxV > minV) {
            // Example: u 0.3..0.7 and v 0.2..0.8 give cx 0.5, cy 0.5, hw 0.2, hh 0.3.
            faceCx = clamp01((minU + maxU) * 0.5f);
            faceCy = clamp01((minV + maxV) * 0.5f);
            faceHw = Math.max(0.08f, Math.min(0.92f, (maxU - minU) * 0.5f));
            faceHh = Math.max(0.10f, Math.min(0.95f, (maxV - minV) * 0.5f));
        }
    }

    /**
     * ML Kit 点与人脸框在分析图坐标系；结果为分析图 ROI 归一化 UV。
     * 缺失的点按人脸框估算。
     */
    public void setFromImagePoints(float imgW, float imgH, boolean mirror,
                                   Rect bounds,
                                   android.graphics.PointF eyeL, android.graphics.PointF eyeR,
                                   android.graphics.PointF mouth,
                                   android.graphics.PointF cheekL, android.graphics.PointF cheekR) {
        // On bad input only hasFace and ovalCount change; every other field keeps its value.
        if (imgW < 2 || imgH < 2 || bounds == null || bounds.width() < 8 || bounds.height() < 8) {
            hasFace = false;
            ovalCount = 0;
            return;
        }
        // Box center minus crop origin, divided by crop size. Example: crop at x 160, width 320,
        // center x 320 gives (320−160)/320 = 0.5; a box width of 160 gives hw 0.25.
        final int aw = activeCropW(imgW);
        final int ah = activeCropH(imgH);
        float cx = (bounds.centerX() - activeCropL()) / (float) aw;
        float cy = (bounds.centerY() - activeCropT()) / (float) ah;
        float hw = bounds.width() * 0.5f / (float) aw;
        float hh = bounds.height() * 0.5f / (float) ah;
        // Mirroring flips only the center. The half-sizes are symmetric and stay the same.
        if (mirror) cx = 1f - cx;
        faceCx = clamp01(cx);
        faceCy = clamp01(cy);
        faceHw = Math.max(0.08f, Math.min(0.92f, hw));
        faceHh = Math.max(0.10f, Math.min(0.95f, hh));

        // Each missing point is estimated from the box: eyes at ±0.35·hw and −0.25·hh, mouth at
        // +0.35·hh, cheeks at ±0.55·hw and +0.05·hh. Example: cx 0.5, hw 0.22 puts the left eye at
        // x 0.423.
        float[] uvL = toUv(eyeL, imgW, imgH, mirror);
        float[] uvR = toUv(eyeR, imgW, imgH, mirror);
        float[] uvM = toUv(mouth, imgW, imgH, mirror);
        float[] uvCl = toUv(cheekL, imgW, imgH, mirror);
        float[] uvCr = toUv(cheekR, imgW, imgH, mirror);
        if (uvL != null) {
            leftEyeX = uvL[0];
            leftEyeY = uvL[1];
        } else {
            leftEyeX = faceCx - faceHw * 0.35f;
            leftEyeY = faceCy - faceHh * 0.25f;
        }
        if (uvR != null) {
            rightEyeX = uvR[0];
            rightEyeY = uvR[1];
        } else {
            rightEyeX = faceCx + faceHw * 0.35f;
            rightEyeY = faceCy - faceHh * 0.25f;
        }
        if (uvM != null) {
            mouthX = uvM[0];
            mouthY = uvM[1];
        } else {
            mouthX = faceCx;
            mouthY = faceCy + faceHh * 0.35f;
        }
        if (uvCl != null) {
            cheekLX = uvCl[0];
            cheekLY = uvCl[1];
        } else {
            cheekLX = faceCx - faceHw * 0.55f;
            cheekLY = faceCy + faceHh * 0.05f;
        }
        if (uvCr != null) {
            cheekRX = uvCr[0];
            cheekRY = uvCr[1];
        } else {
            cheekRX = faceCx + faceHw * 0.55f;
            cheekRY = faceCy + faceHh * 0.05f;
        }
        // Set only after every anchor is written.
        hasFace = true;
    }

    private int activeCropL() {
        return cropW > 0 ? cropL : 0;
    }

    private int activeCropT() {
        return cropH > 0 ? cropT : 0;
    }

    /**
     * The ≥1 floor keeps the later divisions from dividing by zero.
     */
    private int activeCropW(float imgW) {
        return cropW > 0 ? cropW : Math.max(1, (int) imgW);
    }

    private int activeCropH(float imgH) {
        return cropH > 0 ? cropH : Math.max(1, (int) imgH);
    }

    /**
     * Subtracts the crop origin, divides by the crop size, applies the mirror, then clamps.
     * Example: x 240 in a crop at 160, width 320 gives 0.25, or 0.75 when mirrored. Points outside
     * the ROI end up on the 0 or 1 edge.
     */
    private float[] toUv(android.graphics.PointF p, float imgW, float imgH, boolean mirror) {
        if (p == null || imgW < 2 || imgH < 2) return null;
        float fx = (p.x - activeCropL()) / (float) activeCropW(imgW);
        float fy = (p.y - activeCropT()) / (float) activeCropH(imgH);
        if (mirror) fx = 1f - fx;
        return new float[]{clamp01(fx), clamp01(fy)};
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** 用 FACE_OVAL 轮廓点重算轮廓环与定位框（归一化）。 */
    public void refreshOvalFromMesh() {
        if (!hasFace || meshPointCount < 100) return;
        float minU = 1f, maxU = 0f, minV = 1f, maxV = 0f;
        int n = 0;
        for (int idx : SutuiFaceLandmarkFill.FACE_OVAL) {
            if (idx < 0 || idx >= MESH_MAX || n >= OVAL_MAX) continue;
            float u = meshXy[idx * 2];
            float v = meshXy[idx * 2 + 1];
            if (u <= 0.001f && v <= 0.001f) continue;
            ovalXy[n * 2] = u;
            ovalXy[n * 2 + 1] = v;
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
            n++;
        }
        ovalCount = n;
        if (n >= 8 && maxU > minU && maxV > minV) {
            faceCx = clamp01((minU + maxU) * 0.5f);
            faceCy = clamp01((minV + maxV) * 0.5f);
            faceHw = Math.max(0.08f, Math.min(0.92f, (maxU - minU) * 0.5f));
            faceHh = Math.max(0.10f, Math.min(0.95f, (maxV - minV) * 0.5f));
        }
    }

    /**
     * 从 mesh 刷新轮廓、五官锚点与定位框；mesh 缺失的点保留原值或按估算补全。
     */
    public void syncFeatureAnchorsFromMesh() {
        if (!hasFace || meshPointCount < 100) return;
        refreshOvalFromMesh();

        final float[] eyeL = meshAvg(159, 133, 33, 145);
        final float[] eyeR = meshAvg(386, 362, 263, 374);
        final float[] mouth = meshAvg(13, 14, 61, 291);
        final float[] nose = meshGet(1);
        final float[] chin = meshGet(152);
        final float[] browL = meshAvg(105, 107, 66, -1);
        final float[] browR = meshAvg(334, 336, 296, -1);
        final float[] cheekL = meshAvg(50, 187, 205, -1);
        final float[] cheekR = meshAvg(280, 411, 425, -1);
        final float[] jawL = meshAvg(172, 136, 150, 176);
        final float[] jawR = meshAvg(397, 365, 379, 400);
        final float[] templeL = meshAvg(54, 21, 162, -1);
        final float[] templeR = meshAvg(284, 251, 389, -1);

        if (eyeL != null) { leftEyeX = eyeL[0]; leftEyeY = eyeL[1]; }
        if (eyeR != null) { rightEyeX = eyeR[0]; rightEyeY = eyeR[1]; }

        // Read after the eye update. hh is floored at 0.10 so the fallback offsets never shrink to
        // nothing.
        final float eyeMidY = (leftEyeY + rightEyeY) * 0.5f;
        final float hh = Math.max(0.10f, faceHh);

        if (mouth != null) { mouthX = mouth[0]; mouthY = mouth[1]; }
        if (nose != null) { noseX = nose[0]; noseY = nose[1]; }
        if (chin != null) { chinX = chin[0]; chinY = chin[1]; }
        if (browL != null) { browLX = browL[0]; browLY = browL[1]; }
        if (browR != null) { browRX = browR[0]; browRY = browR[1]; }
        if (cheekL != null) {
            cheekLX = cheekL[0];
            cheekLY = cheekL[1];
        } else {
            // If every cheek slot is missing, the cheek is placed slightly outward of the eye and
            // 0.20·hh below the eye midline.
            cheekLX = leftEyeX - faceHw * 0.06f;
            cheekLY = eyeMidY + hh * 0.20f;
        }
        if (cheekR != null) {
            cheekRX = cheekR[0];
            cheekRY = cheekR[1];
        } else {
            cheekRX = rightEyeX + faceHw * 0.06f;
            cheekRY = eyeMidY + hh * 0.20f;
        }
        if (jawL != null) { jawLX = jawL[0]; jawLY = jawL[1]; }
        if (jawR != null) { jawRX = jawR[0]; jawRY = jawR[1]; }
        if (templeL != null) { templeLX = templeL[0]; templeLY = templeL[1]; }
        if (templeR != null) { templeRX = templeR[0]; templeRY = templeR[1]; }

        // 眼角、耳廓、额顶锚点
        final float[] eyeOL = meshAvg(33, 133, 7, -1);
        final float[] eyeOR = meshAvg(263, 362, 249, -1);
        final float[] earL = meshAvg(234, 127, 93, 132);
        final float[] earR = meshAvg(454, 356, 323, 361);
        if (eyeOL != null) { eyeOuterLX = eyeOL[0]; eyeOuterLY = eyeOL[1]; }
        if (eyeOR != null) { eyeOuterRX = eyeOR[0]; eyeOuterRY = eyeOR[1]; }
        if (earL != null) {
            earLX = earL[0];
            earLY = earL[1];
        } else {
            // The fallback uses the temple and jaw fields, which may still hold older values if
            // those mesh slots were missing. X is kept within [0.02, 0.98].
            earLX = Math.max(0.02f, templeLX - faceHw * 0.12f);
            earLY = (templeLY + jawLY) * 0.5f;
        }
        if (earR != null) {
            earRX = earR[0];
            earRY = earR[1];
        } else {
            earRX = Math.min(0.98f, templeRX + faceHw * 0.12f);
            earRY = (templeRY + jawRY) * 0.5f;
        }
        final float[] forehead = meshGet(10);
        if (forehead != null) {
            foreX = forehead[0];
            foreY = forehead[1];
        } else {
            // Fallback: midway between the eyes and 0.42·hh above the eye line, floored at 0.02.
            foreX = (leftEyeX + rightEyeX) * 0.5f;
            foreY = Math.max(0.02f, eyeMidY - hh * 0.42f);
        }
        // 定位框：10 额顶 ~ 152 下巴（含眉毛），耳廓（否则太阳穴）定宽
        if (forehead != null && chin != null) {
            float minV = Math.min(forehead[1], chin[1]);
            float maxV = Math.max(forehead[1], chin[1]);
            if (browL != null) minV = Math.min(minV, browL[1]);
            if (browR != null) minV = Math.min(minV, browR[1]);
            float cx = (forehead[0] + chin[0]) * 0.5f;
            if (earL != null && earR != null) {
                float spanW = Math.abs(earR[0] - earL[0]);
                faceHw = Math.max(0.12f, Math.min(0.48f, spanW * 0.5f));
                cx = (earL[0] + earR[0]) * 0.5f;
            } else if (templeL != null && templeR != null) {
                float spanW = Math.abs(templeR[0] - templeL[0]);
                faceHw = Math.max(0.12f, Math.min(0.48f, spanW * 0.52f));
                cx = (templeL[0] + templeR[0]) * 0.5f;
            }
            faceCx = clamp01(cx);
            faceCy = clamp01((minV + maxV) * 0.5f);
            faceHh = Math.max(0.10f, Math.min(0.95f, (maxV - minV) * 0.52f));
        }
    }

    /**
     * Returns a new array, or null for an out-of-range index or a slot with both values ≤0.001. A
     * real point at the very corner is therefore also treated as missing.
     */
    private float[] meshGet(int idx) {
        if (idx < 0 || idx >= MESH_MAX) return null;
        float u = meshXy[idx * 2];
        float v = meshXy[idx * 2 + 1];
        if (u <= 0.001f && v <= 0.001f) return null;
        return new float[]{u, v};
    }

    /**
     * Averages only the present points among up to four indices and returns null if none are
     * present. Example: (0.4,0.4) and (0.5,0.6) give (0.45,0.5).
     */
    private float[] meshAvg(int a, int b, int c, int d) {
        float su = 0f, sv = 0f;
        int n = 0;
        int[] ids = {a, b, c, d};
        for (int idx : ids) {
            if (idx < 0) continue;
            float[] p = meshGet(idx);
            if (p == null) continue;
            su += p[0];
            sv += p[1];
            n++;
        }
        if (n <= 0) return null;
        return new float[]{su / n, sv / n};
    }

    // ---- Regional anchors (nose/cheek are declared above) ----
    public volatile float chinX = 0.5f, chinY = 0.72f;
    public volatile float jawLX = 0.28f, jawLY = 0.68f;
    public volatile float jawRX = 0.72f, jawRY = 0.68f;
    public volatile float templeLX = 0.22f, templeLY = 0.40f;
    public volatile float templeRX = 0.78f, templeRY = 0.40f;
    public volatile float eyeOuterLX = 0.32f, eyeOuterLY = 0.42f;
    public volatile float eyeOuterRX = 0.68f, eyeOuterRY = 0.42f;
    public volatile float browLX = 0.38f, browLY = 0.36f;
    public volatile float browRX = 0.62f, browRY = 0.36f;
    /** 左右耳廓锚点。 */
    public volatile float earLX = 0.18f, earLY = 0.48f;
    public volatile float earRX = 0.82f, earRY = 0.48f;
    /** 额顶（mesh 10）。 */
    public volatile float foreX = 0.50f, foreY = 0.28f;

}
