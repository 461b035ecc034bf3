/*
 * Stand-in for ML Kit face detection, which no registry here serves and whose model cannot run
 * here. getClient always fails, so FacePresenceDetector runs its own legacy detector alone.
 */
package com.google.mlkit.vision.face;

/**
 * One detected face; the app only counts them.
 */
public final class Face {
    private Face() {
    }
}
