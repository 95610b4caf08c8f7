/*
 * Defines the contract between the host camera code and a plugin-provided beauty renderer. The
 * host feeds camera frames in through a CameraX surface provider and a face analyzer, tunes the
 * look through the many effect setters, and reads state back through the getters and fillDebugMap.
 * Output can be handed to an encoder input surface or recorded to a file, with progress reported
 * through RecordCallback. The two nested callback interfaces run the other way: they let the
 * implementation tell the host when its surface is ready, and ask it to rebind the camera or redo
 * the preview layout.
 */
package com.sylelin.sutui.camera;

import android.content.Context;
import android.view.Surface;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;

import java.io.File;
import java.util.Map;

/**
 * 主包抽象：美颜预览。实现由美颜插件提供，经 BeautyPreviewBridgeLoader 反射加载。
 */
public interface BeautyPreviewBridge {

    /**
     * Implemented by the host and installed with setSurfaceReadyCallback; it receives a Surface
     * together with its width and height.
     */
    interface SurfaceReadyCallback {
        void onSurfaceReady(Surface surface, int width, int height);
    }

    /**
     * Implemented by the host and installed with setHostCallbacks, so the implementation can ask
     * the host to schedule a camera bind tagged with a source string, or to force the preview
     * cover layout.
     */
    interface HostCallbacks {
        void scheduleBindCamera(String source);

        void forcePreviewCoverLayout();
    }

    void setSurfaceReadyCallback(SurfaceReadyCallback callback);

    void setHostCallbacks(HostCallbacks callbacks);

    void applyBindDefaults(boolean frontCamera);

    void applyOpenCameraProductProfile();

    void applyCaptureOnlyProfile();

    void configureMirrorFlip(
            boolean front,
            boolean forceMirrorOff,
            boolean lockMirror,
            boolean forceFlipOff,
            float presetYBias,
            boolean freezeYBias);

    View getPreviewView();

    /**
     * CameraX provider to pass to Preview.setSurfaceProvider, so that preview frames are delivered
     * to the implementation.
     */
    Preview.SurfaceProvider getSurfaceProvider();

    void requestRender();

    void setCameraSize(int width, int height);

    void setEncodeSize(int width, int height);

    void setFrontCamera(boolean front);

    void setCaptureLandscape(boolean captureLandscape);

    void warmupAssets(Context context);

    void release();

    void releaseGl();

    /**
     * Returns a CameraX analyzer to set on an ImageAnalysis use case; isFaceAnalyzerReady,
     * setAnalyzeEveryN and faceEngineTag relate to the same face path.
     */
    ImageAnalysis.Analyzer createFaceAnalyzer(Context context);

    String faceEngineTag();

    boolean isFaceAnalyzerReady();

    void setAnalyzeEveryN(int value);

    void onFacingChanged();

    /**
     * The return value and encoderCallback are typed as Object, so this interface names no encoder
     * class. Callers must cast the result to whatever type the implementation returns.
     */
    Object createVideoEncoder(int width, int height, int bitRate, boolean withAudio, Object encoderCallback);

    /**
     * Receives an encoder's input Surface; stopEncode is its counterpart.
     */
    void startEncode(Surface inputSurface);

    void stopEncode();

    int getBeautyLevel();

    int getFilterStrength();

    String getFilterKey();

    int getCameraW();

    int getCameraH();

    boolean hasFace();

    float[] getFaceMeterSample();

    void setSkinTone(String mode, int strength);

    void setToneGlobal(int value);

    void setToneFace(int value);

    void setSmoothFull(int value);

    void setPinkGlow(int value);

    void setWaterGlow(int value);

    void setSmallFace(int value);

    void setFaceStabilize(boolean enable);

    void setEffectNode(String tag);

    void setMaskFeather(int px);

    void setMaskEnable(boolean enable);

    void setStylePreset(String key);

    void setFeatureBeauty(int browEnhance, int aegyoSal, int eyelid, int noseShadow, int cheekSmooth,
                          int foreSmooth, int jawContour, int cheekWhite, int lipGloss);

    void setFilterStrength(int value);

    /**
     * faceRestrict is a boxed Boolean, so callers may pass null. What null means is up to the
     * implementation.
     */
    void setBeautyParamsExt(int smooth, int white, int ruddy, int sharpen, int contrast, int saturation,
                            int vignette, int thinFace, int bigEye, int eyeBright, int narrowNose, int chin,
                            int lipstick, int blush, int whitenTeeth, int bgSoft, int highlight, int contour,
                            Boolean faceRestrict);

    void setSkinGrain(int value);

    void setClear(int value);

    void setMakeupKeys(String lipstick, String blush, String lipFinish, String blushStyle);

    void setMeshViz(boolean on);

    void setBeautyLevel(int value);

    void setRenderTierFlags(boolean allowTnr, boolean allowDynamicLight, boolean allowToneFbo, boolean allowAlbedoGpuHeavy);

    void setBlemishRetouch(int enable, int space, int strength, int protectRange, int spotSize);

    void fillDebugMap(Map<String, Object> map);

    void notifyNnPpReady(boolean ok);

    void scheduleNnWarmup(Context context, int delayMs, boolean allowReplace, boolean needFaceMesh,
                          boolean warmupFacemeshOnly);

    void setFilterKey(String key);

    /**
     * Records to outFile at the given size and bit rate, reporting start, finish and errors
     * through the callback; stopSessionRecord ends it.
     */
    void startSessionRecord(File outFile, int width, int height, int bitRate, boolean withAudio, RecordCallback callback);

    void stopSessionRecord();

    void setDeYellow(int value);

    void setMeshVizFlag(boolean on);

    void setSkinClean(int value);

    void setSkinElegant(int value);

    void setReshapeEnable(boolean enable);
    void setUnderEye(int value);
    void setSmilesFolds(int value);
    void setBodySoft(int value);

    void setBrowFade(int value);
    void setBeardFade(int value);
    void setHairDeepen(int value);
    void setTextureStrength(int value);
    void setTnrAmount(int value);
    void setFreqBands(int fine, int mid, int coarse);
    void setSmartLight(int value);
    void setFaceFill(int value);
    void setChromaSmooth(int value);
    void setFaceColor(int value);
    void setOilControl(int value);
    void setNoseRed(int value);

    /**
     * onFinished gives the written file's path and the duration in milliseconds; onError gives
     * only a message.
     */
    interface RecordCallback {
        void onStarted();

        void onFinished(String recordFilePath, long durationMs);

        void onError(String message);
    }
}
