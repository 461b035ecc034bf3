/*
 * Tests OtaUpdater's path from manifest to installer. It fetches a manifest from the backend with
 * the device token, downloads the file at apk_url, and checks its SHA-256 against the manifest. It
 * then either opens the package installer through a FileProvider URI or stops at a stage that says
 * why. Stages from the callback are collected as strings, with a dot after terminal ones, and
 * runUpdate blocks until a terminal stage arrives.
 */
package com.jaldeza.phone.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jaldeza.phone.TestSupport;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdaterTest {
    /**
     * The body served as the APK. Only its digest and length are used.
     */
    private static final byte[] APK = "not really an apk, but bytes to check".getBytes();
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * A second server with its own port, standing for a host other than the backend.
     */
    @Rule
    public final MockWebServer otherHost = new MockWebServer();
    /**
     * The callback thread appends while the test thread reads, so a copy-on-write list is used.
     */
    private final List<String> stages = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.configure(server.url("/").toString().replaceAll("/$", ""), "tok", null, null);
        // Installs are allowed by default. The last test turns this off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private void serve(String sha256, MockWebServer apkHost) {
        // The manifest's size_bytes always matches the served body.
        server.enqueue(new MockResponse().setBody("{\"version_code\":27,\"version_name\":\"0.27\",\"apk_url\":\""
                + apkHost.url("/api/ota/apk") + "\",\"sha256\":\"" + sha256 + "\",\"size_bytes\":" + APK.length + "}"));
        apkHost.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
    }

    private void runUpdate() throws Exception {
        // Terminal stages read like "ERROR. SHA256 mismatch". Only these contain ". ", which is
        // what the await looks for.
        new OtaUpdater(app).run("", (stage, detail, terminal) -> stages.add(stage + (terminal ? "." : "") + " " + detail));
        TestSupport.await("the last OTA stage", () -> stages.stream().anyMatch(s -> s.contains(". ")));
    }

    @Test
    public void aNewerVerifiedApkOpensTheInstaller() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex, two characters per byte, giving 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) {
            hex.append(String.format("%02x", b));
        }
        serve(hex.toString(), server);
        runUpdate();

        // The first request is the manifest, with the device id in the query. The second is the
        // APK download from the same host.
        assertEquals("/api/ota/manifest?device_id=raven-fox-42", server.takeRequest().getPath());
        assertEquals("tok", server.takeRequest().getHeader("X-Device-Token"));
        assertTrue(stages.toString(), stages.get(stages.size() - 1).startsWith("INSTALL_PROMPTED."));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's FileProvider authority.
        assertEquals("com.jaldeza.phone.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDigestMismatchStopsBeforeTheInstaller() throws Exception {
        // A digest that the served bytes do not have, so the run must end in ERROR with no
        // activity started.
        serve("00".repeat(32), server);
        runUpdate();

        assertTrue(stages.toString(), stages.get(stages.size() - 1).startsWith("ERROR. SHA256 mismatch"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anApkOnAnotherHostIsFetchedWithoutTheDeviceToken() throws Exception {
        serve("", otherHost);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        runUpdate();

        assertEquals("tok", server.takeRequest().getHeader("X-Device-Token"));
        // The download from the other host must carry no device token, while the manifest request
        // still does.
        assertNull(otherHost.takeRequest().getHeader("X-Device-Token"));
        assertTrue(stages.toString(), stages.get(stages.size() - 1).startsWith("ACTION_REQUIRED."));
    }
}
