/*
 * Turns captured events and patrol check-ins into JSON and posts them to the configured backend
 * over HTTP, reporting each result through a Callback. The three send paths (upload,
 * uploadRawPayload, uploadPatrolCheckin) follow the same sequence: read the current config, build
 * or parse the payload, apply the device-id and manual-coordinate overrides, pick the endpoint
 * from the token's shape, add auth headers, then parse the reply for a message and session id. All
 * sends run on one background thread, so they go out one at a time in submission order.
 * buildPayloadJsonString produces the same event JSON without overrides so it can be stored and
 * later resent through uploadRawPayload, which applies the overrides at send time.
 */
package com.jaldeza.phone.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaldeza.phone.BuildConfig;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;
import com.jaldeza.phone.model.VisionDetection;
import com.jaldeza.phone.util.ImageProcessingUtil;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventUploader {

    private static final String TAG = "EventUploader";

    /**
     * Content type for every request body; all three send paths post JSON.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * These three limits are passed to ImageProcessingUtil.compressForUpload as its max-edge,
     * target-byte and minimum-quality arguments when a photo is attached.
     */
    private static final int UPLOAD_IMAGE_MAX_EDGE_PX = 1440;
    private static final int UPLOAD_IMAGE_MIN_QUALITY = 52;
    private static final int UPLOAD_IMAGE_TARGET_BYTES = 380_000;
    /**
     * Captures the first point element's lat and lon attribute values in groups 2 and 4, keeping
     * the surrounding text in groups 1, 3 and 5 so the values can be swapped in place. It only
     * matches when lat appears before lon inside that element.
     */
    private static final Pattern COT_POINT_LAT_LON =
            Pattern.compile("(<point[^>]*\\blat=\")([^\"]+)(\"[^>]*\\blon=\")([^\"]+)(\")");

    private final AppConfigStore configStore;
    private final OkHttpClient client;
    /**
     * A single worker thread, so sends never overlap and run in the order they were queued;
     * callbacks are invoked on this thread, not the caller's.
     */
    private final ExecutorService io;

    public EventUploader(Context context) {
        this.configStore = new AppConfigStore(context);
        // callTimeout caps the whole call at 40 seconds, so a slow connect plus write plus read
        // cannot add up to the sum of the separate limits.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(40, TimeUnit.SECONDS)
                .build();
        this.io = Executors.newSingleThreadExecutor();
    }

    /**
     * Receives ok as the HTTP success flag, a message from the server's "message" field or "HTTP
     * <code>", and the server's session_id, or null when it is missing or blank.
     */
    public interface Callback {
        void onComplete(boolean ok, String message, String sessionId);
    }

    /**
     * Config is loaded when the task runs, not when it is queued, so a backend or token change
     * made in between is picked up.
     */
    public void upload(@NonNull EventRecord record, @Nullable String tornadoCotXml, @Nullable Callback callback) {
        io.execute(() -> {
            AppConfig config = configStore.load();
            String base = config.backendBaseUrl();
            Log.i(TAG, "[TRACE] upload_start eventId=" + record.eventId()
                    + " backend=" + base
                    + " hasPhoto=" + (record.photoFile() != null && record.photoFile().exists()));
            // Without a base URL nothing is built or sent; the callback gets a failure and a null
            // session.
            if (base.isBlank()) {
                if (callback != null) callback.onComplete(false, "No backend configured yet", null);
                return;
            }

            try {
                // The configured device id wins; the stored node identity is the fallback, then a
                // fixed default.
                String senderId = normalizeNodeId(config.deviceId(), configStore.nodeIdentity());
                JSONObject payload = buildPayload(record, tornadoCotXml, config.deviceId(), senderId);
                applyHardOverridesToPayload(payload, config);
                // A token with three dot-separated parts selects the /v2/events endpoint and, in
                // applyAuth, a Bearer header; any other token goes to /api/events.
                boolean useV2 = looksLikeJwt(config.deviceToken());

                Request.Builder requestBuilder = new Request.Builder()
                        .url(base + (useV2 ? "/v2/events" : "/api/events"))
                        .post(RequestBody.create(payload.toString(), JSON));
                applyAuth(requestBuilder, config);
                Request req = requestBuilder.build();

                try (Response resp = client.newCall(req).execute()) {
                    boolean ok = resp.isSuccessful();
                    // The body is read fully while the response is still open, because
                    // try-with-resources closes it afterwards.
                    String body = resp.body() == null ? "" : resp.body().string();
                    String sessionId = null;
                    String msg = "HTTP " + resp.code();
                    // A non-JSON or malformed reply body is not an error here; ok still follows
                    // the HTTP status, and only the message and session fall back.
                    try {
                        if (!body.isBlank()) {
                            JSONObject json = new JSONObject(body);
                            msg = json.optString("message", msg);
                            sessionId = json.optString("session_id", null);
                            if (sessionId != null && sessionId.isBlank()) sessionId = null;
                        }
                    } catch (Exception ignored) {
                        // Keep HTTP-code based message, session unknown.
                    }

                    Log.i(TAG, "[TRACE] upload_response eventId=" + record.eventId()
                            + " ok=" + ok
                            + " code=" + resp.code()
                            + " sessionId=" + (sessionId == null ? "" : sessionId)
                            + " msg=" + msg);
                    if (callback != null) callback.onComplete(ok, msg, sessionId);
                }
            } catch (Exception e) {
                Log.w(TAG, "upload failed", e);
                if (callback != null) callback.onComplete(false, e.getMessage(), null);
            }
        });
    }

    /**
     * Re-sends an already-serialized event JSON payload.
     */
    public void uploadRawPayload(@NonNull String payloadJson, @Nullable Callback callback) {
        io.execute(() -> {
            AppConfig config = configStore.load();
            String base = config.backendBaseUrl();
            Log.i(TAG, "[TRACE] upload_retry_start backend=" + base
                    + " payloadBytes=" + (payloadJson == null ? 0 : payloadJson.length()));
            if (base.isBlank()) {
                if (callback != null) callback.onComplete(false, "No backend configured yet", null);
                return;
            }

            // If the stored string cannot be parsed as JSON, the overrides are skipped and the
            // original text is sent unchanged; a null payload becomes "{}" with overrides applied.
            String payloadToSend = payloadJson;
            try {
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                applyHardOverridesToPayload(payload, config);
                payloadToSend = payload.toString();
            } catch (Exception ignored) {
            }
            try {
                boolean useV2 = looksLikeJwt(config.deviceToken());
                Request.Builder requestBuilder = new Request.Builder()
                        .url(base + (useV2 ? "/v2/events" : "/api/events"))
                        .post(RequestBody.create(payloadToSend, JSON));
                applyAuth(requestBuilder, config);
                Request req = requestBuilder.build();

                try (Response resp = client.newCall(req).execute()) {
                    boolean ok = resp.isSuccessful();
                    String body = resp.body() == null ? "" : resp.body().string();
                    String sessionId = null;
                    String msg = "HTTP " + resp.code();
                    try {
                        if (!body.isBlank()) {
                            JSONObject json = new JSONObject(body);
                            msg = json.optString("message", msg);
                            sessionId = json.optString("session_id", null);
                            if (sessionId != null && sessionId.isBlank()) sessionId = null;
                        }
                    } catch (Exception ignored) {
                        // Keep default message
                    }
                    Log.i(TAG, "[TRACE] upload_retry_response ok=" + ok
                            + " code=" + resp.code()
                            + " sessionId=" + (sessionId == null ? "" : sessionId)
                            + " msg=" + msg);
                    if (callback != null) callback.onComplete(ok, msg, sessionId);
                }
            } catch (Exception e) {
                Log.w(TAG, "[TRACE] upload_retry_failed", e);
                if (callback != null) callback.onComplete(false, e.getMessage(), null);
            }
        });
    }

    /**
     * Sends a no-image patrol checkpoint check-in event.
     */
    public void uploadPatrolCheckin(@NonNull String checkpointId, @Nullable GeoFix geoFix, @Nullable Callback callback) {
        io.execute(() -> {
            AppConfig config = configStore.load();
            String base = config.backendBaseUrl();
            // The checkpoint check comes before the backend check, so a blank checkpoint is
            // reported even when no backend is configured.
            String checkpoint = checkpointId == null ? "" : checkpointId.trim();
            if (checkpoint.isBlank()) {
                if (callback != null) callback.onComplete(false, "Checkpoint is required", null);
                return;
            }
            Log.i(TAG, "[TRACE] patrol_checkin_start checkpoint=" + checkpoint + " backend=" + base);
            if (base.isBlank()) {
                if (callback != null) callback.onComplete(false, "No backend configured yet", null);
                return;
            }

            try {
                String senderId = normalizeNodeId(config.deviceId(), configStore.nodeIdentity());
                long nowMs = System.currentTimeMillis();
                JSONObject payload = new JSONObject();
                payload.put("device_id", config.deviceId());
                payload.put("device_label", config.deviceId() == null ? "" : config.deviceId().trim());
                payload.put("app_vname", BuildConfig.VERSION_NAME);
                payload.put("app_vcode", BuildConfig.VERSION_CODE);
                payload.put("transport", "lte");
                // Same header fields as buildPayload, but there is no photo, face or vision block,
                // only a fixed classification.
                payload.put("node_uid", senderId == null ? "" : senderId.trim().toLowerCase(Locale.US));
                if (config.teamId() != null && !config.teamId().isBlank()) {
                    payload.put("team_id", config.teamId().trim());
                }

                // For checkpoint " Gate #3 " and nowMs 1234 this gives "patrol-gate-3-1234", so
                // repeated check-ins at the same point get distinct ids.
                payload.put("event_id", "patrol-" + sanitizeCheckpointId(checkpoint) + "-" + nowMs);
                payload.put("event_time_ms", nowMs);
                payload.put("event_reason", "checkpoint: " + checkpoint);
                payload.put("vision_summary", "Patrol checkpoint check-in");
                JSONObject classification = new JSONObject();
                classification.put("label", "patrol_checkin");
                // Confidence 1.0 and interesting=false are fixed because the label describes a
                // manual action, not a classifier result.
                classification.put("confidence", 1.0);
                classification.put("interesting", false);
                payload.put("classification", classification);

                putGeo(payload, geoFix);
                applyHardOverridesToPayload(payload, config);
                boolean useV2 = looksLikeJwt(config.deviceToken());

                Request.Builder requestBuilder = new Request.Builder()
                        .url(base + (useV2 ? "/v2/events" : "/api/events"))
                        .post(RequestBody.create(payload.toString(), JSON));
                applyAuth(requestBuilder, config);
                Request req = requestBuilder.build();

                try (Response resp = client.newCall(req).execute()) {
                    boolean ok = resp.isSuccessful();
                    String body = resp.body() == null ? "" : resp.body().string();
                    String sessionId = null;
                    String msg = "HTTP " + resp.code();
                    try {
                        if (!body.isBlank()) {
                            JSONObject json = new JSONObject(body);
                            msg = json.optString("message", msg);
                            sessionId = json.optString("session_id", null);
                            if (sessionId != null && sessionId.isBlank()) sessionId = null;
                        }
                    } catch (Exception ignored) {
                        // Keep default message
                    }
                    Log.i(TAG, "[TRACE] patrol_checkin_response ok=" + ok
                            + " code=" + resp.code()
                            + " sessionId=" + (sessionId == null ? "" : sessionId)
                            + " msg=" + msg);
                    if (callback != null) callback.onComplete(ok, msg, sessionId);
                }
            } catch (Exception e) {
                Log.w(TAG, "[TRACE] patrol_checkin_failed", e);
                if (callback != null) callback.onComplete(false, e.getMessage(), null);
            }
        });
    }

    /**
     * Builds the event payload and returns it as a JSON string.
     */
    @NonNull
    public String buildPayloadJsonString(@NonNull EventRecord record, @Nullable String tornadoCotXml, @NonNull String deviceId) throws Exception {
        // Does not apply applyHardOverridesToPayload; those overrides are added when the string is
        // later sent through uploadRawPayload.
        return buildPayload(record, tornadoCotXml, deviceId, normalizeNodeId(deviceId, configStore.nodeIdentity())).toString();
    }

    @NonNull
    private JSONObject buildPayload(@NonNull EventRecord record,
                                    @Nullable String tornadoCotXml,
                                    @NonNull String deviceId,
                                    @NonNull String nodeUid) throws Exception {
        JSONObject root = new JSONObject();
        root.put("device_id", deviceId);
        root.put("device_label", deviceId == null ? "" : deviceId.trim());
        root.put("app_vname", BuildConfig.VERSION_NAME);
        root.put("app_vcode", BuildConfig.VERSION_CODE);
        root.put("transport", "lte");
        root.put("node_uid", nodeUid == null ? "" : nodeUid.trim().toLowerCase(Locale.US));
        // Reloads config separately from the caller, so team_id reflects the stored config even
        // when deviceId is passed in directly.
        AppConfig current = configStore.load();
        if (current.teamId() != null && !current.teamId().isBlank()) {
            root.put("team_id", current.teamId().trim());
        }
        root.put("event_id", record.eventId());
        root.put("event_time_ms", record.eventTimeMs());
        root.put("event_reason", record.eventReason());
        root.put("peak_db", record.peakDb());
        root.put("trigger_duration_ms", record.triggerDurationMs());
        // Always present; an empty string means no CoT XML, and the override step only rewrites
        // non-blank values.
        root.put("tornado_cot_xml", tornadoCotXml != null ? tornadoCotXml : "");

        root.put("vision_summary", record.visionSummary());

        ClassificationResult c = record.classification();
        if (c != null) {
            JSONObject jc = new JSONObject();
            jc.put("label", c.label());
            jc.put("confidence", c.confidence());
            jc.put("interesting", c.interesting());
            // confidence_map is only added when non-blank, so receivers must treat it as optional.
            if (c.confidenceMap() != null && !c.confidenceMap().isBlank()) {
                jc.put("confidence_map", c.confidenceMap());
            }
            root.put("classification", jc);
        }
        root.put("audio_visual_mismatch", audioVisualMismatch(record));
        root.put("image_description", buildImageDescription(record));

        GeoFix geoFix = record.geoFix();
        putGeo(root, geoFix);

        // Null detections are skipped, so the array can be shorter than the list, or empty while
        // "vision" is still emitted.
        if (!record.safeVisionDetections().isEmpty()) {
            JSONArray dets = new JSONArray();
            for (VisionDetection d : record.safeVisionDetections()) {
                if (d == null) continue;
                JSONObject jd = new JSONObject();
                jd.put("label", d.label());
                jd.put("score", d.confidence());
                dets.put(jd);
            }
            JSONObject jv = new JSONObject();
            jv.put("summary", record.visionSummary());
            jv.put("detections", dets);
            root.put("vision", jv);
        }

        // Face-detection metadata.
        JSONObject jface = new JSONObject();
        jface.put("count", record.faceCount());
        jface.put("max_confidence", record.faceMaxConfidence());
        jface.put("human_face", record.hasHumanFace());
        root.put("face", jface);

        File photo = record.photoFile();
        // A photo path whose file no longer exists is silently dropped rather than failing the
        // upload.
        if (photo != null && photo.exists()) {
            JSONObject jp = new JSONObject();
            jp.put("name", photo.getName());
            jp.put("mime", "image/jpeg");
            byte[] outBytes = ImageProcessingUtil.compressForUpload(
                    photo,
                    UPLOAD_IMAGE_MAX_EDGE_PX,
                    UPLOAD_IMAGE_TARGET_BYTES,
                    UPLOAD_IMAGE_MIN_QUALITY
            );
            // "bytes" is the length after compression, not the original file size.
            jp.put("bytes", outBytes.length);
            // NO_WRAP keeps the Base64 text on a single line with no embedded newlines inside the
            // JSON string.
            jp.put("base64", Base64.encodeToString(outBytes, Base64.NO_WRAP));
            root.put("photo", jp);
        }

        return root;
    }

    /**
     * JWT-shaped tokens go in Authorization as Bearer, other non-blank tokens in X-Device-Token,
     * and a blank token sends no auth header at all. X-Team-Id is added independently whenever a
     * team is set.
     */
    public static void applyAuth(@NonNull Request.Builder requestBuilder, @NonNull AppConfig config) {
        String token = config.deviceToken() == null ? "" : config.deviceToken().trim();
        if (looksLikeJwt(token)) {
            requestBuilder.header("Authorization", "Bearer " + token);
        } else if (!token.isBlank()) {
            requestBuilder.header("X-Device-Token", token);
        }
        if (config.teamId() != null && !config.teamId().isBlank()) {
            requestBuilder.header("X-Team-Id", config.teamId().trim());
        }
    }

    /**
     * A null fix leaves the payload without a geo key; alt_m is included only when altitude is
     * known.
     */
    private static void putGeo(@NonNull JSONObject root, @Nullable GeoFix geoFix) throws Exception {
        if (geoFix == null) return;
        JSONObject jg = new JSONObject();
        jg.put("lat", geoFix.lat());
        jg.put("lon", geoFix.lon());
        if (geoFix.altMeters() != null) {
            jg.put("alt_m", geoFix.altMeters());
        }
        jg.put("accuracy_m", geoFix.accuracyMeters());
        jg.put("from_last_known", geoFix.fromLastKnown());
        root.put("geo", jg);
    }

    @NonNull
    private static String sanitizeCheckpointId(@Nullable String checkpoint) {
        String value = checkpoint == null ? "" : checkpoint.trim().toLowerCase(Locale.US);
        value = value.replaceAll("[^a-z0-9]+", "-");
        value = value.replaceAll("(^-+|-+$)", "");
        return value.isBlank() ? "checkpoint" : value;
    }

    private static boolean looksLikeJwt(@Nullable String token) {
        // The -1 limit keeps trailing empty parts, so "a.b." counts as three parts while "abc"
        // gives one; only the part count is checked, not the contents.
        return token != null && token.trim().split("\\.", -1).length == 3;
    }

    @NonNull
    private static String normalizeNodeId(@Nullable String preferredDeviceId, @Nullable String fallback) {
        String value = preferredDeviceId == null ? "" : preferredDeviceId.trim().toLowerCase(Locale.US);
        if (!value.isBlank()) return value;
        value = fallback == null ? "" : fallback.trim().toLowerCase(Locale.US);
        if (!value.isBlank()) return value;
        return "andur-unknown";
    }

    /**
     * device_id and node_uid are overwritten with the trimmed, lower-cased configured device id.
     * Any value from buildPayload or a stored payload is replaced; a blank id leaves them alone.
     * This runs again on retries, so resent payloads pick up the current config.
     */
    private static void applyHardOverridesToPayload(@Nullable JSONObject payload, @Nullable AppConfig config) throws Exception {
        if (payload == null || config == null) return;

        String senderId = config.deviceId() == null ? "" : config.deviceId().trim().toLowerCase(Locale.US);
        if (!senderId.isBlank()) {
            payload.put("device_id", senderId);
            payload.put("node_uid", senderId);
        }

        // Manual coordinates apply only when enabled and both values are set; otherwise any GPS
        // geo block is left as built.
        if (!config.manualCoordinatesEnabled()
                || config.manualLatitude() == null
                || config.manualLongitude() == null) {
            return;
        }

        double lat = config.manualLatitude();
        double lon = config.manualLongitude();
        // Out-of-range or NaN values are ignored rather than clamped, so lat 95 keeps the original
        // fix.
        if (Double.isNaN(lat) || Double.isNaN(lon) || lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            return;
        }

        // When no geo block exists yet (no fix was available), one is created holding only lat,
        // lon and from_last_known; accuracy and altitude from a real fix are kept when present.
        JSONObject geo = payload.optJSONObject("geo");
        if (geo == null) {
            geo = new JSONObject();
            payload.put("geo", geo);
        }
        geo.put("lat", lat);
        geo.put("lon", lon);
        geo.put("from_last_known", false);

        // The CoT point is rewritten too, so the XML and the geo block report the same position.
        String cot = payload.optString("tornado_cot_xml", "");
        if (cot != null && !cot.isBlank()) {
            payload.put("tornado_cot_xml", replaceCotPointLatLon(cot, lat, lon));
        }
    }

    @Nullable
    private static String replaceCotPointLatLon(@Nullable String cotXml, double lat, double lon) {
        if (cotXml == null || cotXml.isBlank()) return cotXml;
        Matcher m = COT_POINT_LAT_LON.matcher(cotXml);
        if (!m.find()) return cotXml;
        // Locale.US forces a dot decimal separator; lat 12.5 becomes "12.500000". Only the first
        // matching point element is changed, and XML without a lat-before-lon point is returned
        // unchanged.
        String latTxt = String.format(Locale.US, "%.6f", lat);
        String lonTxt = String.format(Locale.US, "%.6f", lon);
        return m.replaceFirst("$1" + latTxt + "$3" + lonTxt + "$5");
    }

    /**
     * True only when a classification exists, there are no vision detections and no human face,
     * and the label contains one of the listed words. For example "Drone_Rotor" lower-cases to a
     * match, so an event with no visual evidence is flagged.
     */
    private static boolean audioVisualMismatch(@Nullable EventRecord record) {
        if (record == null || record.classification() == null) return false;
        boolean noVisualEvidence = record.safeVisionDetections().isEmpty() && !record.hasHumanFace();
        if (!noVisualEvidence) return false;
        String label = record.classification().label() == null ? "" : record.classification().label().toLowerCase(Locale.US);
        return label.contains("drone")
                || label.contains("engine")
                || label.contains("machinery")
                || label.contains("human_")
                || label.contains("gunshot")
                || label.contains("alarm")
                || label.contains("impact")
                || label.contains("footsteps");
    }

    @NonNull
    private static String buildImageDescription(@Nullable EventRecord record) {
        if (record == null) return "No image available.";
        StringBuilder sb = new StringBuilder();
        // This checks only that a photo path is set, not that the file exists, unlike the photo
        // attachment in buildPayload.
        if (record.photoFile() == null) {
            sb.append("No photo captured.");
        } else {
            sb.append("Photo captured.");
        }
        if (record.hasHumanFace()) {
            sb.append(" Human face detected (count ").append(record.faceCount()).append(").");
        } else {
            sb.append(" No human face detected.");
        }
        if (!record.safeVisionDetections().isEmpty()) {
            sb.append(" Objects: ");
            // At most the first three detections are listed, each with two decimals.
            int n = Math.min(3, record.safeVisionDetections().size());
            for (int i = 0; i < n; i++) {
                VisionDetection d = record.safeVisionDetections().get(i);
                if (d == null) continue;
                if (i > 0) sb.append(", ");
                sb.append(d.label()).append(" ").append(String.format(Locale.US, "%.2f", d.confidence()));
            }
            sb.append(".");
        } else {
            sb.append(" Object detector found no confident objects.");
        }
        // The sound sentence is omitted when there is no classification or its label is null.
        if (record.classification() != null && record.classification().label() != null) {
            sb.append(" Sound context: ").append(record.classification().label())
                    .append(" ").append(String.format(Locale.US, "%.2f", record.classification().confidence())).append(".");
        }
        return sb.toString();
    }
}
