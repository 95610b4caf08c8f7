/* Stand-in for MediaPipe's FaceLandmarker (MediaPipe tasks are not served): no model runs, so it finds no face. */
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.core.TaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Accepts any readable, non-empty model asset and checks the calls as the real task does (running
 * mode, increasing video timestamps, not closed); detection finds no face, since no model runs.
 */
public class FaceLandmarker implements AutoCloseable {
    private final FaceLandmarkerOptions options;
    private final TaskRunner runner;

    private FaceLandmarker(FaceLandmarkerOptions options, TaskRunner runner) {
        this.options = options;
        this.runner = runner;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        if (options == null || options.baseOptions == null) throw new IllegalArgumentException("no base options");
        return new FaceLandmarker(options,
                new TaskRunner(context, options.baseOptions.modelAssetPath(), options.runningMode));
    }

    /**
     * Always returns an empty face list in this stub, unlike MediaPipe, which runs the model on
     * the image; only the closed, running-mode and null-image checks take place.
     */
    public FaceLandmarkerResult detect(MPImage image) {
        runner.checkImage(image);
        return noFace(0L);
    }

    /**
     * This stub finds no face in any frame either, unlike MediaPipe.
     */
    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        runner.checkVideo(image, timestampMs);
        return noFace(timestampMs);
    }

    @Override
    public void close() {
        runner.close();
    }

    private FaceLandmarkerResult noFace(long ts) {
        List<List<NormalizedLandmark>> faces = new ArrayList<>();
        Optional<List<List<Category>>> shapes = options.outputFaceBlendshapes
                ? Optional.of(new ArrayList<>()) : Optional.empty();
        Optional<List<float[]>> mats = options.outputFacialTransformationMatrixes
                ? Optional.of(new ArrayList<>()) : Optional.empty();
        return new FaceLandmarkerResult(faces, shapes, mats, ts);
    }

    public static class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final boolean outputFaceBlendshapes;
        final boolean outputFacialTransformationMatrixes;

        private FaceLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            runningMode = b.runningMode;
            outputFaceBlendshapes = b.outputFaceBlendshapes;
            outputFacialTransformationMatrixes = b.outputFacialTransformationMatrixes;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            /**
             * numFaces and the three confidences are only range-checked in build; unlike
             * MediaPipe, nothing here uses them to limit or filter faces.
             */
            private int numFaces = 1;
            private float minFaceDetectionConfidence = 0.5f;
            private float minFacePresenceConfidence = 0.5f;
            private float minTrackingConfidence = 0.5f;
            private boolean outputFaceBlendshapes;
            private boolean outputFacialTransformationMatrixes;

            public Builder setBaseOptions(BaseOptions v) { baseOptions = v; return this; }

            /**
             * LIVE_STREAM is accepted, but this stub has no detectAsync, unlike MediaPipe, so such
             * a task fails every detect call.
             */
            public Builder setRunningMode(RunningMode v) { runningMode = v; return this; }

            public Builder setNumFaces(int v) { numFaces = v; return this; }

            public Builder setMinFaceDetectionConfidence(float v) { minFaceDetectionConfidence = v; return this; }

            public Builder setMinFacePresenceConfidence(float v) { minFacePresenceConfidence = v; return this; }

            public Builder setMinTrackingConfidence(float v) { minTrackingConfidence = v; return this; }

            public Builder setOutputFaceBlendshapes(boolean v) { outputFaceBlendshapes = v; return this; }

            public Builder setOutputFacialTransformationMatrixes(boolean v) { outputFacialTransformationMatrixes = v; return this; }

            public FaceLandmarkerOptions build() {
                if (numFaces < 1) throw new IllegalArgumentException("numFaces must be at least 1");
                if (minFaceDetectionConfidence < 0f || minFaceDetectionConfidence > 1f
                        || minFacePresenceConfidence < 0f || minFacePresenceConfidence > 1f
                        || minTrackingConfidence < 0f || minTrackingConfidence > 1f) {
                    throw new IllegalArgumentException("confidence outside 0..1");
                }
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
