package com.jaldeza.phone.model;

public record FaceDetectionResult(int faceCount, float maxConfidence) {
    public boolean hasHumanFace() {
        return faceCount > 0;
    }
}
