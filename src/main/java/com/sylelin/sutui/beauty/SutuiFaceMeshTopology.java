/*
 * Index tables for a 468-point face mesh: single landmark indices, contour arrays for lips,
 * cheeks, eyes and brows, and the shared triangle list. buildStripTris and buildFanTris produce
 * triangle index lists over a vertex array the caller lays out in a fixed order. estimatePose01
 * turns eye, nose and chin positions into clamped yaw, pitch and roll; its two shorter overloads
 * pass zeros and forward to the full one.
 */
package com.sylelin.sutui.beauty;

/**
 * FaceMesh 468 点面片拓扑（标准索引）与区域划分。
 */
public final class SutuiFaceMeshTopology {
    private SutuiFaceMeshTopology() {}

    public static final int POINT_COUNT = 468;
    public static final int FACE_TRI_COUNT = 852;

    /**
     * The two eye-center indices are 468 and 473, at or past POINT_COUNT, so they can only be read
     * from landmark arrays longer than 468 entries.
     */
    public static final int EYE_L_CENTER = 468;
    public static final int EYE_R_CENTER = 473;
    public static final int CHEEK_L_CENTER = 50;
    public static final int CHEEK_R_CENTER = 280;
    public static final int TEMPLE_L = 127;
    public static final int TEMPLE_R = 356;
    public static final int CHIN_TIP = 152;
    public static final int EYE_L_FALLBACK = 159;
    public static final int EYE_R_FALLBACK = 386;

    /** 内唇轮廓 */
    public static final int[] LIPS_INNER = {
            78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308, 415, 310, 311, 312, 13, 82, 81, 80, 191
    };
    /** 外唇轮廓 */
    public static final int[] LIPS_OUTER = {
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0, 37, 39, 40, 185
    };
    public static final int[] CHEEK_L = {50, 101, 118, 187, 205, 36, 142};
    public static final int[] CHEEK_R = {280, 330, 347, 411, 425, 266, 371};
    public static final int[] THIN_OVAL_L = {234, 93, 132, 58, 172, 136, 150, 150};
    public static final int[] THIN_OVAL_R = {454, 323, 361, 288, 397, 365, 379, 379};

    /** 上唇外/内圈四边形带（左→右） */
    public static final int[] LIP_UPPER_OUTER = {61, 185, 40, 39, 37, 0, 267, 269, 270, 409, 291};
    public static final int[] LIP_UPPER_INNER = {78, 191, 80, 81, 82, 13, 312, 311, 310, 415, 308};
    /** 下唇外/内圈四边形带（左→右） */
    public static final int[] LIP_LOWER_OUTER = {61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291};
    public static final int[] LIP_LOWER_INNER = {78, 95, 88, 178, 87, 14, 317, 402, 318, 324, 308};

    /** 左右脸颊外圈 */
    public static final int[] CHEEK_L_RING = {101, 118, 119, 100, 142, 203, 206, 216, 207, 187, 147, 123, 116, 117};
    public static final int[] CHEEK_R_RING = {330, 347, 348, 329, 371, 423, 426, 436, 427, 411, 376, 352, 345, 346};

    /** 眼区 ring */
    public static final int[] EYE_L_RING = {33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246};
    public static final int[] EYE_R_RING = {263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466};

    /** 眉区参考点 */
    public static final int[] BROW_L_UPPER = {70, 63, 105, 66, 107};
    public static final int[] BROW_L_LOWER = {46, 53, 52, 65, 55};
    public static final int[] BROW_R_UPPER = {300, 293, 334, 296, 336};
    public static final int[] BROW_R_LOWER = {276, 283, 282, 295, 285};

    /**
     * Assigns the array reference, so this field and SutuiFaceMeshTris.FACE_TRIS are the same
     * array and writes through either are seen by both.
     */
    public static final short[] FACE_TRIS = SutuiFaceMeshTris.FACE_TRIS;

    /** outer[i] 与 inner[i] 间的 strip 三角形，顶点为 UV 词 index。 */
    public static int[] buildStripTris(int n) {
        int[] out = new int[n * 6];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int p = i + 1, b = n + 1 + i;
            out[k++] = i; out[k++] = p; out[k++] = b;
            out[k++] = p; out[k++] = b + 1; out[k++] = b;
        }
        return out;
    }

    /** 中心到 rim 的扇形三角剖分。 */
    public static int[] buildFanTris(int n) {
        int[] t = new int[n * 3];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int rim1 = (i + 1) % n + 1;
            t[k++] = 0; t[k++] = i + 1; t[k++] = rim1;
        }
        return t;
    }

    /**
     * 从 UV 估计人脸 yaw / pitch / roll。
     */
    public static float[] estimatePose01(
            float lx, float ly, float rx, float ry, float nx, float ny, float chinX, float chinY) {
        return estimatePose01(lx, ly, rx, ry, nx, ny, chinX, chinY, 0, 0, 0, false);
    }

    public static float[] estimatePose01(
            float lx, float ly, float rx, float ry, float nx, float ny, float chinX, float chinY,
            float noseDepth, float cheekDepth, float browChinDepth, boolean hasLandmarks3d) {
        return estimatePose01(lx, ly, rx, ry, nx, ny, chinX, chinY, noseDepth, cheekDepth, browChinDepth, 0, 0, hasLandmarks3d);
    }

    /**
     * 有 3D 数据时合并深度 yaw/pitch。
     * <p>返回归一化 [-1.5, 1.5]，roll 已除以 0.6 rad。</p>
     */
    public static float[] estimatePose01(
            float lx, float ly, float rx, float ry, float nx, float ny, float chinX, float chinY,
            float noseDepth, float cheekDepth, float browChinDepth,
            float leftCheekDepth, float rightCheekDepth, boolean hasLandmarks3d) {
        float eyeMx = (lx + rx) * 0.5f;
        float eyeMy = (ly + ry) * 0.5f;
        // Flooring the eye distance at 1e-4 keeps the divisions below finite when both eye points
        // coincide.
        float eyeDist = Math.max(1.0e-4f, (float) Math.hypot(rx - lx, ry - ly));
        // Measures the nose offset from the eye midpoint in units of eye distance. With eyes at
        // (0.4,0.5) and (0.6,0.5) and the nose at x=0.511, eyeDist is 0.2 and yaw is 0.011/0.11 =
        // 0.1.
        float yaw = (nx - eyeMx) / (eyeDist * 0.55f);
        float pitch = (ny - eyeMy) / (eyeDist * 0.7f);
        // Roll is the eye-line angle in radians. Dividing by 0.6 maps 0.6 rad to 1.0, and the
        // clamp saturates it beyond 0.9 rad.
        float roll = (float) Math.atan2(ry - ly, rx - lx);
        if (hasLandmarks3d) {
            // The cheek-depth difference is weighted by 1.05*0.62, which is about 0.651.
            float yaw3d = (noseDepth - cheekDepth) * 0.55f + (leftCheekDepth - rightCheekDepth) * 1.05f * 0.62f;
            float pitch3d = browChinDepth * 0.95f;
            // The 2D estimate and the depth term are blended with weights 0.42/0.58 for yaw and
            // 0.48/0.52 for pitch; without 3D data the 2D values pass through unchanged.
            yaw = yaw * 0.42f + yaw3d * 0.58f;
            pitch = pitch * 0.48f + pitch3d * 0.52f;
        }
        return new float[]{
                clamp(yaw, -1.5f, 1.5f),
                clamp(pitch, -1.5f, 1.5f),
                clamp(roll / 0.6f, -1.5f, 1.5f)
        };
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
