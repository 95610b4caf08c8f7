/* Stand-in for MediaPipe's HandLandmarkerResult (MediaPipe tasks are not served): hands found in one image. */
package com.google.mediapipe.tasks.vision.handlandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

public class HandLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;

    HandLandmarkerResult(List<List<NormalizedLandmark>> landmarks) {
        this.landmarks = landmarks;
    }

    /** 21 points per hand found. */
    public List<List<NormalizedLandmark>> landmarks() { return landmarks; }
}
