package com.sylelin.sutui.beauty;

/**
 * 468 点 mesh 平滑与短时保持。
 * <p>
 * 驱动帧（质量合格）：稳定开关打开时按运动量与上一帧好 mesh 做 EMA，并保存快照。
 * 非驱动帧（无结果或质量差）：用快照保持最多 {@link SutuiBeautyBuild#MESH_EMPTY_HOLD_FRAMES} 帧
 * （近脸 faceHh ≥ {@link SutuiBeautyBuild#NEAR_FACE_HH} 时 {@link SutuiBeautyBuild#NEAR_FACE_HOLD_FRAMES} 帧），
 * 超时后返回 false，由调用方决定何时清空人脸。
 */
public final class SutuiLandmarkSmoother {

    /** Shared by every smoother; SutuiBeautyParams.setFaceStabilize pushes it here. */
    private static volatile boolean stabilizeEnabled = true;

    /** Weight of the new mesh when it barely moved; it rises to 1 as the motion reaches MOTION_FULL. */
    private static final float ALPHA_STILL = 0.35f;
    /** Mean point motion (UV units) at which the new mesh is taken as is, so real motion does not lag. */
    private static final float MOTION_FULL = 0.012f;

    private final float[] snapXy = new float[SutuiFaceLandmarks.MESH_MAX * 2];
    private final float[] snapZ = new float[SutuiFaceLandmarks.MESH_MAX];
    /** Points in the snapshot; 0 means no good mesh to hold. */
    private int snapCount;
    private float snapFaceHh;
    private int heldFrames;
    private boolean lastHeld;
    private boolean lastLost;

    public static void setStabilizeEnabled(boolean on) {
        stabilizeEnabled = on;
    }

    /**
     * driven: lm holds a good mesh for this frame; it is smoothed (when stabilising) and kept as the
     * snapshot, and true is returned. Not driven: the snapshot is written back into lm while the hold
     * lasts (true); after it, or with no snapshot, false is returned and the snapshot is dropped.
     */
    public synchronized boolean apply(SutuiFaceLandmarks lm, boolean driven) {
        if (lm == null) return false;
        if (driven) {
            int n = Math.min(lm.meshPointCount, SutuiFaceLandmarks.MESH_MAX);
            if (n <= 0) {
                lastHeld = false;
                lastLost = false;
                return true;
            }
            if (stabilizeEnabled && snapCount == n) {
                float motion = 0f;
                for (int i = 0; i < n * 2; i++) motion += Math.abs(lm.meshXy[i] - snapXy[i]);
                motion /= n * 2;
                float a = Math.max(ALPHA_STILL, Math.min(1f, motion / MOTION_FULL));
                for (int i = 0; i < n * 2; i++) lm.meshXy[i] = snapXy[i] + (lm.meshXy[i] - snapXy[i]) * a;
                for (int i = 0; i < n; i++) lm.meshZ[i] = snapZ[i] + (lm.meshZ[i] - snapZ[i]) * a;
            }
            System.arraycopy(lm.meshXy, 0, snapXy, 0, n * 2);
            System.arraycopy(lm.meshZ, 0, snapZ, 0, n);
            snapCount = n;
            snapFaceHh = lm.faceHh;
            heldFrames = 0;
            lastHeld = false;
            lastLost = false;
            return true;
        }
        int limit = snapFaceHh >= SutuiBeautyBuild.NEAR_FACE_HH
                ? SutuiBeautyBuild.NEAR_FACE_HOLD_FRAMES
                : SutuiBeautyBuild.MESH_EMPTY_HOLD_FRAMES;
        if (snapCount > 0 && heldFrames < limit) {
            heldFrames++;
            System.arraycopy(snapXy, 0, lm.meshXy, 0, snapCount * 2);
            System.arraycopy(snapZ, 0, lm.meshZ, 0, snapCount);
            lm.meshPointCount = snapCount;
            lastHeld = true;
            lastLost = false;
            return true;
        }
        // The hold ran out (or there was never a good mesh): the mesh is lost until the next driven frame.
        lastLost = snapCount > 0 || lastLost;
        snapCount = 0;
        lastHeld = false;
        return false;
    }

    public synchronized void reset() {
        snapCount = 0;
        snapFaceHh = 0f;
        heldFrames = 0;
        lastHeld = false;
        lastLost = false;
    }

    /** The last apply wrote the held snapshot into the landmarks. */
    public synchronized boolean lastMeshHeld() {
        return lastHeld;
    }

    /** The hold ran out and no driven frame came since. */
    public synchronized boolean lastMeshLost() {
        return lastLost;
    }
}
