package com.jaldeza.phone.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

/**
 * Persists AppConfig in private SharedPreferences. load can write back, replacing blank or legacy
 * device ids and migrating legacy backend URLs. All writes use apply and are asynchronous.
 */
public final class AppConfigStore {
    private static final String PREFS_NAME = "phonto_fieldcam_config";

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_BACKEND_BASE_URL = "backend_base_url";
    private static final String KEY_LORA_TEXT_ENDPOINT = "lora_text_endpoint";
    private static final String KEY_TEAM_ID = "team_id";
    private static final String KEY_INSTALL_UNIQUE_ID = "install_unique_id";
    private static final String KEY_MANUAL_COORDS_ENABLED = "manual_coords_enabled";
    private static final String KEY_MANUAL_LAT = "manual_lat";
    private static final String KEY_MANUAL_LON = "manual_lon";
    private static final String KEY_DEVICE_ID_USER_SET = "device_id_user_set";
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * 16 adjectives × 16 nouns × 90 numbers gives 23 040 possible callsigns.
     */
    private static final String[] CALLSIGN_ADJ = new String[]{
            "raven", "iron", "ghost", "ember", "frost", "storm", "silent", "vector",
            "rapid", "granite", "shadow", "polar", "delta", "atlas", "scarlet", "onyx"
    };
    private static final String[] CALLSIGN_NOUN = new String[]{
            "fox", "wolf", "falcon", "viper", "eagle", "tower", "beacon", "hammer",
            "spear", "comet", "orbit", "ridge", "watch", "sentinel", "drift", "signal"
    };

    private final SharedPreferences prefs;

    public AppConfigStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public AppConfig load() {
        String storedDeviceId = normalize(prefs.getString(KEY_DEVICE_ID, null));
        String normalizedDeviceId;
        // A blank or legacy id is replaced by a random callsign and stored, so later loads
        // return that same callsign.
        if (storedDeviceId.isBlank() || looksLikeLegacyDefault(storedDeviceId)) {
            normalizedDeviceId = generateRandomCallsign();
            prefs.edit().putString(KEY_DEVICE_ID, normalizedDeviceId).apply();
        } else {
            normalizedDeviceId = trimOrDefault(storedDeviceId, AppSettings.DEFAULT_DEVICE_ID);
        }

        Double manualLat = parseOptionalDouble(prefs.getString(KEY_MANUAL_LAT, null));
        Double manualLon = parseOptionalDouble(prefs.getString(KEY_MANUAL_LON, null));
        // Enabled only when the flag is set and both stored values parse and lie in range.
        // Otherwise the coordinates are still returned but not enabled.
        boolean manualEnabled = prefs.getBoolean(KEY_MANUAL_COORDS_ENABLED, false)
                && manualLat != null
                && manualLon != null
                && isValidLatitude(manualLat)
                && isValidLongitude(manualLon);

        String rawBackendBaseUrl = normalize(prefs.getString(KEY_BACKEND_BASE_URL, null));
        String migratedBackendBaseUrl = migrateLegacyBackendUrl(rawBackendBaseUrl);
        // Written back only when the URL actually changed. A blank value is not stored and
        // falls back to the default below.
        if (!migratedBackendBaseUrl.equals(rawBackendBaseUrl) && !rawBackendBaseUrl.isBlank()) {
            prefs.edit().putString(KEY_BACKEND_BASE_URL, migratedBackendBaseUrl).apply();
        }

        return new AppConfig(
                normalizedDeviceId,
                trimOrDefault(prefs.getString(KEY_DEVICE_TOKEN, null), AppSettings.DEFAULT_DEVICE_TOKEN),
                trimOrDefault(migratedBackendBaseUrl, AppSettings.DEFAULT_BACKEND_BASE_URL),
                trimOrDefault(prefs.getString(KEY_LORA_TEXT_ENDPOINT, null), AppSettings.DEFAULT_LORA_TEXT_ENDPOINT),
                normalize(prefs.getString(KEY_TEAM_ID, null)),
                manualEnabled,
                manualLat,
                manualLon
        );
    }

    /**
     * A null config is ignored. Every save marks the device id as user set.
     */
    public void save(AppConfig config) {
        if (config == null) {
            return;
        }

        String requestedId = normalize(config.deviceId());
        String safeDeviceId = requestedId;
        // Here a blank or legacy id becomes "andur-" plus the install suffix, whereas load picks a
        // random callsign instead.
        if (safeDeviceId.isBlank() || looksLikeLegacyDefault(safeDeviceId)) {
            safeDeviceId = "andur-" + installUniqueSuffix();
        }

        // Coordinates are written with seven decimals under Locale.US, so 12.5 becomes
        // "12.5000000". A null coordinate is stored as "" and reads back as null.
        prefs.edit()
                .putString(KEY_DEVICE_ID, safeDeviceId)
                .putBoolean(KEY_DEVICE_ID_USER_SET, true)
                .putString(KEY_DEVICE_TOKEN, normalize(config.deviceToken()))
                .putString(KEY_BACKEND_BASE_URL, normalize(config.backendBaseUrl()))
                .putString(KEY_LORA_TEXT_ENDPOINT, normalize(config.loraTextEndpoint()))
                .putString(KEY_TEAM_ID, normalize(config.teamId()))
                .putBoolean(KEY_MANUAL_COORDS_ENABLED,
                        config.manualCoordinatesEnabled()
                                && config.manualLatitude() != null
                                && config.manualLongitude() != null
                                && isValidLatitude(config.manualLatitude())
                                && isValidLongitude(config.manualLongitude()))
                .putString(KEY_MANUAL_LAT, config.manualLatitude() == null ? "" : String.format(Locale.US, "%.7f", config.manualLatitude()))
                .putString(KEY_MANUAL_LON, config.manualLongitude() == null ? "" : String.format(Locale.US, "%.7f", config.manualLongitude()))
                .apply();
    }

    public void saveTeamId(String teamId) {
        prefs.edit()
                .putString(KEY_TEAM_ID, normalize(teamId))
                .apply();
    }

    public void savePairingIdentity(String teamId, String deviceJwt) {
        prefs.edit()
                .putString(KEY_TEAM_ID, normalize(teamId))
                .putString(KEY_DEVICE_TOKEN, normalize(deviceJwt))
                .apply();
    }

    public String installFingerprint() {
        return installUniqueSuffix();
    }

    public String deviceUid() {
        return "andur-" + installUniqueSuffix();
    }

    /**
     * Lowercased configured id. It calls load, which may itself write prefs.
     */
    public String nodeIdentity() {
        AppConfig current = load();
        String chosen = normalize(current.deviceId()).toLowerCase(Locale.US);
        if (chosen.isBlank()) {
            return "andur-" + installUniqueSuffix();
        }
        return chosen;
    }

    private static String trimOrDefault(String value, String fallback) {
        String normalized = normalize(value);
        return normalized.isBlank() ? fallback : normalized;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Case-insensitive match after trimming, covering hyphen, underscore and space separators.
     */
    private static boolean looksLikeLegacyDefault(String id) {
        if (id == null) {
            return false;
        }
        String n = id.trim().toLowerCase(Locale.US);
        return n.equals("andur-01")
                || n.equals("andur_01")
                || n.equals("andur 01")
                || n.equals("phonto-cam-01")
                || n.equals("phonto_cam_01")
                || n.equals("phonto cam 01");
    }

    /**
     * Any URL containing the legacy host, in any case, is replaced entirely by the default, and
     * its path is not kept.
     */
    private static String migrateLegacyBackendUrl(String value) {
        String url = normalize(value);
        String lower = url.toLowerCase(Locale.US);
        if (lower.contains("legacy-backend.example")) {
            return AppSettings.DEFAULT_BACKEND_BASE_URL;
        }
        return url;
    }

    /**
     * Blank or unparseable input yields null. "NaN" does parse and is rejected later by the range
     * checks.
     */
    private static Double parseOptionalDouble(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Bounds are inclusive. NaN fails explicitly and infinities fail the range test.
     */
    private static boolean isValidLatitude(double lat) {
        return !Double.isNaN(lat) && lat >= -90.0 && lat <= 90.0;
    }

    private static boolean isValidLongitude(double lon) {
        return !Double.isNaN(lon) && lon >= -180.0 && lon <= 180.0;
    }

    private static String generateRandomCallsign() {
        String adj = CALLSIGN_ADJ[RNG.nextInt(CALLSIGN_ADJ.length)];
        String noun = CALLSIGN_NOUN[RNG.nextInt(CALLSIGN_NOUN.length)];
        // Two-digit number from 10 to 99, giving names like "raven-fox-10".
        int num = 10 + RNG.nextInt(90);
        return adj + "-" + noun + "-" + num;
    }

    /**
     * Generated once per install and stored: the first 8 hex digits of a random UUID, such as
     * "3f9a1c0b". The result is always lowercase, including values read back from storage.
     */
    private String installUniqueSuffix() {
        String existing = normalize(prefs.getString(KEY_INSTALL_UNIQUE_ID, null)).toLowerCase(Locale.US);
        if (!existing.isBlank()) {
            return existing;
        }
        String generated = UUID.randomUUID()
                .toString()
                .replace("-", "")
                .substring(0, 8)
                .toLowerCase(Locale.US);
        prefs.edit().putString(KEY_INSTALL_UNIQUE_ID, generated).apply();
        return generated;
    }
}
