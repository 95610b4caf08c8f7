/* Stand-in for MediaPipe's BaseOptions (MediaPipe tasks are not served): where a task's model is. */
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    private final String modelAssetPath;

    private BaseOptions(String modelAssetPath) {
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the path itself in this stub, whereas MediaPipe's BaseOptions returns it wrapped in
     * an Optional.
     */
    public String modelAssetPath() { return modelAssetPath; }

    public static class Builder {
        private String modelAssetPath;

        public Builder setModelAssetPath(String path) {
            this.modelAssetPath = path;
            return this;
        }

        public BaseOptions build() {
            if (modelAssetPath == null || modelAssetPath.isEmpty()) {
                throw new IllegalArgumentException("no model asset path");
            }
            return new BaseOptions(modelAssetPath);
        }
    }
}
