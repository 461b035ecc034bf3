/*
 * Sends a compact text report of an event over a LoRa path after first saving it to an outbox
 * folder on disk. sendEventText runs every send on one background thread, so calls are handled one
 * at a time in submission order and the callback is invoked on that thread. The configured
 * endpoint picks the route: a blank endpoint stores only, a usb endpoint pushes the TMRK1 mesh
 * text and then the CoT through LoraUsbMeshSender, and anything else is posted as JSON over HTTP.
 * Outbox files are capped by count, with the oldest removed first.
 */
package com.jaldeza.phone.net;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.AppSettings;
import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * LoRa leg text-fallback bridge client.
 *
 * <p>Sends a compact text summary to a configured bridge endpoint.</p>
 */
public final class LoraTextFallbackSender {

    public interface Callback { void onDone(boolean success, @Nullable String message); }

    private static final String TAG = "LoraTextFallback";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Context appContext;
    /**
     * One client per sender is reused across requests so that connections can be pooled.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AppConfigStore configStore;
    private final LoraUsbMeshSender usbMeshSender;
    /**
     * Byte limit, measured in UTF-8, for sending the flattened CoT as a second mesh text message.
     */
    private static final int LORA_TEXT_MAX_BYTES = 220;

    public LoraTextFallbackSender(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.configStore = new AppConfigStore(appContext);
        this.usbMeshSender = new LoraUsbMeshSender(appContext);
    }

    public void sendEventText(@Nullable EventRecord record, @Nullable String cotXml, @Nullable Callback callback) {
        io.execute(() -> {
            try {
                String summary = buildLoraTextSummary(record);
                AppConfig cfg = configStore.load();
                // Without a loaded config, the device ID falls back to andur and the endpoint to
                // blank, which means store only.
                String deviceId = cfg == null ? "andur" : cfg.deviceId();
                String meshText = TornadoLoraPayloadBuilder.buildCompactMarkerText(deviceId, record);
                String endpoint = cfg == null ? "" : cfg.loraTextEndpoint();
                // The outbox is written before any transport is tried, so a record exists even if
                // the send below fails or throws.
                persistOutbox(summary, meshText, cotXml, endpoint);
                if (endpoint == null || endpoint.isBlank()) {
                    if (callback != null) callback.onDone(true, "outbox stored (no endpoint configured)");
                    return;
                }

                if (isUsbEndpoint(endpoint)) {
                    LoraUsbMeshSender.Result r = usbMeshSender.sendTextMessage(meshText);
                    // If the mesh text fails, the CoT is not attempted and the callback reports
                    // that failure.
                    if (!r.ok()) {
                        if (callback != null) callback.onDone(false, r.message());
                        return;
                    }
                    String compactCot = compactCotForMesh(cotXml);
                    // The CoT is sent only if it fits after flattening. An empty or oversize CoT
                    // is skipped and the call still succeeds with cot_skipped. A failed CoT send
                    // makes the whole result false.
                    if (!compactCot.isBlank()
                            && compactCot.getBytes(StandardCharsets.UTF_8).length <= LORA_TEXT_MAX_BYTES) {
                        LoraUsbMeshSender.Result rCot = usbMeshSender.sendTextMessage(compactCot);
                        if (callback != null) {
                            if (rCot.ok()) {
                                callback.onDone(true, r.message() + " + cot_text");
                            } else {
                                callback.onDone(false, r.message() + " + cot_failed(" + rCot.message() + ")");
                            }
                        }
                    } else {
                        if (callback != null) callback.onDone(true, r.message() + " + cot_skipped");
                    }
                    return;
                }

                JSONObject payload = new JSONObject();
                payload.put("event_id", record == null ? "" : record.eventId());
                payload.put("text", summary);
                payload.put("mesh_text", meshText);
                payload.put("mesh_format", "TMRK1");
                payload.put("cot_xml", cotXml == null ? "" : cotXml);

                Request req = new Request.Builder()
                        .url(endpoint)
                        .post(RequestBody.create(payload.toString(), JSON))
                        .build();
                // Success means a 2xx status, and try-with-resources closes the response. A
                // malformed endpoint URL makes the builder above throw, which lands in the catch.
                try (Response resp = client.newCall(req).execute()) {
                    boolean ok = resp.isSuccessful();
                    if (callback != null) callback.onDone(ok, "lora bridge http " + resp.code());
                }
            } catch (Exception ex) {
                Log.w(TAG, "sendEventText failed", ex);
                // getMessage can be null, so the callback message may be null on failure.
                if (callback != null) callback.onDone(false, ex.getMessage());
            }
        });
    }

    private boolean isUsbEndpoint(@Nullable String endpoint) {
        if (endpoint == null) return false;
        String s = endpoint.trim().toLowerCase(Locale.US);
        return s.startsWith("usb://") || s.equals("usb");
    }

    private String compactCotForMesh(@Nullable String cotXml) {
        if (cotXml == null || cotXml.isBlank()) return "";
        // Collapses every whitespace run to one space so the XML becomes a single shorter line
        // before the byte check.
        return cotXml.replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").trim();
    }

    private void persistOutbox(@Nullable String summary,
                               @Nullable String meshText,
                               @Nullable String cotXml,
                               @Nullable String endpoint) {
        File dir = new File(appContext.getFilesDir(), "lora_outbox");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Failed creating lora_outbox directory");
        }
        // The stamp uses the default time zone, since none is set on the formatter, and has
        // millisecond precision.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File f = new File(dir, "lora_" + stamp + ".json");
        try (FileOutputStream fos = new FileOutputStream(f, false)) {
            JSONObject outJson = new JSONObject();
            outJson.put("summary", summary == null ? "" : summary);
            outJson.put("mesh_text", meshText == null ? "" : meshText);
            outJson.put("mesh_format", "TMRK1");
            outJson.put("cot_xml", cotXml == null ? "" : cotXml);
            outJson.put("endpoint", endpoint == null ? "" : endpoint);
            fos.write(outJson.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Log.w(TAG, "Failed writing lora outbox line", ex);
        }
        // Pruning follows the write so the new file counts toward the cap.
        pruneOutbox(dir);
    }

    /**
     * Keeps only the newest files by modification time. With a cap of N and N+3 files present,
     * excess is 3 and the three oldest are deleted. Errors are logged and never reach
     * sendEventText.
     */
    private void pruneOutbox(@Nullable File dir) {
        try {
            if (dir == null || !dir.exists()) return;
            int maxFiles = AppSettings.LORA_OUTBOX_MAX_ITEMS;
            File[] files = dir.listFiles(File::isFile);
            if (files == null || files.length <= maxFiles) return;
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            int excess = files.length - maxFiles;
            for (int i = 0; i < excess; i++) {
                if (!files[i].delete()) {
                    Log.w(TAG, "Failed deleting old LoRa outbox file " + files[i]);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "pruneOutbox failed", t);
        }
    }

    /**
     * Builds one line of space-separated key=value tokens. Vision and image description have their
     * spaces turned into underscores so that each stays one token. Number formats use Locale.US so
     * the decimal mark is a dot. Example: label siren at 0.876 with peakDb 91.6 gives
     * class=siren:0.88 and peak=92dB, and with no fix the line ends gps=?,?.
     */
    @NonNull
    public static String buildLoraTextSummary(@Nullable EventRecord record) {
        if (record == null) return "event:unknown";
        ClassificationResult c = record.classification();
        GeoFix g = record.geoFix();
        String label = c == null || c.label() == null ? "unknown" : c.label();
        String conf = c == null ? "0.00" : String.format(Locale.US, "%.2f", c.confidence());
        String lat = g == null ? "?" : String.format(Locale.US, "%.5f", g.lat());
        String lon = g == null ? "?" : String.format(Locale.US, "%.5f", g.lon());
        String face = record.hasHumanFace() ? "yes" : "no";
        String vision = record.visionSummary();
        String reason = record.eventReason();
        String imageDesc = buildImageDescription(record);
        String photo = record.photoFile() == null ? "none" : "captured";
        return "id=" + record.eventId()
                + " class=" + label + ":" + conf
                + " reason=" + reason
                + " peak=" + Math.round(record.peakDb()) + "dB"
                + " face=" + face
                + " vision=" + (vision == null ? "none" : vision.replace(' ', '_'))
                + " image_desc=" + imageDesc.replace(' ', '_')
                + " photo=" + photo
                + " gps=" + lat + "," + lon;
    }

    /**
     * Picks the first that applies: a human face, then a vision summary that is neither blank nor
     * the word none, then the fixed no_clear_object_detected.
     */
    @NonNull
    private static String buildImageDescription(@Nullable EventRecord record) {
        if (record == null) return "no_image";
        if (record.hasHumanFace()) return "human_face_detected";
        if (record.visionSummary() != null && !record.visionSummary().isBlank() && !"none".equals(record.visionSummary())) {
            return record.visionSummary();
        }
        return "no_clear_object_detected";
    }
}
