/*
 * Tests EventUploader against MockWebServer. It covers how the configured token selects the
 * endpoint and auth header, how an attached photo is shrunk and embedded as base64, and how a
 * failure message is passed back. It also covers how manual coordinates replace the record's
 * location, both on a direct upload and on a stored payload re-sent through uploadRawPayload. Each
 * test stores a config, queues responses, starts an upload and blocks on a CompletableFuture that
 * the callback completes, then inspects the recorded request.
 */
package com.jaldeza.phone.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.jaldeza.phone.TestSupport;
import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;
import com.jaldeza.phone.model.VisionDetection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventUploaderTest {
    /**
     * A token of three dot-separated parts, which the first test expects to be sent as a bearer
     * token to the v2 endpoint.
     */
    private static final String JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ4In0.c2ln";
    @Rule
    public final MockWebServer server = new MockWebServer();
    private String base;

    @Before
    public void setUp() throws Exception {
        // Removes the trailing slash that server.url("/") includes, so the stored backend URL ends
        // at the port.
        base = server.url("/").toString().replaceAll("/$", "");
    }

    private static EventRecord record(File photo) {
        // The location is 1.0, 2.0 with altitude 300.0. The manual-coordinate test expects the
        // altitude to survive and the latitude and longitude to be replaced.
        return EventRecord.create(1_700_000_000_000L, -9f, 1000L,
                ClassificationResult.of("human_speech", 0.6f, true, "human_speech=0.60"),
                new GeoFix(1.0, 2.0, 300.0, 4f, true), photo,
                List.of(new VisionDetection("person", 0.9f)));
    }

    private String[] upload(EventRecord record, String cot) throws Exception {
        CompletableFuture<String[]> done = new CompletableFuture<>();
        // The callback's (ok, message, sessionId) are packed into strings. A callback that never
        // arrives makes get fail after 20 seconds.
        new EventUploader(RuntimeEnvironment.getApplication())
                .upload(record, cot, (ok, message, sessionId) -> done.complete(new String[]{String.valueOf(ok), message, sessionId}));
        return done.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void aJwtGoesToV2WithBearerAndThePhotoIsShrunkForUpload() throws Exception {
        TestSupport.configure(base, JWT, null, null);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.jpg");
        // The image is 3000x2000 and the expected upload is 1440x960. That is a factor of 0.48
        // with the 3:2 shape kept, so the long side ends at 1440.
        Bitmap big = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            big.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        server.enqueue(new MockResponse().setBody("{\"message\":\"stored\",\"session_id\":\"s-9\"}"));

        String[] result = upload(record(photo), null);

        assertEquals("true", result[0]);
        assertEquals("stored", result[1]);
        assertEquals("s-9", result[2]);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/v2/events", request.getPath());
        assertEquals("Bearer " + JWT, request.getHeader("Authorization"));
        // With a bearer token, the device-token header must be absent.
        assertNull(request.getHeader("X-Device-Token"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("raven-fox-42", body.getString("node_uid"));
        byte[] jpeg = Base64.decode(body.getJSONObject("photo").getString("base64"), Base64.DEFAULT);
        // The bytes field counts decoded JPEG bytes, not base64 characters.
        assertEquals(jpeg.length, body.getJSONObject("photo").getInt("bytes"));
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1440, sent.getWidth());
        assertEquals(960, sent.getHeight());
    }

    @Test
    public void aPlainTokenGoesToApiEventsAndAFailureKeepsTheMessage() throws Exception {
        TestSupport.configure(base, "plain-token", null, null);
        // With a 401 the callback is expected to carry the body's message field.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"message\":\"unknown device token\"}"));

        String[] result = upload(record(null), null);

        assertEquals("false", result[0]);
        assertEquals("unknown device token", result[1]);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/events", request.getPath());
        assertEquals("plain-token", request.getHeader("X-Device-Token"));
        assertNull(request.getHeader("Authorization"));
    }

    @Test
    public void manualCoordinatesOverrideTheFixAndTheCotPointOnEveryUpload() throws Exception {
        // An empty token with manual coordinates, which also sets the stored flag to true.
        TestSupport.configure(base, "", -33.8688, 151.2093);
        // Two responses: one for the direct upload and one for the re-send.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        EventRecord record = record(null);
        // The CoT is built from the record's own point (1.0, 2.0), yet the sent XML is expected to
        // hold the manual point with six decimals.
        String cot = TornadoCotBuilder.buildMarkerXml("raven-fox-42", record);

        upload(record, cot);
        JSONObject first = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals(-33.8688, first.getJSONObject("geo").getDouble("lat"), 1e-9);
        assertEquals(151.2093, first.getJSONObject("geo").getDouble("lon"), 1e-9);
        // Expected false under manual coordinates even though the record's GeoFix was built with
        // true.
        assertFalse(first.getJSONObject("geo").getBoolean("from_last_known"));
        assertEquals(300.0, first.getJSONObject("geo").getDouble("alt_m"), 1e-9);
        assertTrue(first.getString("tornado_cot_xml").contains("<point lat=\"-33.868800\" lon=\"151.209300\""));

        // A stored payload, re-sent, picks up the override too.
        String stored = new EventUploader(RuntimeEnvironment.getApplication())
                .buildPayloadJsonString(record, cot, "raven-fox-42");
        // At build time the payload still has the record's latitude, so the override is applied
        // only when a payload is sent.
        assertEquals(1.0, new JSONObject(stored).getJSONObject("geo").getDouble("lat"), 1e-9);
        CompletableFuture<Boolean> resent = new CompletableFuture<>();
        new EventUploader(RuntimeEnvironment.getApplication()).uploadRawPayload(stored, (ok, m, s) -> resent.complete(ok));
        assertTrue(resent.get(20, TimeUnit.SECONDS));
        JSONObject second = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals(-33.8688, second.getJSONObject("geo").getDouble("lat"), 1e-9);
    }
}
