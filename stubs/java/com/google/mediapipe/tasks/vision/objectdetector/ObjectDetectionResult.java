/*
 * Stand-in for MediaPipe tasks-vision, which no registry here serves and whose models cannot run
 * here. ObjectDetector.createFromOptions always fails, so ImageObjectDetector reports
 * "detector_unavailable" as it does without a model.
 */
package com.google.mediapipe.tasks.vision.objectdetector;

import com.google.mediapipe.tasks.components.containers.Detection;

import java.util.List;

public record ObjectDetectionResult(List<Detection> detections) {
}
