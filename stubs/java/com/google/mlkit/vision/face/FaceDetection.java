/*
 * Stand-in for ML Kit face detection, which no registry here serves and whose model cannot run
 * here. getClient always fails, so FacePresenceDetector runs its own legacy detector alone.
 */
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        // Always throws, unlike ML Kit, which returns a working FaceDetector.
        throw new UnsupportedOperationException("ML Kit face detection is not available in this build");
    }
}
