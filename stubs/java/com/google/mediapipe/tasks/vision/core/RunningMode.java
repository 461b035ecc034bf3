/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves and whose models cannot run
 * here. ObjectDetector.createFromOptions always fails, so ImageObjectDetector reports
 * "detector_unavailable" as it does without a model.
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE
}
