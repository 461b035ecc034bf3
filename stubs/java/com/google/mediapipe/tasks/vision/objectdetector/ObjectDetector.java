/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves and whose models cannot run
 * here. ObjectDetector.createFromOptions always fails, so ImageObjectDetector reports
 * "detector_unavailable" as it does without a model.
 */
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

public final class ObjectDetector {
    private ObjectDetector() {
    }

    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        throw new UnsupportedOperationException("MediaPipe object detection is not available in this build");
    }

    public ObjectDetectionResult detect(MPImage image) {
        throw new UnsupportedOperationException("MediaPipe object detection is not available in this build");
    }

    public void close() {
    }

    public static final class ObjectDetectorOptions {
        private ObjectDetectorOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setRunningMode(RunningMode mode) {
                return this;
            }

            public Builder setMaxResults(int maxResults) {
                return this;
            }

            public Builder setScoreThreshold(float threshold) {
                return this;
            }

            public ObjectDetectorOptions build() {
                return new ObjectDetectorOptions();
            }
        }
    }
}
