/*
 * Estimates head pose by rigidly aligning a mean set of 3D model landmarks from SutuiFace3dmmPack
 * to the current face mesh points, then blends the resulting yaw, pitch and roll into the
 * SutuiFaceLandmarks pose fields. In update, pack landmarks are mapped to mesh points, kabschAlign
 * fits a rotation into lastR, extractEulerFromLastR turns it into scaled angles, and
 * blendPoseIntoFace mixes those in. setExternalR9 feeds a rotation in directly and takes the same
 * path from lastR onward. One lazily created instance reuses its unsynchronized buffers on every
 * call, and update does nothing until the pack has loaded.
 */
package com.sylelin.sutui.beauty;

import android.content.Context;

public final class SutuiFace3dmmFit {

    private final SutuiFace3dmmPack pack = SutuiFace3dmmPack.get();
    /**
     * Observed landmark coordinates, three floats per pack landmark, sized for 105 landmarks; a
     * NaN in the x slot marks a landmark with no usable mesh point.
     */
    private final float[] obs = new float[315];
    private final float[] model = new float[315];
    private final float[] aligned = new float[315];
    /**
     * Row-major 3x3 rotation from the latest successful fit or from setExternalR9; the Euler
     * angles are always derived from this array.
     */
    private final float[] lastR = new float[9];

    public float kabschYaw() { return lastEulerYaw; }
    public float kabschPitch() { return lastEulerPitch; }
    public float kabschRoll() { return lastEulerRoll; }
    /**
     * True once lastEuler* hold a pose; update clears it when the pack is not loaded or the face
     * is missing or too sparse, which stops blending until the next fit.
     */
    private boolean hasEuler;
    private float lastEulerYaw, lastEulerPitch, lastEulerRoll;

    public boolean hasEuler() { return hasEuler; }

    private static float clampPose(float v) {
        // Keeps every pose value in the range -1.5 to 1.5.
        return Math.max(-1.50f, Math.min(1.50f, v));
    }

    /**
     * Weight given to the fitted pose in the blend; the landmark's existing pose keeps the
     * remaining 0.42.
     */
    private static final float POSE_SRC_WEIGHT = 0.58f;

    /** 将 lastR 还原为归一化的 yaw/pitch/roll（与 {@link #blendPoseIntoFace} 同纲）。 */
    private void extractEulerFromLastR() {
        float r02 = lastR[2];
        float r12 = lastR[5];
        float r22 = lastR[8];
        // Yaw comes from row 0 and row 2 of column 2; flooring the denominator at 1e-5 keeps it
        // positive, so yaw stays strictly between -pi/2 and pi/2.
        float yRaw = (float) Math.atan2(r02, Math.max(1e-5f, r22));
        // Pitch uses the negated row-1 entry against the length of the other two column-2 entries.
        float pRaw = (float) Math.atan2(-r12,
                (float) Math.sqrt(r02 * r02 + r22 * r22));
        // Roll compares row 1 against row 0 in column 0, with the same positive floor.
        float rRaw = (float) Math.atan2(lastR[3],
                Math.max(1e-5f, lastR[0]));
        final float EW = 0.65f;
        final float RFAC = 0.60f;
        // Radians are rescaled and clamped: yaw 0.3 rad becomes 0.3 / 0.65 ≈ 0.46, and any yaw or
        // pitch past 0.975 rad or roll past 0.9 rad ends at the 1.5 limit.
        lastEulerYaw = clampPose(yRaw / EW);
        lastEulerPitch = clampPose(pRaw / EW);
        lastEulerRoll = clampPose(rRaw / RFAC);
        hasEuler = true;
    }

    /** 外部注入 3x3 旋转矩阵（行优先），正交化后更新欧拉角 */
    public void setExternalR9(float[] r) {
        if (r == null || r.length < 9) return;
        // Copies only the first nine values, leaving the caller's array untouched.
        System.arraycopy(r, 0, lastR, 0, 9);
        // Makes a slightly non-orthogonal input usable as a rotation before angles are read from
        // it.
        orthonormalize3(lastR);
        extractEulerFromLastR();
    }

    /** 以固定权重把 `lastEuler*` 混入当前 (yaw,pitch,roll)，并标记姿态来源。 */
    public void blendPoseIntoFace(SutuiFaceLandmarks L) {
        // No-op until a pose exists, and for missing or faceless landmarks.
        if (!hasEuler || L == null || !L.hasFace) return;
        float w = Math.max(0f, Math.min(1f, POSE_SRC_WEIGHT));
        float iw = 1f - w;
        // Example: headYaw 0.2 blended with fitted yaw 1.0 gives 0.2 × 0.42 + 1.0 × 0.58 = 0.664.
        L.headYaw = clampPose(L.headYaw * iw + lastEulerYaw * w);
        L.headPitch = clampPose(L.headPitch * iw + lastEulerPitch * w);
        L.headRoll = clampPose(L.headRoll * iw + lastEulerRoll * w);
        // Sets poseSrc to 1 on every blended face.
        L.poseSrc = 1;
    }

    private static SutuiFace3dmmFit INST;
    /**
     * Frame counter whose parity picks fit or reuse; when it overflows it wraps and still
     * alternates.
     */
    private int frameSkip;

    public static synchronized SutuiFace3dmmFit get() {
        if (INST == null) INST = new SutuiFace3dmmFit();
        return INST;
    }

    public boolean ensureLoaded(Context ctx) { return pack.ensureLoaded(ctx); }

    public void update(SutuiFaceLandmarks L) {
        // Requires a loaded pack and at least 100 mesh points; otherwise the stored pose is
        // dropped so stale angles are not blended in.
        if (!pack.loaded || L == null || !L.hasFace || L.meshPointCount < 100) {
            hasEuler = false;
            return;
        }
        // 隔帧重新拟合，其余帧沿用上次的姿态
        if ((++frameSkip & 1) != 0 && hasEuler) { blendPoseIntoFace(L); return; }
        int n = pack.nLmk;
        int live = 0;
        for (int i = 0; i < n; i++) {
            int mi = pack.mpLandmarkIdx[i];
            // A pack index that is negative or not below both the mesh count and 468 leaves that
            // landmark as NaN, so the fit skips it.
            if (mi >= 0 && mi < L.meshPointCount && mi < 468) {
                float x = L.meshXy[mi * 2], y = L.meshXy[mi * 2 + 1];
                float z = L.meshZ[mi];
                // Maps 0..1 image coordinates to -1..1 with y flipped so up is positive: x 0.75
                // becomes 0.5 and y 0.25 becomes 0.5; depth is used unchanged.
                obs[i * 3]     =  (x * 2f - 1f);
                obs[i * 3 + 1] = -(y * 2f - 1f);
                obs[i * 3 + 2] =  z;
                live++;
            } else {
                obs[i * 3] = Float.NaN;
            }
        }
        // With fewer than 40 live points the frame returns early, keeping the previous pose and
        // hasEuler as they were.
        if (live < 40) return;
        // Refreshes the model from the pack mean each fit; kabschAlign reads this array and writes
        // its aligned result into a separate array.
        System.arraycopy(pack.lmkMean, 0, model, 0, n * 3);
        if (!kabschAlign(model, obs, n, aligned, true)) return;
        extractEulerFromLastR();
        blendPoseIntoFace(L);
    }

    /**
     * Centers both point sets over the landmarks whose observation is not NaN, builds their
     * cross-covariance and spreads, scales by the spread ratio, and rotates the model onto the
     * observation. It returns false when fewer than 20 points are usable or the model spread is
     * near zero, in which case lastR and the output array stay untouched.
     */
    private boolean kabschAlign(float[] P, float[] Q, int n, float[] outPq, boolean setR) {
        float pc0 = 0, pc1 = 0, pc2 = 0, qc0 = 0, qc1 = 0, qc2 = 0;
        int c = 0;
        for (int i = 0; i < n; i++) {
            int b = i * 3;
            if (Float.isNaN(Q[b])) continue;
            pc0 += P[b]; pc1 += P[b + 1]; pc2 += P[b + 2];
            qc0 += Q[b]; qc1 += Q[b + 1]; qc2 += Q[b + 2];
            c++;
        }
        if (c < 20) return false;
        float ic = 1f / c;
        pc0 *= ic; pc1 *= ic; pc2 *= ic;
        qc0 *= ic; qc1 *= ic; qc2 *= ic;
        float va = 0, vb = 0;
        float c00 = 0, c01 = 0, c02 = 0;
        float c10 = 0, c11 = 0, c12 = 0;
        float c20 = 0, c21 = 0, c22 = 0;
        for (int i = 0; i < n; i++) {
            int b = i * 3;
            if (Float.isNaN(Q[b])) continue;
            float pd0 = P[b] - pc0, pd1 = P[b + 1] - pc1, pd2 = P[b + 2] - pc2;
            float qd0 = Q[b] - qc0, qd1 = Q[b + 1] - qc1, qd2 = Q[b + 2] - qc2;
            c00 += pd0 * qd0; c01 += pd0 * qd1; c02 += pd0 * qd2;
            c10 += pd1 * qd0; c11 += pd1 * qd1; c12 += pd1 * qd2;
            c20 += pd2 * qd0; c21 += pd2 * qd1; c22 += pd2 * qd2;
            va += pd0 * pd0 + pd1 * pd1 + pd2 * pd2;
        }
        // A near-zero model spread would make the scale divide by zero, so the fit is rejected.
        if (va < 1e-8f) return false;
        for (int i = 0; i < n; i++) {
            int b = i * 3;
            if (Float.isNaN(Q[b])) continue;
            float qd0 = Q[b] - qc0, qd1 = Q[b + 1] - qc1, qd2 = Q[b + 2] - qc2;
            vb += qd0 * qd0 + qd1 * qd1 + qd2 * qd2;
        }
        // Scale is the ratio of root spreads: model spread 4 and observed spread 1 give s =
        // sqrt(1/4) = 0.5.
        float s = (float) Math.sqrt(vb / va);
        float[] R = new float[9];
        R[0] = c00; R[1] = c10; R[2] = c20;
        R[3] = c01; R[4] = c11; R[5] = c21;
        R[6] = c02; R[7] = c12; R[8] = c22;
        // The cross-covariance P^T Q holds about C·R^T, so its transpose, once made orthonormal,
        // serves as the rotation taking the model onto the observation.
        orthonormalize3(R);
        // Transforms every model landmark, including ones with no observation, since only the
        // model array is read here.
        for (int i = 0; i < n; i++) {
            int b = i * 3;
            float xx = P[b]   - pc0, yy = P[b + 1] - pc1, zz = P[b + 2] - pc2;
            float u = R[0] * xx + R[1] * yy + R[2] * zz;
            float v = R[3] * xx + R[4] * yy + R[5] * zz;
            float w = R[6] * xx + R[7] * yy + R[8] * zz;
            outPq[b]   = s * u + qc0;
            outPq[b+1] = s * v + qc1;
            outPq[b+2] = s * w + qc2;
        }
        if (setR) System.arraycopy(R, 0, lastR, 0, 9);
        return true;
    }

    /** 按行做 Gram-Schmidt 正交化 */
    private static void orthonormalize3(float[] M) {
        norm3(M, 0);
        float d = M[0] * M[3] + M[1] * M[4] + M[2] * M[5];
        M[3] -= d * M[0]; M[4] -= d * M[1]; M[5] -= d * M[2];
        norm3(M, 3);
        d = M[0] * M[6] + M[1] * M[7] + M[2] * M[8];
        float e = M[3] * M[6] + M[4] * M[7] + M[5] * M[8];
        M[6] -= M[0] * d + M[3] * e;
        M[7] -= M[1] * d + M[4] * e;
        M[8] -= d * M[2] + e * M[5];
        norm3(M, 6);
    }

    private static void norm3(float[] M, int r) {
        float n = (float) Math.sqrt(M[r] * M[r] + M[r + 1] * M[r + 1] + M[r + 2] * M[r + 2]);
        // A near-zero row is replaced by the identity row for its position, so a zero row 1
        // becomes (0, 1, 0).
        if (n < 1e-8f) { M[r] = (r == 0) ? 1 : 0; M[r+1] = (r == 3) ? 1 : 0; M[r+2] = (r == 6) ? 1 : 0; return; }
        M[r] /= n; M[r + 1] /= n; M[r + 2] /= n;
    }
}
