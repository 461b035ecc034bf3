/*
 * Stores each event in its own folder under the app's private files directory. Each folder holds
 * event.json, optional CoT marker and upload payload files, and an upload.status text file that
 * holds the live upload state. persist writes a folder as PENDING and then prunes, markUploaded
 * and markFailed overwrite only the status file, and listPendingUploads reads folders back oldest
 * first for retry. A status beginning with UPLOADED, SUPPRESSED or DROPPED counts as finished, and
 * anything else counts as pending, including a missing or empty status file. Read and write
 * failures are logged rather than thrown.
 */
package com.jaldeza.phone.net;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaldeza.phone.model.AppSettings;
import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class LocalEventStore {

    private static final String TAG = "LocalEventStore";

    private final Context appContext;

    public LocalEventStore(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void persist(@Nullable EventRecord record, @Nullable String cotXml, @Nullable String uploadPayloadJson) {
        if (record == null) return;

        // Directory creation failures are only logged. The writes below then fail and are logged
        // one by one, so persist does not throw for I/O errors.
        File baseDir = new File(appContext.getFilesDir(), "events");
        if (!baseDir.exists() && !baseDir.mkdirs()) {
            Log.w(TAG, "Failed to create events dir: " + baseDir);
        }

        // The event ID is sanitized into the folder name, so evt:12/3 becomes evt_12_3.
        // markUploaded and markFailed apply the same mapping so they reach this folder.
        File eventDir = new File(baseDir, safeFileName(record.eventId()));
        if (!eventDir.exists() && !eventDir.mkdirs()) {
            Log.w(TAG, "Failed to create event dir: " + eventDir);
        }

        File eventJson = new File(eventDir, "event.json");
        writeText(eventJson, toJson(record));

        if (cotXml != null && !cotXml.isBlank()) {
            File marker = new File(eventDir, "tornado_marker.cot.xml");
            writeText(marker, cotXml);
        }
        if (uploadPayloadJson != null && !uploadPayloadJson.isBlank()) {
            File payload = new File(eventDir, "upload_payload.json");
            writeText(payload, uploadPayloadJson);
        }

        // Writing PENDING resets any earlier status if the same event ID is persisted again.
        // Pruning then runs with this new folder already counted against the limits.
        File status = new File(eventDir, "upload.status");
        writeText(status, "PENDING");
        pruneEventStore();
    }

    /**
     * A non-null body is stored in place of the word UPLOADED. Whether listPendingUploads later
     * skips the event therefore depends on that body starting with UPLOADED, SUPPRESSED or
     * DROPPED. The folder is not created here, so for an unknown ID the write fails and is only
     * logged.
     */
    public void markUploaded(@Nullable String eventId, @Nullable String body) {
        if (eventId == null || eventId.isBlank()) return;
        File eventDir = new File(new File(appContext.getFilesDir(), "events"), safeFileName(eventId));
        File status = new File(eventDir, "upload.status");
        writeText(status, body == null ? "UPLOADED" : body);
    }

    /**
     * As with markUploaded, the body replaces FAILED. Any status without a finished prefix leaves
     * the event in the pending list, so a failed event is offered again.
     */
    public void markFailed(@Nullable String eventId, @Nullable String body) {
        if (eventId == null || eventId.isBlank()) return;
        File eventDir = new File(new File(appContext.getFilesDir(), "events"), safeFileName(eventId));
        File status = new File(eventDir, "upload.status");
        writeText(status, body == null ? "FAILED" : body);
    }

    /**
     * Returns up to maxCount pending events, ordered by folder modification time with the oldest
     * first, and a maxCount of zero or less gives an empty list. Folders with no
     * upload_payload.json, a finished status or a blank payload are skipped. The returned eventId
     * is the sanitized folder name, which maps to itself when passed back to markUploaded.
     */
    @NonNull
    public List<PendingUpload> listPendingUploads(int maxCount) {
        ArrayList<PendingUpload> out = new ArrayList<>();
        File baseDir = new File(appContext.getFilesDir(), "events");
        File[] dirs = baseDir.listFiles(File::isDirectory);
        if (dirs == null) return out;
        Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));

        for (File eventDir : dirs) {
            if (out.size() >= maxCount) break;
            File statusFile = new File(eventDir, "upload.status");
            File payloadFile = new File(eventDir, "upload_payload.json");
            if (!payloadFile.exists()) continue;
            String status = readText(statusFile);
            if (status.startsWith("UPLOADED") || status.startsWith("SUPPRESSED") || status.startsWith("DROPPED")) continue;
            String payload = readText(payloadFile);
            if (payload.isBlank()) continue;
            out.add(new PendingUpload(eventDir.getName(), payload));
        }
        return out;
    }

    /**
     * Makes two passes. The first deletes whole folders beyond the event cap. The second marks the
     * oldest pending events as dropped until the pending cap holds. Each cap is raised to at least
     * its floor of 50 events and 20 pending, whatever AppSettings holds.
     */
    private void pruneEventStore() {
        try {
            int maxEvents = AppSettings.EVENT_STORE_MAX_ITEMS;
            int maxPending = AppSettings.EVENT_STORE_MAX_PENDING_ITEMS;
            int minEvents = 50;
            int minPending = 20;
            File baseDir = new File(appContext.getFilesDir(), "events");
            File[] dirs = baseDir.listFiles(File::isDirectory);
            if (dirs == null || dirs.length == 0) return;
            Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));

            int total = dirs.length;
            // Example: with 60 folders and a cap that resolves to 50, excess is 10 and the 10
            // oldest folders are deleted. A zero or negative excess runs the loop zero times.
            int excess = total - Math.max(minEvents, maxEvents);
            for (int i = 0; i < excess; i++) {
                deleteRecursively(dirs[i]);
            }

            // The directory is listed again because the first pass may have deleted folders still
            // held in the old array.
            dirs = baseDir.listFiles(File::isDirectory);
            if (dirs == null || dirs.length == 0) return;
            Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));

            int pending = 0;
            for (File dir : dirs) {
                File status = new File(dir, "upload.status");
                String st = readText(status);
                boolean terminal = st.startsWith("UPLOADED") || st.startsWith("SUPPRESSED") || st.startsWith("DROPPED");
                if (!terminal) {
                    pending++;
                }
            }
            int pendingExcess = pending - Math.max(minPending, maxPending);
            if (pendingExcess <= 0) return;

            for (File dir : dirs) {
                if (pendingExcess <= 0) break;
                File status = new File(dir, "upload.status");
                String st = readText(status);
                boolean terminal = st.startsWith("UPLOADED") || st.startsWith("SUPPRESSED") || st.startsWith("DROPPED");
                if (terminal) continue;
                // The DROPPED_QUEUE prefix makes the event finished for listPendingUploads and for
                // later prune runs. The folder and its JSON stay, but the photo named in
                // event.json is deleted.
                writeText(status, "DROPPED_QUEUE " + System.currentTimeMillis());
                File photo = findPhotoFile(dir);
                if (photo != null && photo.exists() && !photo.delete()) {
                    Log.w(TAG, "Failed deleting dropped photo " + photo);
                }
                pendingExcess--;
            }
        } catch (Throwable t) {
            Log.w(TAG, "pruneEventStore failed", t);
        }
    }

    /**
     * Recovers the photo path by text search in event.json rather than with a JSON parser. It
     * finds the photoPath key, skips that key's 12 characters, takes the text between the next two
     * double quotes, and turns the doubled backslashes written by escape back into single ones.
     * Any read or parse problem yields null.
     */
    @Nullable
    private static File findPhotoFile(@Nullable File eventDir) {
        if (eventDir == null || !eventDir.exists()) return null;
        File eventJson = new File(eventDir, "event.json");
        if (!eventJson.exists()) return null;
        try {
            String body = new String(Files.readAllBytes(eventJson.toPath()), StandardCharsets.UTF_8);
            int idx = body.indexOf("\"photoPath\":");
            if (idx < 0) return null;
            int q1 = body.indexOf('"', idx + 12);
            if (q1 < 0) return null;
            int q2 = body.indexOf('"', q1 + 1);
            if (q2 <= q1) return null;
            String path = body.substring(q1 + 1, q2).replace("\\\\", "\\");
            if (path.isBlank() || "null".equalsIgnoreCase(path)) return null;
            return new File(path);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Children are deleted depth first because File.delete fails on a non-empty directory. A
     * failed delete is logged and the walk continues.
     */
    private static void deleteRecursively(@Nullable File target) {
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursively(c);
                }
            }
        }
        if (!target.delete()) {
            Log.w(TAG, "Failed deleting " + target);
        }
    }

    private void writeText(@NonNull File file, @Nullable String text) {
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Log.w(TAG, "Failed writing " + file, ex);
        }
    }

    /**
     * A missing or unreadable file reads as an empty string, which status checks treat as pending.
     */
    @NonNull
    private String readText(@NonNull File file) {
        if (!file.exists()) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Log.w(TAG, "Failed reading " + file, ex);
            return "";
        }
    }

    /**
     * Builds event.json by hand, one key per line. Every append passes comma true except the final
     * uploadStatus, which is always written, so the object never ends in a trailing comma
     * whichever optional groups appear. That uploadStatus stays PENDING, since later changes go
     * only to upload.status. classifierConfidenceMap passes through appendJson, so it is stored as
     * a quoted string.
     */
    @NonNull
    private String toJson(@NonNull EventRecord r) {
        ClassificationResult c = r.classification();
        GeoFix g = r.geoFix();

        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        appendJson(sb, "eventId", r.eventId(), true);
        appendJson(sb, "timestampUtc", isoUtc(r.eventTimeMs()), true);
        appendJson(sb, "photoPath", r.photoFile() == null ? null : r.photoFile().getAbsolutePath(), true);
        appendJsonNumber(sb, "peakDb", r.peakDb(), true);
        appendJsonNumber(sb, "triggerDurationMs", r.triggerDurationMs(), true);
        appendJson(sb, "visionSummary", r.visionSummary(), true);
        appendJsonNumber(sb, "faceCount", r.faceCount(), true);
        appendJsonNumber(sb, "faceMaxConfidence", r.faceMaxConfidence(), true);
        appendJsonBoolean(sb, "humanFace", r.hasHumanFace(), true);
        if (c != null) {
            appendJson(sb, "classifierLabel", c.label(), true);
            appendJsonNumber(sb, "classifierConfidence", c.confidence(), true);
            appendJsonBoolean(sb, "classifierInteresting", c.interesting(), true);
            appendJson(sb, "classifierConfidenceMap", c.confidenceMap(), true);
        }
        appendJsonBoolean(sb, "audioVisualMismatch", audioVisualMismatch(r), true);
        if (!r.safeVisionDetections().isEmpty()) {
            appendJson(sb, "visionTopLabel", r.safeVisionDetections().get(0).label(), true);
            appendJsonNumber(sb, "visionTopScore", r.safeVisionDetections().get(0).confidence(), true);
        }
        if (g != null) {
            appendJsonNumber(sb, "lat", g.lat(), true);
            appendJsonNumber(sb, "lon", g.lon(), true);
            if (g.altMeters() != null) appendJsonNumber(sb, "altMeters", g.altMeters(), true);
            appendJsonNumber(sb, "accuracyMeters", g.accuracyMeters(), true);
            appendJsonBoolean(sb, "fromLastKnown", g.fromLastKnown(), true);
        }
        appendJson(sb, "uploadStatus", "PENDING", false);
        sb.append("}\n");
        return sb.toString();
    }

    private static void appendJson(@NonNull StringBuilder sb, @NonNull String key, @Nullable String value, boolean comma) {
        sb.append("  \"").append(escape(key)).append("\": ");
        if (value == null) sb.append("null");
        else sb.append("\"").append(escape(value)).append("\"");
        if (comma) sb.append(",");
        sb.append("\n");
    }

    private static void appendJsonNumber(@NonNull StringBuilder sb, @NonNull String key, @NonNull Number value, boolean comma) {
        sb.append("  \"").append(escape(key)).append("\": ").append(value);
        if (comma) sb.append(",");
        sb.append("\n");
    }

    private static void appendJsonBoolean(@NonNull StringBuilder sb, @NonNull String key, boolean value, boolean comma) {
        sb.append("  \"").append(escape(key)).append("\": ").append(value);
        if (comma) sb.append(",");
        sb.append("\n");
    }

    /**
     * A new formatter per call means no SimpleDateFormat instance is shared between threads.
     * Precision is whole seconds: 1500 ms formats as 1970-01-01T00:00:01Z.
     */
    @NonNull
    private static String isoUtc(long timeMs) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeMs));
    }

    @NonNull
    private static String safeFileName(@NonNull String value) {
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * True when the classifier label names a mechanical or human-made sound but the camera saw
     * neither a detection nor a face. Example: Drone_Rotor lowercases to drone_rotor and matches
     * drone, so with no detections and no face the result is true. A missing classification gives
     * false.
     */
    private static boolean audioVisualMismatch(@Nullable EventRecord r) {
        if (r == null || r.classification() == null) return false;
        if (!r.safeVisionDetections().isEmpty() || r.hasHumanFace()) return false;
        String label = r.classification().label() == null ? "" : r.classification().label().toLowerCase(Locale.US);
        return label.contains("drone")
                || label.contains("engine")
                || label.contains("machinery")
                || label.contains("human_")
                || label.contains("gunshot")
                || label.contains("alarm")
                || label.contains("impact")
                || label.contains("footsteps");
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and control characters are
     * not doubled again. For example, a"b becomes a\"b.
     */
    @NonNull
    private static String escape(@NonNull String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    public record PendingUpload(@NonNull String eventId, @NonNull String payloadJson) {}
}
