/* Stand-in for MediaPipe's FaceLandmarkerResult (MediaPipe tasks are not served): faces found in one image. */
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;
import java.util.Optional;

public class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;
    private final Optional<List<List<Category>>> faceBlendshapes;
    private final Optional<List<float[]>> facialTransformationMatrixes;
    private final long timestampMs;

    FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks,
                         Optional<List<List<Category>>> faceBlendshapes,
                         Optional<List<float[]>> facialTransformationMatrixes,
                         long timestampMs) {
        this.faceLandmarks = faceLandmarks;
        this.faceBlendshapes = faceBlendshapes;
        this.facialTransformationMatrixes = facialTransformationMatrixes;
        this.timestampMs = timestampMs;
    }

    public List<List<NormalizedLandmark>> faceLandmarks() { return faceLandmarks; }

    public Optional<List<List<Category>>> faceBlendshapes() { return faceBlendshapes; }

    public Optional<List<float[]>> facialTransformationMatrixes() { return facialTransformationMatrixes; }

    public long timestampMs() { return timestampMs; }
}
