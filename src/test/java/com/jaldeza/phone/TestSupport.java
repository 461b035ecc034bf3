/*
 * Puts the Robolectric app into a ready-to-monitor state and waits on work that runs off the main
 * thread. A test grants the runtime permissions and stores an AppConfig through configure. It may
 * also install generated noise as the shadow microphone source with feedNoise, and pass MODEL as
 * the classifier. await then polls a condition while advancing the main looper, so callbacks
 * posted there run while background threads make progress.
 */
package com.jaldeza.phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.jaldeza.phone.audio.SoundClassifier;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.ClassificationResult;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: permissions, a backend URL, and waiting for background work while
 * the main looper keeps up.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Without the YAMNet asset the classifier's own fallback is strict and flags nothing, so a
     * stand-in for the model calls a loud window a gunshot.
     */
    public static final SoundClassifier MODEL = (pcm, rate) -> {
        // Takes the mean absolute sample, summed in a long so long windows of large samples cannot
        // overflow. Math.max(1, length) makes an empty window give 0 and so "unknown". Example:
        // feedNoise(20000) gives samples spread evenly over [-20000, 20000), a mean near 10000,
        // which is above 8000 and so a gunshot. feedNoise(5000) gives a mean near 2500, which is
        // unknown.
        long sum = 0;
        for (short s : pcm) {
            sum += Math.abs(s);
        }
        return sum / Math.max(1, pcm.length) > 8000
                ? ClassificationResult.of("gunshot_explosion", 0.8f, true, "mode=test gunshot_explosion=0.80")
                : ClassificationResult.of("unknown", 0.05f, false, "mode=test unknown=1.00");
    };

    /** White noise at the given amplitude, paced at ten times real time. */
    public static void feedNoise(int amplitude) {
        // A fixed seed makes every run read the same sample sequence.
        Random random = new Random(7);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // The sleep is sizeInShorts / 160 milliseconds in integer division. A
                    // 1600-short read sleeps 10 ms, and a read under 160 shorts does not sleep. An
                    // interrupt reports zero shorts read.
                    Thread.sleep(sizeInShorts / 160);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    // nextInt(2 * amplitude) - amplitude gives values in [-amplitude, amplitude).
                    // The zero branch is needed because nextInt(0) throws.
                    audioData[offsetInShorts + i] = (short) (amplitude == 0 ? 0 : random.nextInt(2 * amplitude) - amplitude);
                }
                return sizeInShorts;
            }
        });
    }

    public static void grantMonitoringPermissions() {
        // The grants take effect on the shadow application at once, so checks for these
        // permissions report granted without any request flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static AppConfigStore configure(String backendUrl, String token, Double lat, Double lon) {
        AppConfigStore store = new AppConfigStore(RuntimeEnvironment.getApplication());
        // The boolean is true exactly when a latitude is passed. Passing null coordinates, as most
        // tests do, stores it false.
        store.save(new AppConfig("raven-fox-42", token, backendUrl, "usb://mesh", "", lat != null, lat, lon));
        return store;
    }

    /**
     * Waits in real time; the main looper's clock moves along with it.
     */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall time. The condition is tested before each wait, so
        // one that already holds returns after a single idle.
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // idleFor moves the looper clock 20 ms and runs the messages that are due. The real
            // sleep then lets background threads advance, which keeps delayed posts roughly in
            // step with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything posted just as the condition became true, so the assertions
        // that follow can see it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
