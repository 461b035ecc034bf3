package com.jaldeza.phone.model;

/**
 * One detected object: its lower-case label and score.
 */
public record VisionDetection(String label, float confidence) {
}
