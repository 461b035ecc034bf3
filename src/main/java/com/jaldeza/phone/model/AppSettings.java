package com.jaldeza.phone.model;

/**
 * Compile-time constants. _MS means milliseconds, _S seconds, _PCT percent, _M metres and _DB
 * decibels.
 */
public final class AppSettings {
    private AppSettings() {
        // Constants holder.
    }

    /**
     * Also the value legacy backend URLs are migrated to in AppConfigStore.
     */
    public static final String DEFAULT_BACKEND_BASE_URL = "https://backend.example";
    public static final String OTA_MANIFEST_PATH = "/api/ota/manifest";
    /**
     * AppConfigStore treats this value as a legacy default and replaces it with a generated id.
     */
    public static final String DEFAULT_DEVICE_ID = "andur-01";
    public static final String DEFAULT_DEVICE_TOKEN = "";
    public static final String DEFAULT_LORA_TEXT_ENDPOINT = "usb://mesh";

    public static final boolean ENABLE_LORA_TEXT_FALLBACK = false;

    public static final long SOUND_ACTIVE_SILENCE_TIMEOUT_MS = 20_000L;

    /**
     * The pending cap of 180 is below the total cap of 600.
     */
    public static final int EVENT_STORE_MAX_ITEMS = 600;
    public static final int EVENT_STORE_MAX_PENDING_ITEMS = 180;
    public static final int LORA_OUTBOX_MAX_ITEMS = 400;

    public static final long COOLDOWN_MS = 30_000L;
    public static final long IMMEDIATE_ALERT_PHOTO_INTERVAL_MS = 15_000L;
    public static final long INTERVAL_CAPTURE_PHOTO_INTERVAL_MS = 30_000L;

    public static final long MACHINE_ALERT_COOLDOWN_MS = 35_000L;

    public static final int DEFAULT_FLEET_PING_DURATION_S = 30;
    public static final int DEFAULT_FLEET_PING_INTERVAL_S = 10;

    public static final int MAX_PHOTOS_PER_EVENT = 2;

    public static final long HQ_WINDOW_MS = 180_000L;
    public static final boolean SUPPRESS_AMBIENT_DURING_HQ_WINDOW = false;

    public static final float UNKNOWN_ESCALATION_CONFIDENCE = 0.55f;
    public static final int UNKNOWN_ESCALATION_HITS = 3;
    public static final long UNKNOWN_ESCALATION_WINDOW_MS = 30_000L;
    public static final float THREAT_HYSTERESIS_STICKY_CONFIDENCE = 0.46f;
    public static final float THREAT_HYSTERESIS_MAX_UNKNOWN_CONFIDENCE = 0.42f;
    public static final long THREAT_HYSTERESIS_WINDOW_MS = 12_000L;

    public static final long ACTIVE_UPDATE_MIN_INTERVAL_MS = 10_000L;

    /**
     * GpsFixProvider waits this long (30 s) for a fresh fix before using the last known location.
     */
    public static final long GPS_TIMEOUT_MS = 30_000L;
    public static final long COMMAND_POLL_INTERVAL_MS = 5_000L;
    public static final long COMMAND_POLL_INITIAL_DELAY_MS = 3_000L;
    public static final long HELLO_TEST_COOLDOWN_MS = 15_000L;

    /**
     * The preferred accuracy of 30 m is tighter than the maximum acceptable 60 m.
     */
    public static final float PREFERRED_LOCATION_ACCURACY_M = 30f;
    public static final float MAX_ACCEPTABLE_LOCATION_ACCURACY_M = 60f;

    /**
     * The yellow threshold sits above the red one, 30 versus 15 percent.
     */
    public static final int LOW_BATTERY_YELLOW_THRESHOLD_PCT = 30;
    public static final int LOW_BATTERY_RED_THRESHOLD_PCT = 15;

    public static final boolean ENABLE_HUMAN_AUDIO_OUTBOUND_OVERRIDE = true;
    public static final float HUMAN_AUDIO_OVERRIDE_MIN_CONFIDENCE = 0.35f;
    public static final float HUMAN_AUDIO_OVERRIDE_MIN_PEAK_DB = -62f;

    public static final boolean ENABLE_LOCAL_VAD_STAGE = true;
    public static final float VAD_MIN_CONFIDENCE = 0.55f;
    public static final float VAD_BYPASS_PEAK_DB = -38f;

    public static final boolean ENABLE_HEAVY_AUDIO_POST_PASS = true;
    public static final float HEAVY_POST_PASS_MIN_PEAK_DB = -46f;

    public static final float NEAR_FIELD_SPEECH_PEAK_DB = -52f;
    public static final float NEAR_FIELD_SPEECH_MIN_CONFIDENCE = 0.45f;
    public static final boolean ENABLE_NEAR_FIELD_SPEECH_PROMOTION = true;
    public static final boolean ENABLE_OBJECT_DETECTION = true;

    public static final float LOW_LIGHT_BRIGHTNESS_THRESHOLD = 0.20f;
    public static final float LOW_LIGHT_AUDIO_FALLBACK_MIN_CONFIDENCE = 0.60f;

    public static final float BLUR_SHARPNESS_THRESHOLD = 14.0f;
    public static final long VISION_DETECTOR_RETRY_COOLDOWN_MS = 60_000L;
    public static final int VISION_DETECTOR_FAILURE_STREAK_FOR_RESET = 3;

    public static final boolean ENABLE_HELLO_TEST_TRIGGER = true;
    /**
     * 20 min × 60 s × 1000 = 1 200 000 ms.
     */
    public static final long HEARTBEAT_INTERVAL_MS = 20 * 60 * 1000L;
    public static final long HUMAN_ALERT_COOLDOWN_MS = 25_000L;
    public static final float SOUND_CONFIDENCE_THRESHOLD = 0.20f;

    public static final String TORNADO_MARKER_KIND = "NOTE";
}
