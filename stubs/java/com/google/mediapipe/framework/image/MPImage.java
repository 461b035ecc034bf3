/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves and whose models cannot run
 * here. ObjectDetector.createFromOptions always fails, so ImageObjectDetector reports
 * "detector_unavailable" as it does without a model.
 */
package com.google.mediapipe.framework.image;

import java.io.Closeable;

public final class MPImage implements Closeable {
    MPImage() {
    }

    @Override
    public void close() {
    }
}
