package com.sylelin.sutui.beauty;

/**
 * Scene adaptation the renderer asks each frame: multipliers for denoise, sharpening and beauty
 * strength, and the preprocess and sharpen switches. Scene, luma and pose adaptation are off in
 * this build ({@link SutuiBeautyBuild#ALLOW_SCENE_LAB}, {@link SutuiBeautyBuild#ALLOW_LUMA_ADAPT},
 * {@link SutuiBeautyBuild#ALLOW_POSE_ADAPT} are false) and nothing feeds it scene data, so it
 * answers the neutral scene: every multiplier 1 and both switches on.
 */
final class SutuiRuntimeAdapt {

    /** Name of the scene the multipliers belong to. */
    String sceneKey() {
        return "neutral";
    }

    /** Face half-height of the last scene sample; 0 as no face was sampled. */
    float lastFaceHh() {
        return 0f;
    }

    boolean enablePreprocess() {
        return true;
    }

    float tnrSceneMul() {
        return 1f;
    }

    float sharpSceneMul() {
        return 1f;
    }

    boolean enableSharpen() {
        return true;
    }

    float strengthMul() {
        return 1f;
    }
}
