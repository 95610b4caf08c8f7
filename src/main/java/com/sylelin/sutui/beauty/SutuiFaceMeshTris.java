package com.sylelin.sutui.beauty;

/**
 * FaceMesh 468 点面片三角形（顶点为 mesh 下标 0..467）。
 * <p>
 * Plainest working form: a fan from the nose tip (1) over the face-oval ring
 * ({@link SutuiFaceLandmarkFill#FACE_OVAL}, in ring order from the forehead 10), one triangle per oval
 * edge, covering the whole face. {@link SutuiFaceMeshTopology#FACE_TRI_COUNT} names the size of the
 * full tessellation; this form has {@link #FACE_TRIS}.length / 3 triangles.
 */
final class SutuiFaceMeshTris {
    private SutuiFaceMeshTris() {}

    static final short[] FACE_TRIS = {
            1, 10, 338, 1, 338, 297, 1, 297, 332, 1, 332, 284, 1, 284, 251, 1, 251, 389,
            1, 389, 356, 1, 356, 454, 1, 454, 323, 1, 323, 361, 1, 361, 288, 1, 288, 397,
            1, 397, 365, 1, 365, 379, 1, 379, 378, 1, 378, 400, 1, 400, 377, 1, 377, 152,
            1, 152, 148, 1, 148, 176, 1, 176, 149, 1, 149, 150, 1, 150, 136, 1, 136, 172,
            1, 172, 58, 1, 58, 132, 1, 132, 93, 1, 93, 234, 1, 234, 127, 1, 127, 162,
            1, 162, 21, 1, 21, 54, 1, 54, 103, 1, 103, 67, 1, 67, 109, 1, 109, 10
    };
}
