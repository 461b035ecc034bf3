/*
 * Renders an EventRecord as a CoT-style XML marker and builds the short text label that both this
 * XML and TornadoLoraPayloadBuilder reuse. Heartbeat records are recognized by their
 * classification label and described from key=value pairs in the confidence map, and their marker
 * kind follows the reported battery level. All text put into attributes and element bodies passes
 * through the XML escaper.
 */
package com.jaldeza.phone.net;

import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TornadoCotBuilder {
    private TornadoCotBuilder() {
    }

    /**
     * The record must be non-null here, unlike buildMarkerLabel. Time, start and stale all use the
     * event time; with no fix, lat and lon become 0.0, and hae is emitted only when an altitude
     * exists.
     */
    public static String buildMarkerXml(String nodeCallsign, EventRecord record) {
        GeoFix fix = record.geoFix();
        String now = iso(record.eventTimeMs());
        String remarks = buildMarkerLabel(record);
        String markerKind = markerKind(record);
        return "<event version=\"2.0\" type=\"tornado.marker\" uid=\"" + safe(record.eventId()) + "\" time=\"" + now + "\" start=\"" + now + "\" stale=\"" + now + "\">"
                + "<point lat=\"" + (fix == null ? 0.0 : fix.lat()) + "\" lon=\"" + (fix == null ? 0.0 : fix.lon()) + "\""
                + (fix != null && fix.altMeters() != null ? " hae=\"" + fix.altMeters() + "\"" : "")
                + " ce=\"9999999\" le=\"9999999\"/>"
                + "<detail>"
                + "<contact callsign=\"" + safe(nodeCallsign) + "\"/>"
                + "<remarks>" + safe(remarks) + "</remarks>"
                + "<tornado kind=\"" + safe(markerKind) + "\"/>"
                + "</detail>"
                + "</event>";
    }

    public static String buildMarkerLabel(EventRecord record) {
        if (record == null) {
            return "SNDCAM ALERT";
        }

        // The label is trimmed and lowercased only for the heartbeat check; the non-heartbeat
        // label below uses it as stored.
        String classLabel = record.classification() == null || record.classification().label() == null
            ? ""
            : record.classification().label().trim().toLowerCase(Locale.US);
        // Missing keys get defaults, e.g. map "hb_type=pairing" yields "SNDCAM HB pairing bat=?%
        // net=none q=0".
        if ("heartbeat".equals(classLabel)) {
            String map = record.classification().confidenceMap();
            String battery = mapValue(map, "battery_pct", "?");
            String transport = mapValue(map, "transport", "none");
            String pending = mapValue(map, "pending", "0");
            String hbType = mapValue(map, "hb_type", "periodic");
            return "SNDCAM HB " + hbType + " bat=" + battery + "% net=" + transport + " q=" + pending;
        }
        // The first vision detection's label takes priority over the classification label, e.g.
        // peakDb -42.6 with label "dog" gives "SNDCAM dog dB=-43".
        String label = record.safeVisionDetections().isEmpty()
                ? (record.classification() == null ? "ALERT" : record.classification().label())
                : record.safeVisionDetections().get(0).label();
        return "SNDCAM " + label + " dB=" + Math.round(record.peakDb());
    }

    private static String markerKind(EventRecord record) {
        String classLabel = record == null || record.classification() == null || record.classification().label() == null
                ? ""
                : record.classification().label().trim().toLowerCase(Locale.US);
        // Battery 0–14 gives ENEMY and 15–29 gives WAYPOINT; missing, unparsable or 30+ gives
        // FRIEND. Non-heartbeat records are always NOTE.
        if ("heartbeat".equals(classLabel)) {
            String battery = mapValue(record.classification().confidenceMap(), "battery_pct", "-1");
            int pct = parseInt(battery, -1);
            if (pct >= 0 && pct < 15) {
                return "ENEMY";
            }
            if (pct >= 0 && pct < 30) {
                return "WAYPOINT";
            }
            return "FRIEND";
        }
        return "NOTE";
    }

    /**
     * Splits on whitespace and returns the first token's value for the key; "battery_pct=" with
     * nothing after it is skipped, so the fallback applies.
     */
    private static String mapValue(String confidenceMap, String key, String fallback) {
        if (confidenceMap == null || confidenceMap.isBlank() || key == null || key.isBlank()) {
            return fallback;
        }
        String needle = key + "=";
        for (String token : confidenceMap.split("\\s+")) {
            if (token.startsWith(needle) && token.length() > needle.length()) {
                return token.substring(needle.length());
            }
        }
        return fallback;
    }

    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String iso(long timeMs) {
        // A new formatter is built per call because SimpleDateFormat keeps mutable state that must
        // not be shared across threads; UTC matches the literal 'Z'.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeMs));
    }

    private static String safe(String s) {
        if (s == null) {
            return "";
        }
        // '&' is replaced first so the ampersands added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
