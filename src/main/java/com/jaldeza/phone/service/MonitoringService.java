package com.jaldeza.phone.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;

import com.jaldeza.phone.MainActivity;
import com.jaldeza.phone.R;
import com.jaldeza.phone.audio.SoundClassifier;
import com.jaldeza.phone.audio.TfliteAudioClassifier;
import com.jaldeza.phone.capture.CameraCaptureController;
import com.jaldeza.phone.location.GpsFixProvider;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.AppSettings;
import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;
import com.jaldeza.phone.model.LiveUiStore;
import com.jaldeza.phone.model.ServiceStatusStore;
import com.jaldeza.phone.net.EventUploader;
import com.jaldeza.phone.net.LocalEventStore;
import com.jaldeza.phone.net.LoraTextFallbackSender;
import com.jaldeza.phone.net.OtaUpdater;
import com.jaldeza.phone.net.TornadoCotBuilder;
import com.jaldeza.phone.util.ImageProcessingUtil;
import com.jaldeza.phone.vision.FacePresenceDetector;
import com.jaldeza.phone.vision.ImageObjectDetector;
import com.jaldeza.phone.vision.VisionThreatClassifier;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that listens in one-second windows, classifies each one, and turns an
 * interesting sound into an event: photo, face and object analysis, position, local store and
 * upload. It also re-sends pending events, sends a periodic heartbeat and polls the backend for
 * commands. Its statuses go to ServiceStatusStore and its telemetry to LiveUiStore.
 */
public class MonitoringService extends LifecycleService {
    private static final String TAG = "MonitoringService";
    private static final String CHANNEL_ID = "monitoring";
    private static final int NOTIFICATION_ID = 26;
    private static final int SAMPLE_RATE_HZ = 16000;
    private static final int WINDOW_SAMPLES = SAMPLE_RATE_HZ;
    private static final int PENDING_RESEND_BATCH = 20;
    private static final String STATUS_LISTENING = "Status: monitoring active, listening for sounds";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService commandIo = Executors.newSingleThreadExecutor();
    /**
     * Events whose upload has not answered yet, so a pending re-send does not send them twice.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private AppConfigStore configStore;
    private volatile SoundClassifier classifier;
    private EventUploader uploader;
    private LocalEventStore eventStore;
    private LoraTextFallbackSender loraSender;
    private OtaUpdater otaUpdater;
    private GpsFixProvider gpsFixProvider;
    private CameraCaptureController camera;
    private FacePresenceDetector faceDetector;
    private ImageObjectDetector objectDetector;
    private Thread listenThread;
    private volatile boolean running;
    private volatile boolean cameraReady;
    private volatile long lastEventAtMs;
    private volatile float lastLevelDb = -120f;

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            sendHeartbeat();
            mainHandler.postDelayed(this, AppSettings.HEARTBEAT_INTERVAL_MS);
        }
    };
    private final Runnable commandPoll = new Runnable() {
        @Override
        public void run() {
            commandIo.execute(MonitoringService.this::pollCommands);
            mainHandler.postDelayed(this, AppSettings.COMMAND_POLL_INTERVAL_MS);
        }
    };
    private final Runnable resumeListening = () -> setStatus(STATUS_LISTENING);

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, MonitoringService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MonitoringService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        configStore = new AppConfigStore(this);
        classifier = new TfliteAudioClassifier(this);
        uploader = new EventUploader(this);
        eventStore = new LocalEventStore(this);
        loraSender = new LoraTextFallbackSender(this);
        otaUpdater = new OtaUpdater(this);
        gpsFixProvider = new GpsFixProvider(this);
        faceDetector = new FacePresenceDetector();
        objectDetector = new ImageObjectDetector(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Monitoring", NotificationManager.IMPORTANCE_LOW));

        camera = new CameraCaptureController(this);
        camera.initialize(this, new CameraCaptureController.InitCallback() {
            @Override
            public void onReady() {
                cameraReady = true;
                terminal("Camera ready.");
            }

            @Override
            public void onError(Throwable t) {
                cameraReady = false;
                terminal("Camera unavailable, events go on without photos: " + t.getMessage());
            }
        });

        running = true;
        setStatus(STATUS_LISTENING);
        terminal("Monitoring started.");
        listenThread = new Thread(this::listenLoop, "monitoring-listen");
        listenThread.start();
        resendPending();
        mainHandler.post(heartbeat);
        mainHandler.postDelayed(commandPoll, AppSettings.COMMAND_POLL_INITIAL_DELAY_MS);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Notification notification = buildNotification(ServiceStatusStore.get(this, STATUS_LISTENING));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        mainHandler.removeCallbacksAndMessages(null);
        if (listenThread != null) {
            try {
                listenThread.join(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        camera.shutdown();
        faceDetector.shutdown();
        objectDetector.shutdown();
        commandIo.shutdownNow();
        ServiceStatusStore.set(this, "Status: monitoring stopped");
        terminal("Monitoring stopped.");
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    private void listenLoop() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, WINDOW_SAMPLES * 2));
        } catch (Exception e) {
            recorder = null;
        }
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            if (recorder != null) {
                recorder.release();
            }
            setStatus("Status: microphone unavailable");
            return;
        }
        short[] window = new short[WINDOW_SAMPLES];
        try {
            recorder.startRecording();
            while (running) {
                int filled = 0;
                while (running && filled < window.length) {
                    int read = recorder.read(window, filled, window.length - filled);
                    if (read < 0) {
                        throw new IllegalStateException("AudioRecord.read returned " + read);
                    }
                    if (read == 0) {
                        Thread.sleep(20);
                    }
                    filled += read;
                }
                if (filled == 0) {
                    continue;
                }
                short[] pcm = filled == window.length ? window : Arrays.copyOf(window, filled);
                float db = rmsDb(pcm);
                lastLevelDb = db;
                LiveUiStore.setMicLevelDb(this, db);
                onWindowClassified(classifier.classify(pcm, SAMPLE_RATE_HZ), db, filled * 1000L / SAMPLE_RATE_HZ);
            }
        } catch (Exception e) {
            Log.w(TAG, "Listening stopped", e);
            terminal("Listening stopped: " + e.getMessage());
        } finally {
            try {
                recorder.stop();
            } catch (Exception ignored) {
                // Not recording.
            }
            recorder.release();
        }
    }

    private void onWindowClassified(ClassificationResult result, float peakDb, long durationMs) {
        if (result == null || !result.interesting() || result.confidence() < AppSettings.SOUND_CONFIDENCE_THRESHOLD) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lastEventAtMs > 0 && now - lastEventAtMs < AppSettings.COOLDOWN_MS) {
            return;
        }
        lastEventAtMs = now;
        String line = String.format(Locale.US, "Trigger: %s %.2f at %.1f dB", result.label(), result.confidence(), peakDb);
        setStatus("Status: trigger " + result.label() + ", capturing evidence");
        terminal(line);
        LiveUiStore.setLastEventText(this, line);
        if (!cameraReady) {
            analyseAndReport(now, peakDb, durationMs, result, null);
            return;
        }
        setStatus("Status: capturing photo for " + result.label());
        camera.captureSinglePhoto(now, new CameraCaptureController.CaptureCallback() {
            @Override
            public void onCaptured(File imageFile) {
                ImageProcessingUtil.normalizeUprightJpegInPlace(imageFile);
                LiveUiStore.setLastPhotoPath(MonitoringService.this, imageFile.getAbsolutePath());
                analyseAndReport(now, peakDb, durationMs, result, imageFile);
            }

            @Override
            public void onError(Throwable t) {
                terminal("Photo capture failed: " + t.getMessage());
                analyseAndReport(now, peakDb, durationMs, result, null);
            }
        });
    }

    private void analyseAndReport(long eventTimeMs, float peakDb, long durationMs, ClassificationResult result, File photo) {
        if (photo == null) {
            locate(fix -> report(EventRecord.create(eventTimeMs, peakDb, durationMs, result, fix, null, Collections.emptyList())));
            return;
        }
        faceDetector.detect(photo, face -> objectDetector.detect(photo, (detections, summary) -> {
            boolean hasFace = face != null && face.hasHumanFace();
            VisionThreatClassifier.ThreatDecision decision = VisionThreatClassifier.decide(hasFace, detections);
            if (decision.label() == VisionThreatClassifier.ThreatLabel.ANIMAL) {
                setStatus("Status: animal movement seen (" + decision.reason() + "), reporting");
            } else if (decision.label() == VisionThreatClassifier.ThreatLabel.UNKNOWN) {
                setStatus("Status: uncertain vision (" + decision.reason() + "), reporting");
            }
            terminal("Vision: " + decision.label() + " " + decision.reason() + ", objects " + summary);
            locate(fix -> report(EventRecord.create(eventTimeMs, peakDb, durationMs, result, fix, photo, detections)
                    .withVision(summary, face == null ? 0 : face.faceCount(), face == null ? 0f : face.maxConfidence())));
        }));
    }

    /**
     * Valid manual coordinates first (AppConfigStore enables them only when valid), else GPS,
     * else no position.
     */
    private void locate(GpsFixProvider.Callback callback) {
        AppConfig config = configStore.load();
        if (config.manualCoordinatesEnabled() && config.manualLatitude() != null && config.manualLongitude() != null) {
            callback.onResult(new GeoFix(config.manualLatitude(), config.manualLongitude(), null, 0f, false));
            return;
        }
        mainHandler.post(() -> gpsFixProvider.requestSingleFix(callback));
    }

    private void report(EventRecord record) {
        boolean isHeartbeat = "heartbeat".equals(record.classification().label());
        String cot = TornadoCotBuilder.buildMarkerXml(configStore.nodeIdentity(), record);
        String payload = null;
        try {
            payload = uploader.buildPayloadJsonString(record, cot, configStore.load().deviceId());
        } catch (Exception e) {
            Log.w(TAG, "Payload build failed", e);
        }
        inFlight.add(record.eventId());
        eventStore.persist(record, cot, payload);
        if (!isHeartbeat) {
            setStatus("Status: uploading event " + record.eventId());
        }
        uploader.upload(record, cot, (ok, message, sessionId) -> {
            inFlight.remove(record.eventId());
            if (ok) {
                eventStore.markUploaded(record.eventId(), sessionId == null ? null : "UPLOADED session_id=" + sessionId);
                terminal("Uploaded " + record.eventReason() + " " + record.eventId() + ": " + message);
                resendPending();
            } else {
                eventStore.markFailed(record.eventId(), "FAILED " + message);
                terminal("Upload failed for " + record.eventId() + ": " + message);
                if (AppSettings.ENABLE_LORA_TEXT_FALLBACK) {
                    loraSender.sendEventText(record, cot, (sent, detail) -> terminal("LoRa fallback " + (sent ? "sent" : "failed") + ": " + detail));
                }
            }
            if (!isHeartbeat) {
                LiveUiStore.setLastEventText(this, record.eventReason() + " " + (ok ? "uploaded" : "pending") + " at "
                        + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(record.eventTimeMs())));
                long remaining = Math.max(0L, AppSettings.COOLDOWN_MS - (System.currentTimeMillis() - lastEventAtMs));
                setStatus("Status: cooldown " + (remaining / 1000L) + " s after " + record.eventReason());
                mainHandler.postDelayed(resumeListening, remaining);
            }
        });
    }

    private void resendPending() {
        for (LocalEventStore.PendingUpload pending : eventStore.listPendingUploads(PENDING_RESEND_BATCH)) {
            if (!inFlight.add(pending.eventId())) {
                continue;
            }
            uploader.uploadRawPayload(pending.payloadJson(), (ok, message, sessionId) -> {
                inFlight.remove(pending.eventId());
                if (ok) {
                    eventStore.markUploaded(pending.eventId(), sessionId == null ? null : "UPLOADED session_id=" + sessionId);
                    terminal("Re-sent pending event " + pending.eventId());
                } else {
                    eventStore.markFailed(pending.eventId(), "FAILED " + message);
                }
            });
        }
    }

    private void sendHeartbeat() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        String batteryPct = level < 0 || scale <= 0 ? "?" : String.valueOf(level * 100 / scale);
        int pending = eventStore.listPendingUploads(AppSettings.EVENT_STORE_MAX_PENDING_ITEMS).size();
        ClassificationResult hb = ClassificationResult.of("heartbeat", 1f, false,
                "hb_type=periodic battery_pct=" + batteryPct + " transport=" + transport() + " pending=" + pending);
        float levelDb = lastLevelDb;
        long now = System.currentTimeMillis();
        terminal("Heartbeat: battery " + batteryPct + "%, pending " + pending);
        locate(fix -> report(EventRecord.create(now, levelDb, 0L, hb, fix, null, Collections.emptyList())));
    }

    private String transport() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return "none";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "lte";
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
    }

    /**
     * GET {backend}/api/devices/{device id}/commands, answered by {"commands": ["…", …]}.
     */
    private void pollCommands() {
        AppConfig config = configStore.load();
        String base = config.backendBaseUrl() == null ? "" : config.backendBaseUrl().trim();
        if (base.isBlank() || config.deviceId() == null || config.deviceId().isBlank()) {
            return;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        Request.Builder request = new Request.Builder().url(base + "/api/devices/" + config.deviceId().trim() + "/commands").get();
        EventUploader.applyAuth(request, config);
        try (Response response = http.newCall(request.build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful() || body.isBlank()) {
                return;
            }
            JSONArray commands = new JSONObject(body).optJSONArray("commands");
            for (int i = 0; commands != null && i < commands.length(); i++) {
                runCommand(commands.optString(i, "").trim());
            }
        } catch (Exception e) {
            Log.w(TAG, "Command poll failed", e);
        }
    }

    private void runCommand(String command) {
        if (command.equals("/fleet update") || command.startsWith("/fleet update ")) {
            terminal("Command: " + command);
            otaUpdater.run(command.substring("/fleet update".length()).trim(),
                    (stage, detail, done) -> terminal("OTA " + stage + ": " + detail));
        } else if (!command.isBlank()) {
            terminal("Unknown command: " + command);
        }
    }

    /**
     * Ignored once the service is stopping, so a late upload answer cannot overwrite "stopped".
     */
    private void setStatus(String status) {
        if (!running) {
            return;
        }
        ServiceStatusStore.set(this, status);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(status));
    }

    private void terminal(String message) {
        LiveUiStore.appendTerminalLine(this, "[" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "] " + message);
    }

    private Notification buildNotification(String status) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(status)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    private static float rmsDb(short[] pcm16) {
        double sum = 0.0;
        for (short s : pcm16) {
            double n = s / 32768.0;
            sum += n * n;
        }
        double rms = Math.sqrt(sum / pcm16.length);
        return rms <= 1e-9 ? -120f : (float) (20.0 * Math.log10(rms));
    }
}
