package com.jaldeza.phone.model;

/**
 * A sound classification. confidenceMap is space-separated key=value text, the form that
 * TornadoCotBuilder and SettingsActivity read.
 */
public record ClassificationResult(
        String label,
        float confidence,
        boolean interesting,
        String confidenceMap
) {
    public static ClassificationResult of(String label, float confidence, boolean interesting, String confidenceMap) {
        return new ClassificationResult(label, confidence, interesting, confidenceMap);
    }
}
