/*
 * Tests SettingsActivity through Robolectric against a MockWebServer backend. It covers validation
 * on save, storing settings, pairing by typed code or by a scanned QR result, and the developer
 * tools that analyse sound and the last photo. Each test builds a new activity with launch, fills
 * fields with type, and reads the stored result back through config. Network work runs off the
 * main thread, so results are checked with takeRequest or polled with await. The static audio
 * source is cleared after every test.
 */
package com.jaldeza.phone;

import static com.jaldeza.phone.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.LiveUiStore;
import com.jaldeza.phone.model.ServiceStatusStore;
import com.jaldeza.phone.service.MonitoringService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The server returns this fixed token string on pairing, and the test only checks that it is
     * stored unchanged as the device token.
     */
    private static final String JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ4In0.c2ln";
    @Rule
    public final MockWebServer server = new MockWebServer();
    private String base;

    @Before
    public void setUp() throws Exception {
        // The server URL without its trailing slash, the form the saved settings are compared
        // against.
        base = server.url("/").toString().replaceAll("/$", "");
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
    }

    private static SettingsActivity launch() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Loads from a new store each call, so assertions see what was saved rather than what the
     * screen shows.
     */
    private static AppConfig config() {
        return new AppConfigStore(RuntimeEnvironment.getApplication()).load();
    }

    @Test
    public void saveRefusesCoordinatesOutOfRange() {
        SettingsActivity activity = launch();
        type(activity, R.id.backend_url_input, "http://127.0.0.1:9");
        // 91 is just past the latitude limit, so the save is refused with a toast, the screen
        // stays open and the stored backend keeps its default, proving nothing was written.
        type(activity, R.id.manual_lat_input, "91");
        type(activity, R.id.manual_lon_input, "8");
        activity.findViewById(R.id.save_config_button).performClick();

        assertEquals("Invalid coordinates. Use lat [-90..90], lon [-180..180].", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("https://backend.example", config().backendBaseUrl());
    }

    @Test
    public void saveStoresSettingsAndPushesTheManualCoordinates() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"message\":\"ok\"}"));
        SettingsActivity activity = launch();
        activity.findViewById(R.id.generate_device_id_button).performClick();
        String generated = ((EditText) activity.findViewById(R.id.device_id_input)).getText().toString();
        // The generated ID is two lowercase words and a number from 10 to 99, joined by hyphens.
        assertTrue(generated, generated.matches("[a-z]+-[a-z]+-[1-9][0-9]"));
        type(activity, R.id.backend_url_input, base);
        // A comma decimal is accepted: 47,25 is stored and sent as 47.25.
        type(activity, R.id.manual_lat_input, "47,25");
        type(activity, R.id.manual_lon_input, "-8.5");
        activity.findViewById(R.id.save_config_button).performClick();

        // A valid save closes the screen, records a status line and sends the manual coordinates
        // as an event.
        assertTrue(activity.isFinishing());
        assertEquals("Status: connection settings saved", ServiceStatusStore.get(activity, ""));
        AppConfig saved = config();
        assertEquals(base, saved.backendBaseUrl());
        assertEquals(generated, saved.deviceId());
        assertTrue(saved.manualCoordinatesEnabled());
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("manual_coords_update", body.getJSONObject("classification").getString("label"));
        assertEquals(47.25, body.getJSONObject("geo").getDouble("lat"), 1e-9);
    }

    @Test
    public void pairingByCodeStoresTheTeamAndJwtThenStartsMonitoring() throws Exception {
        TestSupport.grantMonitoringPermissions();
        // The claim response; its team_id and device_jwt are what the app keeps.
        server.enqueue(new MockResponse().setBody(
                "{\"team_id\":\"team-7\",\"node_id\":\"node-1\",\"device_jwt\":\"" + JWT + "\"}"));
        SettingsActivity activity = launch();
        type(activity, R.id.backend_url_input, base);
        // The code is typed as a full pairing URI, and only its code value is sent as
        // pairing_token.
        type(activity, R.id.pair_code_input, "phonto-pair://pair?code=AB12CD");
        activity.findViewById(R.id.pair_with_tornado_button).performClick();

        RecordedRequest claim = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/v2/pairing/claim", claim.getPath());
        assertEquals("AB12CD", new JSONObject(claim.getBody().readUtf8()).getString("pairing_token"));
        // Pairing and the monitoring start that follows run asynchronously, so the status is
        // polled.
        await("monitoring to start", () -> ServiceStatusStore.get(activity, "").equals("Status: paired and monitoring active"));
        assertEquals("team-7", config().teamId());
        assertEquals(JWT, config().deviceToken());
        assertEquals(MonitoringService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void scannedPairUriSetsTheBackendAndSendsTheClaim() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"team_id\":\"team-7\"}"));
        SettingsActivity activity = launch();
        activity.findViewById(R.id.scan_pair_qr_button).performClick();
        // The scan is started for a result; receiveResult then delivers the reply as if
        // QrScanActivity had finished.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), scan.getComponent().getClassName());

        // The scanned URI carries the backend in base and the token under pairing_token, the
        // alternative to the code parameter used above. The backend field is filled in and the
        // claim is sent without any tap.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("qr_text", "phonto-pair://pair?base=" + base + "&pairing_token=QR-77"));

        assertEquals(base, ((EditText) activity.findViewById(R.id.backend_url_input)).getText().toString());
        RecordedRequest claim = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/v2/pairing/claim", claim.getPath());
        assertEquals("QR-77", new JSONObject(claim.getBody().readUtf8()).getString("pairing_token"));
        // This claim response has only team_id, which is still stored.
        await("the team id", () -> "team-7".equals(config().teamId()));

        // A canceled scan is reported in the pairing status once the main looper runs.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.bt_pairing_status)).getText().toString().contains("QR scan canceled."));
    }

    @Test
    public void developerModeAnalysesThreeSecondsOfSound() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across calls, so the tone and its envelope continue from one buffer
            // to the next.
            private int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // A 300 Hz tone whose loudness swings every 100 ms, like speech.
                for (int i = 0; i < size; i++, t++) {
                    // At 16000 samples per second, t / 1600 changes every 100 ms, alternating loud
                    // 0.6 and quiet 0.1: samples 0 to 1599 are loud and 1600 to 3199 are quiet.
                    double envelope = (t / 1600) % 2 == 0 ? 0.6 : 0.1;
                    data[offset + i] = (short) (32767 * envelope * Math.sin(2 * Math.PI * 300 * t / 16000.0));
                }
                // Every read is full, so the recorder never gets a short buffer.
                return size;
            }
        });
        SettingsActivity activity = launch();
        // The switch must be on for the developer panel and its buttons to show.
        activity.findViewById(R.id.dev_mode_switch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dev_mode_panel).getVisibility());
        activity.findViewById(R.id.dev_analyze_sound_button).performClick();

        TextView terminal = activity.findViewById(R.id.dev_terminal_text);
        await("the sound analysis", () -> terminal.getText().toString().contains("Sound analysis: likely human-made"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void developerModeAnalysesTheLastPhoto() throws Exception {
        // A blank 1600x1200 image is saved as a JPEG in app storage; native graphics mode makes
        // compress write real JPEG bytes.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "capture_test.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picture analysis uses the photo recorded as the last one, so its path is stored
        // before launch.
        LiveUiStore.setLastPhotoPath(RuntimeEnvironment.getApplication(), photo.getAbsolutePath());
        SettingsActivity activity = launch();
        activity.findViewById(R.id.dev_mode_switch).performClick();
        activity.findViewById(R.id.dev_analyze_picture_button).performClick();

        TextView terminal = activity.findViewById(R.id.dev_terminal_text);
        await("the image analysis", () -> terminal.getText().toString().contains("Image analysis: "));
        // A uniform image is expected to produce the unknown-scene verdict.
        assertTrue(terminal.getText().toString(), terminal.getText().toString().contains("Likely unknown scene."));
        // The analysis leaves files in a dev_analysis folder under app storage; if the folder were
        // never made, list() would return null and the check would throw.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dev_analysis").list().length > 0);
    }
}
