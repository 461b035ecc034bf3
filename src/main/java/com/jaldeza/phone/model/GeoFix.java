package com.jaldeza.phone.model;

/**
 * One position. altMeters is null when unknown; fromLastKnown marks a cached fix rather than a
 * fresh one.
 */
public record GeoFix(
        double lat,
        double lon,
        Double altMeters,
        float accuracyMeters,
        boolean fromLastKnown
) {
}
