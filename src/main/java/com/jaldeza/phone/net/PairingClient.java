/*
 * Pairs this phone with a backend over HTTP and turns a scanned or pasted pairing code into a bare
 * token. pairNow posts the device's identity to a per-device pair endpoint; on a 404 it can fall
 * back to posting a heartbeat-style event instead. claimPairCode sends an extracted pairing token
 * to a claim endpoint and stores the returned team and device JWT in AppConfigStore. All requests
 * run synchronously on the caller's thread through one shared OkHttpClient. Results reach the
 * caller only through Callback, with messages built from the status, URL, clipped response and, on
 * exceptions, the root cause.
 */
package com.jaldeza.phone.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jaldeza.phone.BuildConfig;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class PairingClient {

    private static final String TAG = "PairingClient";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Receives the outcome of a pairing call; the message is for display and carries the status
     * code, URL and a clipped response body or error summary.
     */
    public interface Callback {
        void onResult(boolean ok, String message);
    }

    private final Context appContext;
    private final AppConfigStore configStore;
    private final OkHttpClient http;

    /**
     * Holds the application context rather than the caller's context. Each connect, read and write
     * phase may take up to 12 seconds, but the whole call is capped at 20.
     */
    public PairingClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.configStore = new AppConfigStore(appContext);
        this.http = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public void pairNow(String tornadoNodeId, Callback callback) {
        pairNow(tornadoNodeId, true, callback);
    }

    /**
     * Blocks the calling thread: execute() runs the request inline, and the callback fires on that
     * same thread before this method returns. Config is reloaded on every call, so changes saved
     * to the store take effect on the next attempt.
     */
    public void pairNow(String tornadoNodeId, boolean allowHeartbeatFallback, Callback callback) {
        AppConfig cfg = configStore.load();
        String baseUrl = cfg.backendBaseUrl() == null ? "" : cfg.backendBaseUrl().trim();
        String deviceId = cfg.deviceId() == null ? "" : cfg.deviceId().trim();
        // Null config values were mapped to "" above, so a missing and a whitespace-only URL or
        // device ID both stop here without any network call.
        if (baseUrl.isBlank() || deviceId.isBlank()) {
            callback.onResult(false, "backend URL or device ID missing");
            return;
        }

        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String url = baseUrl + "/api/devices/" + deviceId + "/pair";

        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            body.put("tornado_node_id", tornadoNodeId == null ? "" : tornadoNodeId.trim());
            body.put("app_vname", BuildConfig.VERSION_NAME);
            body.put("app_vcode", BuildConfig.VERSION_CODE);
            // Locale.US keeps the uppercasing independent of the phone's language, e.g. device ID
            // "ab12" gives "Andur AB12".
            body.put("label", "Andur " + deviceId.toUpperCase(Locale.US));
            body.put("message", "paired_from_andur");

            RequestBody payload = RequestBody.create(body.toString(), JSON);
            Request.Builder reqBuilder = new Request.Builder()
                    .url(url)
                    .post(payload)
                    .header("Content-Type", "application/json");
            // The device token header is sent only when one is stored; without it the request goes
            // out unauthenticated.
            String token = cfg.deviceToken() == null ? "" : cfg.deviceToken().trim();
            if (!token.isBlank()) {
                reqBuilder.header("X-Device-Token", token);
            }
            Request req = reqBuilder.build();

            // try-with-resources closes the response on every branch. The body stream can be read
            // only once, so each branch reads it at most once.
            try (Response response = http.newCall(req).execute()) {
                if (response.isSuccessful()) {
                    String respText = response.body() == null ? "" : response.body().string();
                    callback.onResult(true, "HTTP " + response.code() + " " + url
                            + (respText.isBlank() ? "" : ("\nresponse: " + clipped(respText, 280))));
                    return;
                }

                // Only a 404 with fallback allowed triggers the heartbeat path; the baseUrl passed
                // on already has its trailing slash removed.
                if (response.code() == 404 && allowHeartbeatFallback) {
                    boolean fallbackOk = sendPairHeartbeatFallback(baseUrl, deviceId, token, tornadoNodeId);
                    callback.onResult(fallbackOk, fallbackOk
                            ? "fallback heartbeat OK via " + baseUrl + "/api/events"
                            : ("pair endpoint missing and fallback failed at " + url));
                    return;
                }

                // Any other non-2xx status lands here, with the body clipped to 600 characters.
                String bodyText = response.body() == null ? "" : response.body().string();
                callback.onResult(false, "HTTP " + response.code() + " at " + url + "\nresponse: "
                        + (bodyText.isBlank() ? "<empty>" : clipped(bodyText, 600)));
            }
        } catch (Exception ex) {
            // Catches JSON building errors, I/O failures and timeouts alike, reporting the
            // exception type, its message and the deepest cause.
            Log.w(TAG, "pair failed", ex);
            callback.onResult(false, ex.getClass().getSimpleName() + " at " + url
                    + "\nerror: " + safeMessage(ex)
                    + "\nroot: " + rootCauseSummary(ex));
        }
    }

    /**
     * Unlike pairNow, the claim request sends no X-Device-Token; the device is identified by the
     * pairing token plus the UID and install fingerprint from the store.
     */
    public void claimPairCode(String rawPairCodeOrToken, Callback callback) {
        AppConfig cfg = configStore.load();
        String baseUrl = cfg.backendBaseUrl() == null ? "" : cfg.backendBaseUrl().trim();
        String deviceId = cfg.deviceId() == null ? "" : cfg.deviceId().trim();
        String pairingToken = extractPairingToken(rawPairCodeOrToken);
        // The config check runs before the token check, so with both missing the caller sees the
        // config message.
        if (baseUrl.isBlank() || deviceId.isBlank()) {
            callback.onResult(false, "backend URL or device ID missing");
            return;
        }
        if (pairingToken.isBlank()) {
            callback.onResult(false, "pairing code missing");
            return;
        }

        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String url = baseUrl + "/v2/pairing/claim";

        try {
            JSONObject body = new JSONObject();
            body.put("pairing_token", pairingToken);
            body.put("device_uid", configStore.deviceUid());
            body.put("install_fingerprint", configStore.installFingerprint());
            body.put("app_vname", BuildConfig.VERSION_NAME);
            body.put("app_vcode", BuildConfig.VERSION_CODE);
            body.put("label", "Andur " + deviceId.toUpperCase(Locale.US));
            body.put("platform", "android");

            RequestBody payload = RequestBody.create(body.toString(), JSON);
            Request.Builder reqBuilder = new Request.Builder()
                    .url(url)
                    .post(payload)
                    .header("Content-Type", "application/json");
            Request req = reqBuilder.build();

            try (Response response = http.newCall(req).execute()) {
                // The body is read before the status check because both the failure and success
                // branches use it.
                String respText = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    callback.onResult(false, "HTTP " + response.code() + " at " + url
                            + "\nresponse: " + (respText.isBlank() ? "<empty>" : clipped(respText, 700)));
                    return;
                }

                String teamId = "";
                String backendNodeId = "";
                String deviceJwt = "";
                // A non-JSON or empty body leaves all three fields blank; the call still counts as
                // successful, and the raw text appears in the message.
                try {
                    JSONObject json = new JSONObject(respText.isBlank() ? "{}" : respText);
                    teamId = json.optString("team_id", "");
                    backendNodeId = json.optString("node_id", "");
                    deviceJwt = json.optString("device_jwt", "");
                } catch (Exception ignored) {
                    // Keep raw response visible even when backend response is not JSON.
                }
                // Team and JWT are saved together only when both are present; a team without a JWT
                // stores just the team ID, and neither present stores nothing.
                if (!teamId.isBlank() && !deviceJwt.isBlank()) {
                    configStore.savePairingIdentity(teamId, deviceJwt);
                    new PushRegistrationClient(appContext).registerCurrentToken();
                } else if (!teamId.isBlank()) {
                    configStore.saveTeamId(teamId);
                }
                // Success here means only a 2xx status; team and node show "unknown" when the
                // response lacked them.
                callback.onResult(true, "team=" + (teamId.isBlank() ? "unknown" : teamId)
                        + " node=" + (backendNodeId.isBlank() ? "unknown" : backendNodeId)
                        + "\nresponse: " + clipped(respText, 420));
            }
        } catch (Exception ex) {
            Log.w(TAG, "pair code claim failed", ex);
            callback.onResult(false, ex.getClass().getSimpleName() + " at " + url
                    + "\nerror: " + safeMessage(ex)
                    + "\nroot: " + rootCauseSummary(ex));
        }
    }

    /**
     * Tries, in order, URI query parameters, the last path segment of a phonto-pair URI, JSON
     * fields, and key=value scanning, then falls back to the whole trimmed input. Within each
     * stage, pairing_token wins over token, which wins over code.
     */
    public static String extractPairingToken(String rawPairCodeOrToken) {
        String raw = rawPairCodeOrToken == null ? "" : rawPairCodeOrToken.trim();
        if (raw.isBlank()) {
            return "";
        }

        try {
            // Uri.parse does not validate, and query lookup can throw on some forms of input; any
            // exception here falls through to the later stages.
            Uri uri = Uri.parse(raw);
            if (uri != null) {
                String fromQuery = firstNonBlank(
                        uri.getQueryParameter("pairing_token"),
                        uri.getQueryParameter("token"),
                        uri.getQueryParameter("code")
                );
                if (!fromQuery.isBlank()) {
                    return fromQuery.trim();
                }
                if ("phonto-pair".equalsIgnoreCase(uri.getScheme()) && uri.getLastPathSegment() != null) {
                    return uri.getLastPathSegment().trim();
                }
            }
        } catch (Exception ignored) {
            // Fall through to plain-token handling.
        }

        try {
            // For example {"code":"X9"} yields "X9"; optString's "" default lets missing keys pass
            // to the next name.
            JSONObject json = new JSONObject(raw);
            String fromJson = firstNonBlank(
                    json.optString("pairing_token", ""),
                    json.optString("token", ""),
                    json.optString("code", "")
            );
            if (!fromJson.isBlank()) {
                return fromJson.trim();
            }
        } catch (Exception ignored) {
            // Not JSON; fall back to key=value scanning below.
        }

        // Only the key match is case-insensitive; the value keeps its original case. For
        // "Code=XYZ&foo=1", "code=" is found at 0, the value "XYZ&foo=1" is cut at '&', and "XYZ"
        // is returned. "pairing_token=" is checked before "token=", which would otherwise match
        // inside it.
        String lower = raw.toLowerCase(Locale.US);
        String[] queryNames = new String[] {"pairing_token=", "token=", "code="};
        for (String query : queryNames) {
            int at = lower.indexOf(query);
            if (at >= 0) {
                String value = raw.substring(at + query.length());
                int amp = value.indexOf('&');
                if (amp >= 0) {
                    value = value.substring(0, amp);
                }
                int ws = value.indexOf(' ');
                if (ws >= 0) {
                    value = value.substring(0, ws);
                }
                return value.trim();
            }
        }

        // Input with no recognizable wrapper is taken as the token itself.
        return raw.trim();
    }

    /**
     * Posts one event to /api/events shaped as a heartbeat and reports only whether the status was
     * 2xx; any exception yields false.
     */
    private boolean sendPairHeartbeatFallback(String baseUrl, String deviceId, String token, String tornadoNodeId) {
        try {
            JSONObject classification = new JSONObject();
            classification.put("label", "heartbeat");
            classification.put("confidence", 1.0);
            // The space-separated key=value form matches what TornadoCotBuilder.mapValue reads, so
            // hb_type=pairing shows up in heartbeat marker labels.
            classification.put(
                    "confidence_map",
                    "hb_type=pairing"
                            + " app_vname=" + BuildConfig.VERSION_NAME
                            + " app_vcode=" + BuildConfig.VERSION_CODE
                            + " tornado_node_id=" + (tornadoNodeId == null ? "" : tornadoNodeId.trim())
            );

            JSONObject event = new JSONObject();
            event.put("device_id", deviceId);
            // A random UUID gives each fallback attempt its own event ID.
            event.put("event_id", "pair-" + UUID.randomUUID());
            event.put("event_time_ms", System.currentTimeMillis());
            event.put("event_reason", "heartbeat");
            event.put("peak_db", -120.0);
            event.put("trigger_duration_ms", 0);
            event.put("classification", classification);
            event.put("node_uid", deviceId.toLowerCase(Locale.US));
            event.put("geo", new JSONObject());
            event.put("vision_summary", "pairing heartbeat");

            RequestBody body = RequestBody.create(event.toString(), JSON);
            Request.Builder reqBuilder = new Request.Builder()
                    .url(baseUrl + "/api/events")
                    .post(body)
                    .header("Content-Type", "application/json");
            if (!token.isBlank()) {
                reqBuilder.header("X-Device-Token", token);
            }
            Request req = reqBuilder.build();
            try (Response response = http.newCall(req).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception ex) {
            Log.w(TAG, "pair fallback failed", ex);
            return false;
        }
    }

    private static String safeMessage(Throwable ex) {
        String msg = ex.getMessage();
        return msg == null || msg.isBlank() ? "<no message>" : msg;
    }

    /**
     * Follows getCause() at most 8 links and stops when a throwable names itself as its cause, so
     * cyclic chains end.
     */
    private static String rootCauseSummary(Throwable ex) {
        Throwable cur = ex;
        int guard = 0;
        while (cur.getCause() != null && cur.getCause() != cur && guard < 8) {
            cur = cur.getCause();
            guard++;
        }
        String name = cur.getClass().getSimpleName();
        String msg = cur.getMessage();
        return name + ": " + (msg == null || msg.isBlank() ? "<no message>" : msg);
    }

    /**
     * A non-positive maxLen returns the text whole; otherwise e.g. 700 characters with maxLen 600
     * become the first 600 plus "...".
     */
    private static String clipped(String text, int maxLen) {
        if (maxLen <= 0 || text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, maxLen) + "...";
    }

    /**
     * Returns the first value that is not null or blank, trimmed; "" if none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isBlank()) {
                return value.trim();
            }
        }
        return "";
    }
}
