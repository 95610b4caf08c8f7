/*
 * Declares the GL setup, release, reset and draw calls for a thin pass; setup and draw return
 * false.
 */
package com.sylelin.sutui.beauty;

/**
 * 瘦脸 GL pass 存根：所有方法均为空实现。
 */
final class SutuiFaceMeshThinPass {

    boolean ensureGl() {
        return false;
    }

    void releaseGl() {}

    void resetEma() {}

    boolean draw(SutuiFaceLandmarks lm, int destFbo, float intensity) {
        return false;
    }
}
