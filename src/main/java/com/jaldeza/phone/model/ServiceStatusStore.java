package com.jaldeza.phone.model;

import android.content.Context;

/**
 * The one status line that MonitoringService writes and the screens show. It lives in private
 * SharedPreferences, so every component of the process reads the newest value.
 */
public final class ServiceStatusStore {
    private static final String PREFS_NAME = "phonto_service_status";
    private static final String KEY_STATUS = "status";

    private ServiceStatusStore() {
    }

    public static void set(Context context, String status) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_STATUS, status)
                .apply();
    }

    public static String get(Context context, String fallback) {
        String value = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_STATUS, null);
        return value == null || value.isBlank() ? fallback : value;
    }
}
