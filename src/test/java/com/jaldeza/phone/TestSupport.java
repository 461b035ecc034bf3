package com.jaldeza.phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: permissions, a backend URL, and waiting for background work while
 * the main looper keeps up.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void grantMonitoringPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static AppConfigStore configure(String backendUrl, String token, Double lat, Double lon) {
        AppConfigStore store = new AppConfigStore(RuntimeEnvironment.getApplication());
        store.save(new AppConfig("raven-fox-42", token, backendUrl, "usb://mesh", "", lat != null, lat, lon));
        return store;
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
