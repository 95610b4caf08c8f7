/* Stand-in for MediaPipe's HandLandmarker (MediaPipe tasks are not served): no model runs, so it finds no hand. */
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.core.TaskRunner;

import java.util.ArrayList;

/** Accepts any readable, non-empty model asset and checks the calls; detection finds no hand. */
public class HandLandmarker implements AutoCloseable {
    private final TaskRunner runner;

    private HandLandmarker(TaskRunner runner) {
        this.runner = runner;
    }

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        if (options == null || options.baseOptions == null) throw new IllegalArgumentException("no base options");
        return new HandLandmarker(new TaskRunner(context, options.baseOptions.modelAssetPath(), options.runningMode));
    }

    /**
     * Always returns no hand in this stub, unlike MediaPipe, which runs the model. This stub also
     * lacks detectForVideo and detectAsync, so a task made in VIDEO or LIVE_STREAM mode can only
     * fail.
     */
    public HandLandmarkerResult detect(MPImage image) {
        runner.checkImage(image);
        return new HandLandmarkerResult(new ArrayList<>());
    }

    @Override
    public void close() {
        runner.close();
    }

    public static class HandLandmarkerOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;

        private HandLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            runningMode = b.runningMode;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.IMAGE;
            private int numHands = 1;

            public Builder setBaseOptions(BaseOptions v) { baseOptions = v; return this; }

            public Builder setRunningMode(RunningMode v) { runningMode = v; return this; }

            /**
             * numHands is only checked in build; this stub never limits a result by it.
             */
            public Builder setNumHands(int v) { numHands = v; return this; }

            public HandLandmarkerOptions build() {
                if (numHands < 1) throw new IllegalArgumentException("numHands must be at least 1");
                return new HandLandmarkerOptions(this);
            }
        }
    }
}
