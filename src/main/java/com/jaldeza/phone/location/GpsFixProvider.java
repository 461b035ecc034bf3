package com.jaldeza.phone.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.jaldeza.phone.model.AppSettings;
import com.jaldeza.phone.model.GeoFix;

/**
 * Gets one location fix. It tries a fresh high-accuracy reading and falls back to the last known
 * location on timeout, a null result or failure. The callback gets null when neither is available.
 */
public final class GpsFixProvider {
    private static final String TAG = "GpsFixProvider";

    private final Context appContext;
    private final FusedLocationProviderClient fused;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GpsFixProvider(Context context) {
        this.appContext = context.getApplicationContext();
        this.fused = LocationServices.getFusedLocationProviderClient(appContext);
    }

    public interface Callback {
        void onResult(@Nullable GeoFix fix);
    }

    @SuppressLint({"MissingPermission", "NullAnnotationGroup"})
    public void requestSingleFix(@NonNull Callback callback) {
        Log.i(TAG, "[TRACE] gps_request_start timeoutMs=" + AppSettings.GPS_TIMEOUT_MS);
        // Cancelling this token stops the pending current-location request once the timeout wins.
        CancellationTokenSource cts = new CancellationTokenSource();
        // On timeout the current-location request is cancelled and the last known fix is used instead.
        Runnable timeout = () -> {
            Log.w(TAG, "[TRACE] gps_request_timeout -> fallback_last_known");
            cts.cancel();
            fetchLastKnown(callback);
        };
        // After GPS_TIMEOUT_MS (30 000 ms) with no reply, the runnable switches to the last known
        // fix.
        mainHandler.postDelayed(timeout, AppSettings.GPS_TIMEOUT_MS);

        fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.getToken())
                .addOnSuccessListener(loc -> {
                    // Remove the timeout first so it cannot start a second fallback for this
                    // request.
                    mainHandler.removeCallbacks(timeout);
                    if (loc == null) {
                        Log.w(TAG, "[TRACE] gps_current_null -> fallback_last_known");
                        fetchLastKnown(callback);
                        return;
                    }
                    Log.i(TAG, "[TRACE] gps_current_ok lat=" + loc.getLatitude() + " lon=" + loc.getLongitude() + " accM=" + loc.getAccuracy());
                    callback.onResult(toGeoFix(loc, false));
                })
                .addOnFailureListener(err -> {
                    mainHandler.removeCallbacks(timeout);
                    Log.w(TAG, "getCurrentLocation failed", err);
                    fetchLastKnown(callback);
                });
    }

    @SuppressLint({"MissingPermission", "NullAnnotationGroup"})
    private void fetchLastKnown(@NonNull Callback callback) {
        Log.i(TAG, "[TRACE] gps_last_known_request");
        fused.getLastLocation()
                .addOnSuccessListener(loc -> {
                    // With no cached location either, report null instead of failing.
                    if (loc == null) {
                        Log.w(TAG, "[TRACE] gps_last_known_null");
                        callback.onResult(null);
                        return;
                    }
                    Log.i(TAG, "[TRACE] gps_last_known_ok lat=" + loc.getLatitude() + " lon=" + loc.getLongitude() + " accM=" + loc.getAccuracy());
                    callback.onResult(toGeoFix(loc, true));
                })
                .addOnFailureListener(err -> {
                    Log.w(TAG, "getLastLocation failed", err);
                    callback.onResult(null);
                });
    }

    /**
     * Altitude is null, not 0, when the Location has none. The flag marks a cached fix rather
     * than a fresh one.
     */
    private static GeoFix toGeoFix(@NonNull Location loc, boolean fromLastKnown) {
        Double alt = loc.hasAltitude() ? loc.getAltitude() : null;
        return new GeoFix(loc.getLatitude(), loc.getLongitude(), alt, loc.getAccuracy(), fromLastKnown);
    }
}
