package com.jaldeza.phone.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Live telemetry that MonitoringService writes and the screens poll: mic level, last event text,
 * the activity terminal (newest line first, at most 200 lines) and the last photo path.
 */
public final class LiveUiStore {
    private static final String PREFS_NAME = "phonto_live_ui";
    private static final String KEY_MIC_LEVEL_DB = "mic_level_db";
    private static final String KEY_LAST_EVENT_TEXT = "last_event_text";
    private static final String KEY_TERMINAL_TEXT = "terminal_text";
    private static final String KEY_LAST_PHOTO_PATH = "last_photo_path";
    private static final int TERMINAL_MAX_LINES = 200;

    private LiveUiStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setMicLevelDb(Context context, float db) {
        prefs(context).edit().putFloat(KEY_MIC_LEVEL_DB, db).apply();
    }

    public static float getMicLevelDb(Context context, float fallback) {
        return prefs(context).getFloat(KEY_MIC_LEVEL_DB, fallback);
    }

    public static void setLastEventText(Context context, String text) {
        prefs(context).edit().putString(KEY_LAST_EVENT_TEXT, text).apply();
    }

    public static String getLastEventText(Context context, String fallback) {
        String value = prefs(context).getString(KEY_LAST_EVENT_TEXT, null);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Puts the line on top; the oldest lines past the cap fall off the end.
     */
    public static synchronized void appendTerminalLine(Context context, String line) {
        String existing = getTerminalText(context);
        StringBuilder sb = new StringBuilder(line == null ? "" : line);
        if (existing != null && !existing.isBlank()) {
            String[] lines = existing.split("\n");
            for (int i = 0; i < lines.length && i < TERMINAL_MAX_LINES - 1; i++) {
                sb.append('\n').append(lines[i]);
            }
        }
        prefs(context).edit().putString(KEY_TERMINAL_TEXT, sb.toString()).apply();
    }

    public static String getTerminalText(Context context) {
        return prefs(context).getString(KEY_TERMINAL_TEXT, "");
    }

    public static void setLastPhotoPath(Context context, String path) {
        prefs(context).edit().putString(KEY_LAST_PHOTO_PATH, path).apply();
    }

    public static String getLastPhotoPath(Context context) {
        return prefs(context).getString(KEY_LAST_PHOTO_PATH, "");
    }
}
