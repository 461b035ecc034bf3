/*
 * Runs a one-shot Bluetooth RFCOMM server that accepts one client, reads a single line of JSON
 * provisioning data, merges it into the stored app config and answers with a one-line JSON ack.
 * start() hands runServer to a single background thread, so every Listener callback arrives on
 * that thread and each session ends with an onFinished call. stop() closes the shared server
 * socket to break the blocking accept. A session counter lets a finishing run tell whether a newer
 * start() now owns the running flag.
 */
package com.jaldeza.phone.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class BluetoothProvisioningServer {
    private static final String TAG = "BtProvisionServer";
    private static final String SERVICE_NAME = "AndurProvision";
    /**
     * Clients must connect with this UUID, which listenUsingRfcommWithServiceRecord registers
     * together with SERVICE_NAME.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("f91fa77e-2265-42d0-98d4-6f9a9387f20e");

    public interface Listener {
        void onStatus(String status);

        void onFinished(boolean success, String detail, String deviceId);
    }

    private final Context appContext;
    private final AppConfigStore configStore;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Written from the caller's thread and the worker thread; volatile so the worker sees a stop()
     * without taking the lock.
     */
    private volatile boolean running;
    /**
     * Published by the worker so that stop(), called on another thread, can close it.
     */
    private volatile BluetoothServerSocket serverSocket;
    /**
     * Counts start() calls and is only touched under the object lock, in start() and in the
     * finally block of runServer.
     */
    private int session;

    public BluetoothProvisioningServer(Context context) {
        this.appContext = context.getApplicationContext();
        this.configStore = new AppConfigStore(this.appContext);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * A second start() while a session is active only reports a status and queues nothing; the
     * captured id is this session's number.
     */
    public synchronized void start(Listener listener) {
        if (running) {
            listener.onStatus("Bluetooth provisioning already running.");
            return;
        }
        running = true;
        int id = ++session;
        executor.execute(() -> runServer(listener, id));
    }

    public synchronized void stop() {
        running = false;
        closeQuietly(serverSocket);
        serverSocket = null;
    }

    private void runServer(Listener listener, int id) {
        BluetoothSocket socket = null;
        BluetoothServerSocket localServer = null;
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            running = false;
            listener.onFinished(false, "Bluetooth adapter unavailable", null);
            return;
        }
        if (!adapter.isEnabled()) {
            running = false;
            listener.onFinished(false, "Bluetooth is off", null);
            return;
        }
        try {
            localServer = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
            serverSocket = localServer;
            listener.onStatus("Bluetooth provisioning active. Waiting for Tornado...");
            socket = localServer.accept();
            // Catches a stop() that arrived after the socket was closed late or after accept
            // already returned a connection.
            if (!running || socket == null) {
                listener.onFinished(false, "Provisioning canceled", null);
                return;
            }

            listener.onStatus("Tornado socket connected. Reading provisioning payload...");
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            // The payload is exactly one newline-terminated line; a client that closes without
            // sending gives null.
            String line = reader.readLine();
            if (line == null || line.isBlank()) {
                sendAck(writer, false, "empty payload", null);
                listener.onFinished(false, "Empty provisioning payload", null);
                return;
            }

            // Malformed JSON throws here, and the catch reports failure without sending any ack to
            // the client.
            JSONObject payload = new JSONObject(line);
            String protocol = payload.optString("protocol", "").trim();
            if (!"phonto-bt-pair-v1".equals(protocol)) {
                sendAck(writer, false, "invalid protocol", null);
                listener.onFinished(false, "Invalid provisioning protocol", null);
                return;
            }
            String deviceId = sanitize(payload.optString("device_id", ""));
            String backendBaseUrl = sanitize(payload.optString("backend_base_url", ""));
            String deviceToken = sanitize(payload.optString("device_token", ""));
            String loraEndpoint = sanitize(payload.optString("lora_text_endpoint", "usb://mesh"));
            String tornadoNodeId = sanitize(payload.optString("tornado_node_id", ""));

            listener.onStatus("Provision payload received: device_id=" + deviceId + ", backend=" + backendBaseUrl + ", tornado_node_id=" + (tornadoNodeId.isBlank() ? "<empty>" : tornadoNodeId));

            if (deviceId.isBlank()) {
                sendAck(writer, false, "device_id missing", null);
                listener.onFinished(false, "device_id missing", null);
                return;
            }
            if (backendBaseUrl.isBlank()) {
                sendAck(writer, false, "backend_base_url missing", deviceId);
                listener.onFinished(false, "backend_base_url missing", deviceId);
                return;
            }

            // Only the device id, token, backend URL and endpoint come from the payload; team id
            // and manual coordinates are carried over from the stored config. The token may be
            // blank.
            AppConfig current = configStore.load();
            AppConfig next = new AppConfig(
                    deviceId,
                    deviceToken,
                    backendBaseUrl,
                    loraEndpoint.isBlank() ? current.loraTextEndpoint() : loraEndpoint,
                    current.teamId(),
                    current.manualCoordinatesEnabled(),
                    current.manualLatitude(),
                    current.manualLongitude());
            configStore.save(next);
            listener.onStatus("Provision config saved locally.");

            // The success ack goes out only after the save, so a save that throws ends in the
            // catch with no ack sent.
            sendAck(writer, true, "provisioned via bluetooth", deviceId);
            listener.onStatus("Provision ACK sent to Tornado. Running backend verify...");

            // One-element arrays let the lambda hand back its results. They are read right after
            // pairNow returns, so this relies on the callback having run by then.
            final boolean[] pairOk = new boolean[] { false };
            final String[] pairDetail = new String[1];
            PairingClient pairingClient = new PairingClient(appContext);
            pairingClient.pairNow(tornadoNodeId, true, (ok, detail) -> {
                pairOk[0] = ok;
                pairDetail[0] = detail == null ? "" : detail;
            });
            // Both branches report success, because a failed backend verify does not undo the
            // saved provisioning.
            if (pairOk[0]) {
                listener.onStatus("Backend verify: OK" + (pairDetail[0].isBlank() ? "" : "\n" + pairDetail[0]));
                listener.onFinished(true, "Provisioned + backend verify OK", deviceId);
            } else {
                listener.onStatus("Backend verify: FAIL (non-blocking)" + (pairDetail[0].isBlank() ? "" : "\n" + pairDetail[0]));
                listener.onFinished(true, "Provisioned via Bluetooth (backend verify failed)", deviceId);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Bluetooth provisioning failed", ex);
            // The detail combines the exception type, its message and the innermost cause found by
            // rootCause.
            listener.onFinished(false, ex.getClass().getSimpleName() + ": " + safeMessage(ex) + " | root=" + rootCause(ex), null);
        } finally {
            // Runs on every exit from the try, including cancel, validation failures and
            // exceptions, so the RFCOMM channel is released before a later start().
            closeQuietly(socket);
            closeQuietly(localServer);
            serverSocket = null;
            synchronized (this) {
                // After stop() and a new start(), the flag is the newer session's.
                if (id == session) running = false;
            }
        }
    }

    /**
     * Any failure while looking up the Bluetooth service yields null, which runServer reports as
     * the adapter being unavailable.
     */
    private BluetoothAdapter adapter() {
        try {
            BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            return manager != null ? manager.getAdapter() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes one newline-terminated JSON object and flushes it. Write errors are swallowed, so a
     * client that has already gone does not change the outcome reported to the listener. A null
     * device id is sent as an empty string.
     */
    private static void sendAck(BufferedWriter writer, boolean ok, String detail, String deviceId) {
        try {
            JSONObject ack = new JSONObject();
            ack.put("ok", ok);
            ack.put("detail", detail);
            ack.put("device_id", deviceId == null ? "" : deviceId);
            ack.put("service", "phonto-bt-pair-v1");
            writer.write(ack.toString());
            writer.write("\n");
            writer.flush();
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(BluetoothServerSocket closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    private static void closeQuietly(BluetoothSocket closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    private static String sanitize(String value) {
        return value == null ? "" : value.trim();
    }

    private static String safeMessage(Throwable ex) {
        String msg = ex.getMessage();
        return msg == null ? "" : msg;
    }

    /**
     * Follows getCause at most 8 levels and stops at a throwable that is its own cause. For
     * example, a RuntimeException wrapping an IOException with message "closed" gives
     * "IOException: closed".
     */
    private static String rootCause(Throwable ex) {
        Throwable cur = ex;
        int guard = 0;
        while (cur.getCause() != null && cur.getCause() != cur && guard < 8) {
            cur = cur.getCause();
            guard++;
        }
        String msg = cur.getMessage();
        return cur.getClass().getSimpleName() + ": " + (msg == null ? "" : msg);
    }
}
