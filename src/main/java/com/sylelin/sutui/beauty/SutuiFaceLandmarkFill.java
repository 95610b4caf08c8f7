/*
 * Maps a 478-entry landmark array (468 mesh points plus iris points) onto a SutuiFaceLandmarks
 * object through the single entry point fillFromIndexedPoints. Eye and mouth centres are averaged
 * by avgPoint and handed to setFromImagePoints. Selected points are then converted to UV with
 * publicToUv and written as anchors by the three setUvAnchor helpers. Oval, mesh and iris data are
 * set and the anchors synced before head pose and eye/mouth openness are derived from the eye,
 * nose and chin fields written earlier. A final vertical-centre check can clear the whole result.
 */
package com.sylelin.sutui.beauty;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * 将 478 个 mesh 点映射为 {@link SutuiFaceLandmarks} 的高级关键点字段。
 * 仅依赖 MediaPipe 索引。
 */
public final class SutuiFaceLandmarkFill {

    // ── MediaPipe FaceMesh 轮廓索引 ─────────────────────
    public static final int[] FACE_OVAL = {
            10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
            397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136,
            172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109
    };

    /**
     * The left/right pairs follow the code's own naming. IDX_EYE_OUTER_L/R repeat
     * IDX_LEFT/RIGHT_EYE_OUT (33 and 263), and cheek, chin and jaw indices also appear in
     * FACE_OVAL. Indices 468 and 473 exist only in arrays longer than 473.
     */
    public static final int IDX_LEFT_EYE = 159,
            IDX_LEFT_EYE_DN = 145,
            IDX_LEFT_EYE_IN = 133,
            IDX_LEFT_EYE_OUT = 33,
            IDX_RIGHT_EYE = 386,
            IDX_RIGHT_EYE_DN = 374,
            IDX_RIGHT_EYE_IN = 362,
            IDX_RIGHT_EYE_OUT = 263,
            IDX_NOSE = 1,
            IDX_CHIN = 152,
            IDX_MOUTH = 13,
            IDX_MOUTH_DN = 14,
            IDX_MOUTH_L = 61,
            IDX_MOUTH_R = 291,
            IDX_CHEEK_L = 234,
            IDX_CHEEK_R = 454,
            IDX_JAW_L = 172,
            IDX_JAW_R = 397,
            IDX_TEMPLE_L = 127,
            IDX_TEMPLE_R = 356,
            IDX_EYE_OUTER_L = 33,
            IDX_EYE_OUTER_R = 263,
            IDX_IRIS_L = 468,
            IDX_IRIS_R = 473;

    private SutuiFaceLandmarkFill() {}

    /**
     * 用 478 点（含虹膜）填充关键点、mesh、头部姿态与眼/嘴开合度；无有效人脸时返回 false。
     */
    public static boolean fillFromIndexedPoints(SutuiFaceLandmarks lm,
                                                PointF[] pts,
                                                float[] relZ,
                                                float relZSpanNorm,
                                                Rect crop,
                                                int rotatedW, int rotatedH,
                                                String engineTag,
                                                int meshPoints) {
        // Array lengths are not checked here. Later direct indexing reaches 454, so pts and relZ
        // need at least 455 entries, and relZ needs 468 whenever pts is longer than 468.
        if (lm == null || pts == null || relZ == null || crop == null
                || rotatedW < 2 || rotatedH < 2) {
            return false;
        }

        // avgPoint skips null entries, so one missing lid point still yields a centre. For
        // example, top (100,50), lower (100,60), inner (110,55) and outer (90,55) give (100,55).
        PointF eyeLC = avgPoint(pts, IDX_LEFT_EYE,
                IDX_LEFT_EYE_IN, IDX_LEFT_EYE_OUT, IDX_LEFT_EYE_DN);
        PointF eyeRC = avgPoint(pts, IDX_RIGHT_EYE,
                IDX_RIGHT_EYE_IN, IDX_RIGHT_EYE_OUT, IDX_RIGHT_EYE_DN);
        PointF mouthC = avgPoint(pts, IDX_MOUTH,
                IDX_MOUTH_DN, IDX_MOUTH_L, IDX_MOUTH_R);

        PointF el = eyeLC != null ? eyeLC : pts[IDX_LEFT_EYE_OUT];
        PointF er = eyeRC != null ? eyeRC : pts[IDX_RIGHT_EYE_OUT];
        PointF mo = mouthC != null ? mouthC : pts[IDX_MOUTH];
        PointF chL = pts[IDX_CHEEK_L];
        PointF chR = pts[IDX_CHEEK_R];
        PointF nose = pts[IDX_NOSE];
        PointF chin = pts[IDX_CHIN];

        lm.setFromImagePoints(rotatedW, rotatedH, false, crop, el, er, mo, chL, chR);
        // The count is capped because iris points are handled apart from the mesh; 478 becomes
        // 468.
        lm.meshPointCount = Math.min(meshPoints, 468);
        lm.engineTag = engineTag != null ? engineTag : "facelandmarker478";

        // 鼻尖/下巴 UV
        if (nose != null) {
            // A null UV leaves the previous nose values in place; the same holds for every
            // publicToUv use below.
            float[] uv = lm.publicToUv(nose, rotatedW, rotatedH, false);
            if (uv != null) {
                lm.noseX = uv[0];
                lm.noseY = uv[1];
            }
        }
        if (chin != null) {
            float[] uv = lm.publicToUv(chin, rotatedW, rotatedH, false);
            if (uv != null) {
                lm.chinX = uv[0];
                lm.chinY = uv[1];
            }
        }
        // 下颌/太阳穴/外眼角锚点
        setUvAnchorJaw(lm, pts[IDX_JAW_L], rotatedW, rotatedH, true);
        setUvAnchorJaw(lm, pts[IDX_JAW_R], rotatedW, rotatedH, false);
        setUvAnchorTemple(lm, pts[IDX_TEMPLE_L], rotatedW, rotatedH, true);
        setUvAnchorTemple(lm, pts[IDX_TEMPLE_R], rotatedW, rotatedH, false);
        setUvAnchorEyeOuter(lm, pts[IDX_EYE_OUTER_L], rotatedW, rotatedH, true);
        setUvAnchorEyeOuter(lm, pts[IDX_EYE_OUTER_R], rotatedW, rotatedH, false);

        // The oval keeps FACE_OVAL's order of 36 contour points; any out-of-range index leaves a
        // null slot for setOvalFromPoints.
        PointF[] oval = new PointF[FACE_OVAL.length];
        for (int i = 0; i < FACE_OVAL.length; i++) {
            int idx = FACE_OVAL[i];
            if (idx >= 0 && idx < pts.length) {
                oval[i] = pts[idx];
            }
        }
        lm.setOvalFromPoints(oval, rotatedW, rotatedH, false);

        // mesh 只取前 468 点，虹膜点单独处理
        PointF[] meshPts = pts;
        float[] meshRelZ = relZ;
        // Both arrays are truncated together so the iris entries never reach the mesh. Arrays of
        // 468 or fewer are passed through as they are.
        if (pts.length > 468) {
            meshPts = new PointF[468];
            meshRelZ = new float[468];
            System.arraycopy(pts, 0, meshPts, 0, 468);
            System.arraycopy(relZ, 0, meshRelZ, 0, 468);
        }
        lm.setMeshFromPoints(meshPts, meshRelZ, rotatedW, rotatedH, false);

        // 虹膜中心 468 / 473
        lm.irisValid = false;
        if (pts.length > IDX_IRIS_R) {
            PointF ilL = pts[IDX_IRIS_L];
            PointF ilR = pts[IDX_IRIS_R];
            if (ilL != null) {
                float[] u = lm.publicToUv(ilL, rotatedW, rotatedH, false);
                if (u != null) {
                    lm.irisLX = u[0];
                    lm.irisLY = u[1];
                    lm.irisValid = true;
                }
            }
            if (ilR != null) {
                float[] u = lm.publicToUv(ilR, rotatedW, rotatedH, false);
                if (u != null) {
                    lm.irisRX = u[0];
                    lm.irisRY = u[1];
                    lm.irisValid = true;
                }
            }
        }

        // 以顶点网格为准同步特征锚点
        lm.syncFeatureAnchorsFromMesh();
        // 按 mesh 重算美妆 ROI
        lm.refreshMakeupRoiFromMesh();

        // A missing cheek contributes 0 depth. For example, cheeks at -0.02 and -0.04 give -0.03,
        // but with the right cheek missing the result is -0.01.
        float zNose = relZ[IDX_NOSE];
        float zCheek = ((pts[IDX_CHEEK_L] != null ? relZ[IDX_CHEEK_L] : 0f)
                + (pts[IDX_CHEEK_R] != null ? relZ[IDX_CHEEK_R] : 0f)) * 0.5f;
        // Index 10 is the top of FACE_OVAL; brow minus chin is passed as the vertical depth
        // difference.
        float zBrow = pts[10] != null ? relZ[10] : 0f;
        float zChin = pts[IDX_CHIN] != null ? relZ[IDX_CHIN] : 0f;

        // Spans at or below 0.0001 are passed to estimatePose01 as having no usable depth.
        boolean hasZ = relZSpanNorm > 0.0001f;
        float[] pose = SutuiFaceMeshTopology.estimatePose01(
                lm.leftEyeX, lm.leftEyeY, lm.rightEyeX, lm.rightEyeY,
                lm.noseX, lm.noseY, lm.chinX, lm.chinY,
                zNose, zCheek, zBrow - zChin,
                pts[IDX_CHEEK_L] != null ? relZ[IDX_CHEEK_L] : 0f,
                pts[IDX_CHEEK_R] != null ? relZ[IDX_CHEEK_R] : 0f,
                hasZ);
        // The pose array is read in the order yaw, pitch, roll.
        lm.headYaw = pose[0];
        lm.headPitch = pose[1];
        lm.headRoll = pose[2];

        PointF upLip = pts[IDX_MOUTH];
        PointF lowLip = pts[IDX_MOUTH_DN];
        if (upLip != null && lowLip != null) {
            float[] ua = lm.publicToUv(upLip, rotatedW, rotatedH, false);
            float[] lb = lm.publicToUv(lowLip, rotatedW, rotatedH, false);
            if (ua != null && lb != null) {
                // The 0.04 floor keeps the ratio bounded when the eye centres nearly coincide.
                float interOcular = Math.max(0.04f, (float) Math.hypot(
                        lm.rightEyeX - lm.leftEyeX,
                        lm.rightEyeY - lm.leftEyeY));
                float gap = (float) Math.hypot(ua[0] - lb[0], ua[1] - lb[1]);
                // For example, an interOcular of 0.2 and a gap of 0.05 give a ratio of 0.25, and
                // (0.25 - 0.085) / 0.22 = 0.75. Ratios at or below 0.085 clamp to 0 and ratios at
                // or above 0.305 clamp to 1. Missing lip points leave mouthOpen unchanged.
                lm.mouthOpen = Math.max(0f, Math.min(1f, (gap / interOcular - 0.085f) / 0.22f));
            }
        }

        PointF lte = pts[IDX_LEFT_EYE];
        PointF lbe = pts[IDX_LEFT_EYE_DN];
        PointF rte = pts[IDX_RIGHT_EYE];
        PointF rbe = pts[IDX_RIGHT_EYE_DN];
        if (lte != null && lbe != null && rte != null && rbe != null) {
            float[] lt = lm.publicToUv(lte, rotatedW, rotatedH, false);
            float[] lb = lm.publicToUv(lbe, rotatedW, rotatedH, false);
            float[] rt = lm.publicToUv(rte, rotatedW, rotatedH, false);
            float[] rb = lm.publicToUv(rbe, rotatedW, rotatedH, false);
            if (lt != null && lb != null && rt != null && rb != null) {
                float interOcular = Math.max(0.04f, (float) Math.hypot(
                        lm.rightEyeX - lm.leftEyeX,
                        lm.rightEyeY - lm.leftEyeY));
                float openL = (float) Math.hypot(lt[0] - lb[0], lt[1] - lb[1]);
                float openR = (float) Math.hypot(rt[0] - rb[0], rt[1] - rb[1]);
                // A value of 1 is reached when the mean lid gap equals 18% of the inter-ocular
                // distance. For example, gaps of 0.006 and 0.008 with an interOcular of 0.2 give
                // 0.007 / 0.036 ≈ 0.19.
                lm.eyeOpen = Math.max(0f, Math.min(1f, (openL + openR) * 0.5f / (interOcular * 0.18f)));
            }
        }

        // Each brow averages three points; -1 makes avgPoint skip the fourth slot.
        PointF browL = avgPoint(pts, 105, 107, 66, -1);
        PointF browR = avgPoint(pts, 334, 336, 296, -1);
        if (browL != null) {
            float[] bl = lm.publicToUv(browL, rotatedW, rotatedH, false);
            if (bl != null) {
                lm.browLX = bl[0];
                lm.browLY = bl[1];
            }
        }
        if (browR != null) {
            float[] br = lm.publicToUv(browR, rotatedW, rotatedH, false);
            if (br != null) {
                lm.browRX = br[0];
                lm.browRY = br[1];
            }
        }

        // 唇形中点
        if (mo != null) {
            float[] mu = lm.publicToUv(mo, rotatedW, rotatedH, false);
            if (mu != null) {
                lm.mouthX = mu[0];
                lm.mouthY = mu[1];
            }
        }

        // A face centre outside the configured vertical band wipes all fields and reports no face.
        // Otherwise the result is whatever hasFace the setters above left.
        if (lm.faceCy < SutuiBeautyBuild.FACE_CY_REJECT_LO || lm.faceCy > SutuiBeautyBuild.FACE_CY_REJECT_HI) {
            lm.clear();
            return false;
        }
        return lm.hasFace;
    }

    /** 对非空点求平均；索引为负时跳过该项，全部为空返回 null。 */
    private static PointF avgPoint(PointF[] pts, int a, int b, int c, int d) {
        float sx = 0f, sy = 0f;
        int n = 0;
        // Only c and d are checked for -1; a and b must always be valid indices.
        if (pts[a] != null) {
            sx += pts[a].x;
            sy += pts[a].y;
            n++;
        }
        if (pts[b] != null) {
            sx += pts[b].x;
            sy += pts[b].y;
            n++;
        }
        if (c >= 0 && pts[c] != null) {
            sx += pts[c].x;
            sy += pts[c].y;
            n++;
        }
        if (d >= 0 && pts[d] != null) {
            sx += pts[d].x;
            sy += pts[d].y;
            n++;
        }
        if (n <= 0) return null;
        return new PointF(sx / n, sy / n);
    }

    /**
     * Writes jawL when left is true, otherwise jawR.
     */
    private static void setUvAnchorJaw(SutuiFaceLandmarks lm,
                                    PointF p, int rotatedW, int rotatedH, boolean left) {
        if (p == null) return;
        float[] uv = lm.publicToUv(p, rotatedW, rotatedH, false);
        if (uv == null) return;
        if (left) {
            lm.jawLX = uv[0];
            lm.jawLY = uv[1];
        } else {
            lm.jawRX = uv[0];
            lm.jawRY = uv[1];
        }
    }

    /**
     * Writes templeL when left is true, otherwise templeR.
     */
    private static void setUvAnchorTemple(SutuiFaceLandmarks lm,
                                          PointF p, int rotatedW, int rotatedH, boolean left) {
        if (p == null) return;
        float[] uv = lm.publicToUv(p, rotatedW, rotatedH, false);
        if (uv == null) return;
        if (left) {
            lm.templeLX = uv[0];
            lm.templeLY = uv[1];
        } else {
            lm.templeRX = uv[0];
            lm.templeRY = uv[1];
        }
    }

    /**
     * Writes eyeOuterL when left is true, otherwise eyeOuterR.
     */
    private static void setUvAnchorEyeOuter(SutuiFaceLandmarks lm,
                                            PointF p, int rotatedW, int rotatedH, boolean left) {
        if (p == null) return;
        float[] uv = lm.publicToUv(p, rotatedW, rotatedH, false);
        if (uv == null) return;
        if (left) {
            lm.eyeOuterLX = uv[0];
            lm.eyeOuterLY = uv[1];
        } else {
            lm.eyeOuterRX = uv[0];
            lm.eyeOuterRY = uv[1];
        }
    }

}
