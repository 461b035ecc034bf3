/*
 * Packs an EventRecord into one pipe-delimited line for a low-bandwidth radio link, reusing the
 * marker label from TornadoCotBuilder. Every free-text field is passed through sanitize, so
 * embedded pipes or newlines cannot shift the field positions.
 */
package com.jaldeza.phone.net;

import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;

import java.util.Locale;

public final class TornadoLoraPayloadBuilder {
    private static final String PREFIX = "TMRK1|";

    private TornadoLoraPayloadBuilder() {
    }

    public static String buildCompactMarkerText(String deviceCallsign, EventRecord record) {
        if (record == null) {
            // Keeps the same nine fields as the normal output, with placeholders.
            return PREFIX + "unknown|unknown|0|NOTE|0|0||SNDCAM ALERT|";
        }

        String sender = sanitize(deviceCallsign, 24, "unknown");
        GeoFix fix = record.geoFix();
        double lat = fix == null ? 0.0 : fix.lat();
        double lon = fix == null ? 0.0 : fix.lon();
        String hae = fix == null || fix.altMeters() == null ? "" : formatDecimal(fix.altMeters());
        String label = sanitize(TornadoCotBuilder.buildMarkerLabel(record), 48, "SNDCAM ALERT");
        String notes = sanitize(buildNotes(record), 48, "");

        // Field order after the prefix is event ID, sender, time in ms, kind, lat, lon, altitude
        // (empty when unknown), label, notes; the kind is always NOTE here.
        return PREFIX
                + sanitize(record.eventId(), 40, "event") + "|"
                + sender + "|"
                + record.eventTimeMs() + "|"
                + "NOTE|"
                + formatDecimal(lat) + "|"
                + formatDecimal(lon) + "|"
                + hae + "|"
                + label + "|"
                + notes;
    }

    private static String buildNotes(EventRecord record) {
        if (record == null || record.classification() == null) {
            return "class=unknown";
        }

        // A detected face takes precedence over the vision summary text.
        String visionHint = record.hasHumanFace()
                ? "face=yes"
                : (record.visionSummary() == null || record.visionSummary().isBlank() ? "vision=none" : ("vision=" + record.visionSummary()));
        return "class=" + record.classification().label()
                + " conf=" + String.format(Locale.US, "%.2f", record.classification().confidence())
                + " reason=" + record.eventReason()
                + " " + visionHint;
    }

    private static String sanitize(String value, int maxLen, String fallback) {
        // Pipes become '/' and line breaks become spaces; the result is cut to maxLen without any
        // marker, e.g. a 60-character label keeps its first 48.
        String clean = value == null ? "" : value.replace('|', '/').replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.isBlank()) {
            clean = fallback == null ? "" : fallback;
        }
        if (clean.length() > maxLen) {
            return clean.substring(0, maxLen);
        }
        return clean;
    }

    /**
     * Six decimals in Locale.US, e.g. 35.5 gives "35.500000"; NaN and infinities become "0".
     */
    private static String formatDecimal(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        return String.format(Locale.US, "%.6f", value);
    }
}
