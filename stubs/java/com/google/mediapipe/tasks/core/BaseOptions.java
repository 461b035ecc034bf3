/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves and whose models cannot run
 * here. ObjectDetector.createFromOptions always fails, so ImageObjectDetector reports
 * "detector_unavailable" as it does without a model.
 */
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    private BaseOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setModelAssetPath(String path) {
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
