/*
 * Tests the Bluetooth provisioning path from connection to backend check. A client connects over a
 * shadow RFCOMM socket, sends one JSON line with the device id, token, backend URL and node id,
 * and reads back a one-line JSON ack. The server must then save the config, contact the
 * MockWebServer backend to verify the pairing, and report through Listener.onFinished, whose
 * arguments the tests keep in finished. The second test checks that a 404 from the pair endpoint
 * leads to a heartbeat event being posted instead.
 */
package com.jaldeza.phone.net;

import static com.jaldeza.phone.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BluetoothProvisioningServerTest {
    /**
     * The rule starts a fresh server for each test and shuts it down afterwards. Its URL is sent
     * as backend_base_url.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Holds "success detail deviceId" from onFinished. The value is set on whatever thread the
     * server calls back on, and await reads it from the test thread.
     */
    private final AtomicReference<String> finished = new AtomicReference<>();

    /** Connects as the console would, sends one provisioning line and returns the ack line. */
    private JSONObject provision() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothProvisioningServer provisioning = new BluetoothProvisioningServer(app);
        provisioning.start(new BluetoothProvisioningServer.Listener() {
            @Override
            public void onStatus(String status) {
            }

            @Override
            public void onFinished(boolean success, String detail, String deviceId) {
                finished.set(success + " " + detail + " " + deviceId);
            }
        });
        // The listening socket is opened in the background, so its private serverSocket field is
        // polled by reflection until it is set.
        await("the RFCOMM listener", () -> ReflectionHelpers.getField(provisioning, "serverSocket") != null);
        BluetoothServerSocket listener = ReflectionHelpers.getField(provisioning, "serverSocket");
        // Reaches into the framework socket under the listener to check its mEncrypt flag, so the
        // test fails if an unencrypted listener is opened.
        BluetoothSocket listening = ReflectionHelpers.getField(listener, "mSocket");
        assertTrue("a secure (encrypted) RFCOMM listener", ReflectionHelpers.<Boolean>getField(listening, "mEncrypt"));
        // Simulates a remote device connecting and returns the socket the server accepted. The
        // address is arbitrary.
        BluetoothSocket socket = shadowOf(listener).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // The trailing newline ends the single provisioning line the server reads.
        String line = "{\"protocol\":\"phonto-bt-pair-v1\",\"device_id\":\"dev-9\",\"backend_base_url\":\"" + server.url("/")
                + "\",\"device_token\":\"tok-9\",\"tornado_node_id\":\"console-1\"}\n";
        shadowOf(socket).getInputStreamFeeder().write(line.getBytes(StandardCharsets.UTF_8));
        shadowOf(socket).getInputStreamFeeder().flush();
        // readLine blocks until the server has written a full ack line to the socket's output.
        BufferedReader ack = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.UTF_8));
        return new JSONObject(ack.readLine());
    }

    @Test
    public void savesTheConfigAcksAndVerifiesWithTheBackend() throws Exception {
        // One queued response answers the pair request.
        server.enqueue(new MockResponse().setBody("{\"message\":\"paired\"}"));
        JSONObject ack = provision();

        assertTrue(ack.getBoolean("ok"));
        assertEquals("dev-9", ack.getString("device_id"));
        // takeRequest returns null after 10 seconds without a request, and the next line then
        // fails the test with an exception.
        RecordedRequest pair = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/devices/dev-9/pair", pair.getPath());
        assertEquals("tok-9", pair.getHeader("X-Device-Token"));
        assertEquals("console-1", new JSONObject(pair.getBody().readUtf8()).getString("tornado_node_id"));
        // The backend check can end after the ack is sent, so the test waits for onFinished before
        // asserting its text.
        await("the end of provisioning", () -> finished.get() != null);
        assertEquals("true Provisioned + backend verify OK dev-9", finished.get());
        // A new store instance reads the saved config back, so the values must have been
        // persisted, not just held in the server.
        AppConfig saved = new AppConfigStore(RuntimeEnvironment.getApplication()).load();
        assertEquals("dev-9", saved.deviceId());
        assertEquals("tok-9", saved.deviceToken());
    }

    @Test
    public void aMissingPairEndpointFallsBackToAHeartbeatEvent() throws Exception {
        // Responses are served in queue order: 404 for the pair call, then success for the
        // fallback event.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("{\"message\":\"stored\"}"));
        provision();

        assertEquals("/api/devices/dev-9/pair", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        RecordedRequest fallback = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/events", fallback.getPath());
        JSONObject classification = new JSONObject(fallback.getBody().readUtf8()).getJSONObject("classification");
        assertEquals("heartbeat", classification.getString("label"));
        // The heartbeat carries hb_type=pairing inside its confidence_map string.
        assertTrue(classification.getString("confidence_map").contains("hb_type=pairing"));
        await("the end of provisioning", () -> finished.get() != null);
        // The detail text is the same as on a direct pair, so the heartbeat fallback also counts
        // as a verified backend.
        assertEquals("true Provisioned + backend verify OK dev-9", finished.get());
    }
}
