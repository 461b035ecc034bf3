package com.jaldeza.phone.model;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One event as it is stored and uploaded. The id joins the event time and a random suffix, and
 * the reason is the classification label. Vision fields start empty ("none", no face) and are
 * filled by withVision once the photo has been analysed.
 */
public record EventRecord(
        String eventId,
        long eventTimeMs,
        String eventReason,
        float peakDb,
        long triggerDurationMs,
        ClassificationResult classification,
        GeoFix geoFix,
        File photoFile,
        List<VisionDetection> visionDetections,
        String visionSummary,
        int faceCount,
        float faceMaxConfidence
) {
    public static EventRecord create(
            long eventTimeMs,
            float peakDb,
            long triggerDurationMs,
            ClassificationResult classification,
            GeoFix geoFix,
            File photoFile,
            List<VisionDetection> visionDetections
    ) {
        String reason = classification == null || classification.label() == null
                ? "sound"
                : classification.label();
        String id = "evt-" + eventTimeMs + "-" + UUID.randomUUID().toString().substring(0, 8);
        return new EventRecord(id, eventTimeMs, reason, peakDb, triggerDurationMs, classification,
                geoFix, photoFile, visionDetections, "none", 0, 0f);
    }

    public EventRecord withVision(String summary, int faces, float faceConfidence) {
        return new EventRecord(eventId, eventTimeMs, eventReason, peakDb, triggerDurationMs,
                classification, geoFix, photoFile, visionDetections, summary, faces, faceConfidence);
    }

    public List<VisionDetection> safeVisionDetections() {
        return visionDetections == null ? Collections.emptyList() : visionDetections;
    }

    public boolean hasHumanFace() {
        return faceCount > 0;
    }
}
