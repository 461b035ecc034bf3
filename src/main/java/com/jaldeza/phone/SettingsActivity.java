/*
 * Provides a settings screen that edits the stored connection config and manual coordinates, pairs
 * the device by typed code, QR scan or Bluetooth, and offers a developer panel for trying the
 * microphone, camera and classifiers. onCreate loads AppConfigStore into the inputs and wires the
 * buttons. Each save rebuilds an AppConfig, persists it, and uploads a marker event when manual
 * coordinates are on. Steps that need a permission or a system dialog park their work in a pending
 * Runnable or a request code, and the result callbacks resume it. Background work runs one task at
 * a time on devIo, log lines go to the main thread through mainHandler, and onDestroy releases
 * everything.
 */
package com.jaldeza.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jaldeza.phone.audio.TfliteAudioClassifier;
import com.jaldeza.phone.capture.CameraCaptureController;
import com.jaldeza.phone.location.GpsFixProvider;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.ClassificationResult;
import com.jaldeza.phone.model.EventRecord;
import com.jaldeza.phone.model.GeoFix;
import com.jaldeza.phone.model.LiveUiStore;
import com.jaldeza.phone.model.ServiceStatusStore;
import com.jaldeza.phone.model.VisionDetection;
import com.jaldeza.phone.net.BluetoothProvisioningServer;
import com.jaldeza.phone.net.EventUploader;
import com.jaldeza.phone.net.PairingClient;
import com.jaldeza.phone.net.TornadoCotBuilder;
import com.jaldeza.phone.service.MonitoringService;
import com.jaldeza.phone.util.ImageProcessingUtil;
import com.jaldeza.phone.vision.FacePresenceDetector;
import com.jaldeza.phone.vision.ImageObjectDetector;
import com.jaldeza.phone.vision.VisionThreatClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Request codes tell onRequestPermissionsResult and onActivityResult which flow to resume, so
     * all five values must stay distinct from each other.
     */
    private static final int REQ_DEV_PERMISSIONS = 2026;
    private static final int REQ_LOCATION_PERMISSIONS = 2027;
    private static final int REQ_BT_PERMISSIONS = 2028;
    private static final int REQ_BT_ENABLE = 2029;
    private static final int REQ_QR_SCAN = 2030;
    /**
     * Both location permissions are checked together by hasAllPermissions, so a prefill GPS fetch
     * runs without a prompt only when both are already granted.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * One rate serves both AudioRecord and the classifier call, so a 3 second capture is 3 * 16000
     * = 48000 samples.
     */
    private static final int DEV_SAMPLE_RATE_HZ = 16000;
    private static final int DEV_AUDIO_SECONDS = 3;
    /**
     * The two log views keep at most 120 and 160 lines; the oldest lines are dropped first.
     */
    private static final int DEV_TERMINAL_MAX_LINES = 120;
    private static final int BT_PAIRING_MAX_LINES = 160;
    /**
     * The same 120 seconds sets both the discoverable request and the pairing timeout, which is
     * posted as 120 * 1000L = 120000 ms.
     */
    private static final int BT_DISCOVERABLE_SECONDS = 120;

    /**
     * Background callbacks route all view updates through this main-looper handler, and it also
     * holds the pending Bluetooth timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means pairing claims and audio captures run strictly one after another in
     * submission order; onDestroy calls shutdownNow on it.
     */
    private final ExecutorService devIo = Executors.newSingleThreadExecutor();
    /**
     * Both line lists are newest-first and are changed only inside mainHandler posts, so they are
     * touched only on the main thread.
     */
    private final ArrayList<String> devTerminalLines = new ArrayList<>();
    private final ArrayList<String> btPairingLines = new ArrayList<>();
    /**
     * Fires on the main thread after the pairing window ends, but acts only if the server is still
     * running; onFinished and onDestroy remove it first, so a finished run is not stopped twice.
     */
    private final Runnable btProvisioningTimeout = () -> {
        if (this.btProvisioningServer != null && this.btProvisioningServer.isRunning()) {
            this.btProvisioningServer.stop();
            setBtPairingStatus("Bluetooth pairing timed out.");
            attemptDisableBluetooth("timeout");
        }
    };

    /**
     * Persistent source of truth; after saving, the code reads the stored values back with load()
     * instead of reusing the object it built.
     */
    private AppConfigStore configStore;
    private EditText backendUrlInput;
    private EditText loraTextEndpointInput;
    private EditText deviceIdInput;
    private Button generateDeviceIdButton;
    private EditText deviceTokenInput;
    private EditText manualLatInput;
    private EditText manualLonInput;
    private Button manualCoordsSaveButton;
    private Button pairWithTornadoButton;
    private Button scanPairQrButton;
    private Button btPairingModeButton;
    private EditText pairCodeInput;
    private TextView btPairingStatus;
    /**
     * Created lazily on the first start and reused for later runs; isRunning guards against a
     * second concurrent start.
     */
    private BluetoothProvisioningServer btProvisioningServer;

    private LinearLayout devModePanel;
    private SwitchCompat devModeSwitch;
    private TextView devTerminalText;
    private ImageView devPhotoPreview;

    private TfliteAudioClassifier devClassifier;
    private FacePresenceDetector devFaceDetector;
    private ImageObjectDetector devObjectDetector;
    private CameraCaptureController devCameraController;
    /**
     * volatile because the camera init callback writes this flag and the click handlers read it,
     * and the capture callback likewise writes lastDevPhoto.
     */
    private volatile boolean devCameraReady;
    private volatile File lastDevPhoto;
    /**
     * Each kind has only one slot, so a second request made before the first result arrives
     * replaces the earlier action, which is then lost.
     */
    private Runnable pendingPermissionAction;
    private Runnable pendingLocationPermissionAction;
    private GpsFixProvider settingsGpsFixProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        configStore = new AppConfigStore(this);

        backendUrlInput = findViewById(R.id.backend_url_input);
        loraTextEndpointInput = findViewById(R.id.lora_text_endpoint_input);
        deviceIdInput = findViewById(R.id.device_id_input);
        generateDeviceIdButton = findViewById(R.id.generate_device_id_button);
        deviceTokenInput = findViewById(R.id.device_token_input);
        // The token field is hidden but still filled by bindConfigToUi and read by
        // saveConfigFromUi, so the stored token survives every save unchanged.
        if (deviceTokenInput != null) {
            deviceTokenInput.setVisibility(View.GONE);
        }
        manualLatInput = findViewById(R.id.manual_lat_input);
        manualLonInput = findViewById(R.id.manual_lon_input);
        manualCoordsSaveButton = findViewById(R.id.manual_coords_save_button);
        pairWithTornadoButton = findViewById(R.id.pair_with_tornado_button);
        scanPairQrButton = findViewById(R.id.scan_pair_qr_button);
        btPairingModeButton = findViewById(R.id.bt_pairing_mode_button);
        pairCodeInput = findViewById(R.id.pair_code_input);
        btPairingStatus = findViewById(R.id.bt_pairing_status);
        Button saveConfigButton = findViewById(R.id.save_config_button);
        devModeSwitch = findViewById(R.id.dev_mode_switch);
        devModePanel = findViewById(R.id.dev_mode_panel);
        devTerminalText = findViewById(R.id.dev_terminal_text);
        devPhotoPreview = findViewById(R.id.dev_photo_preview);

        // Must exist before seedCoordinateInputsFromActiveLocation, which uses it for the GPS
        // fetch.
        settingsGpsFixProvider = new GpsFixProvider(this);
        // Binding comes before seeding because the seeding step decides whether to fetch GPS by
        // checking whether the bound coordinate fields are blank.
        bindConfigToUi(configStore.load());
        seedCoordinateInputsFromActiveLocation(false);
        if (manualCoordsSaveButton != null) {
            manualCoordsSaveButton.setEnabled(true);
            manualCoordsSaveButton.setAlpha(1f);
            manualCoordsSaveButton.setOnClickListener(v -> saveManualCoordinatesOnly());
        }
        if (pairWithTornadoButton != null) {
            pairWithTornadoButton.setOnClickListener(v -> pairToTornadoNow());
        }
        if (scanPairQrButton != null) {
            // The scanner's text comes back through onActivityResult under REQ_QR_SCAN.
            scanPairQrButton.setOnClickListener(v ->
                    startActivityForResult(new Intent(this, QrScanActivity.class), REQ_QR_SCAN));
        }
        if (generateDeviceIdButton != null) {
            generateDeviceIdButton.setOnClickListener(v -> {
                if (deviceIdInput == null) return;
                deviceIdInput.setText(generateDeviceId());
            });
        }
        if (btPairingModeButton != null) {
            // The Bluetooth button is hidden but keeps its listener, so making it visible is
            // enough to expose startBluetoothProvisioning.
            btPairingModeButton.setVisibility(View.GONE);
            btPairingModeButton.setOnClickListener(v -> startBluetoothProvisioning());
        }
        // Seeds the pairing log with the idle text as its first timestamped line.
        setBtPairingStatus(getString(R.string.bt_pairing_idle));

        // The screen closes only when validation passes; with invalid coordinates it stays open
        // and a toast explains the allowed ranges.
        saveConfigButton.setOnClickListener(v -> {
            if (!saveConfigFromUi()) {
                return;
            }
            ServiceStatusStore.set(this, "Status: connection settings saved");
            finish();
        });

        // Runs last because it reads devModeSwitch, devModePanel and the preview view found above.
        setupDeveloperModeUi();
    }

    /**
     * Copies a stored config into the inputs and leaves them untouched for a null config. The four
     * connection inputs are used without null checks, unlike the optional coordinate fields.
     * Coordinates are shown with seven decimals, and editing is always turned back on.
     */
    private void bindConfigToUi(AppConfig config) {
        if (config == null) {
            return;
        }
        backendUrlInput.setText(config.backendBaseUrl());
        loraTextEndpointInput.setText(config.loraTextEndpoint());
        deviceIdInput.setText(config.deviceId());
        deviceTokenInput.setText(config.deviceToken());
        if (manualLatInput != null) {
            manualLatInput.setText(formatOptionalCoordinate(config.manualLatitude()));
        }
        if (manualLonInput != null) {
            manualLonInput.setText(formatOptionalCoordinate(config.manualLongitude()));
        }
        setManualCoordsEditable(true);
    }

    /**
     * Returns false and saves nothing when the coordinates are invalid. Otherwise it persists
     * every typed field. The team id is not editable here, so it is carried over from storage.
     * Blank coordinates store a disabled state with null latitude and longitude.
     */
    private boolean saveConfigFromUi() {
        ManualCoordinates manual = parseManualCoordinatesFromUi();
        if (!manual.valid) {
            Toast.makeText(this,
                    "Invalid coordinates. Use lat [-90..90], lon [-180..180].",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        configStore.save(new AppConfig(
                stringValue(deviceIdInput),
                stringValue(deviceTokenInput),
                stringValue(backendUrlInput),
                stringValue(loraTextEndpointInput),
                currentTeamId(),
                manual.enabled,
                manual.latitude,
                manual.longitude
        ));
        // Only enabled coordinates are uploaded, and the config is reloaded so the upload sees
        // exactly what was stored.
        if (manual.enabled) {
            pushManualCoordinateUpdate(configStore.load());
        }
        return true;
    }

    /**
     * Updates only the coordinate part of the config. Every other field comes from storage, not
     * from the inputs, so unsaved edits to the URL or device id are not written by this path.
     */
    private void saveManualCoordinatesOnly() {
        AppConfig current = configStore.load();
        ManualCoordinates manual = parseManualCoordinatesFromUi();
        if (!manual.valid) {
            Toast.makeText(this,
                    "Invalid coordinates. Use lat [-90..90], lon [-180..180].",
                    Toast.LENGTH_LONG).show();
            return;
        }

        configStore.save(new AppConfig(
                current.deviceId(),
                current.deviceToken(),
                current.backendBaseUrl(),
                current.loraTextEndpoint(),
                current.teamId(),
                manual.enabled,
                manual.latitude,
                manual.longitude
        ));
        if (manual.enabled) {
            pushManualCoordinateUpdate(configStore.load());
        }
        ServiceStatusStore.set(
                this,
                manual.enabled
                        ? "Status: manual coordinates saved"
                        : "Status: manual coordinates cleared"
        );
        // Rebinding shows the stored values in their seven-decimal form, and also resets any
        // unsaved text in the other inputs to the stored values.
        bindConfigToUi(configStore.load());
        Toast.makeText(this,
                manual.enabled
                        ? "Coordinates saved. Next upload will use manual location."
                        : "Coordinates cleared. GPS location will be used.",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the whole form first and stops on invalid coordinates, a blank backend URL or a blank
     * device id. The button is disabled from here until the claim callback runs, and it is
     * re-enabled on the blank-code return as well.
     */
    private void pairToTornadoNow() {
        if (!saveConfigFromUi()) {
            return;
        }
        AppConfig current = configStore.load();
        if (current.backendBaseUrl() == null || current.backendBaseUrl().isBlank()) {
            Toast.makeText(this, "Backend URL missing", Toast.LENGTH_LONG).show();
            return;
        }
        if (current.deviceId() == null || current.deviceId().isBlank()) {
            Toast.makeText(this, "Device ID missing", Toast.LENGTH_LONG).show();
            return;
        }
        if (pairWithTornadoButton != null) {
            pairWithTornadoButton.setEnabled(false);
        }
        // A null input or null text yields an empty code; otherwise
        // PairingClient.extractPairingToken pulls the token out of whatever was typed or pasted.
        String pairCode = pairCodeInput == null || pairCodeInput.getText() == null
                ? ""
                : normalizePairCode(pairCodeInput.getText().toString());
        if (pairCode.isBlank()) {
            Toast.makeText(this, "Scan or enter the pairing code from VALVE Console", Toast.LENGTH_LONG).show();
            if (pairWithTornadoButton != null) pairWithTornadoButton.setEnabled(true);
            return;
        }
        if (pairCodeInput != null) {
            // Writes the normalized token back so the field shows exactly what is submitted.
            pairCodeInput.setText(pairCode);
        }
        setBtPairingStatus("Pair code submitted: " + pairCode.toUpperCase(Locale.US));
        Toast.makeText(this, "Pairing to VALVE team...", Toast.LENGTH_SHORT).show();
        ServiceStatusStore.set(this, "Status: pairing by code");
        // The claim runs on devIo, and its callback hops to the UI thread through runOnUiThread
        // because it touches views and shows toasts.
        devIo.execute(() -> {
            PairingClient client = new PairingClient(this);
            client.claimPairCode(pairCode, (ok, detail) -> runOnUiThread(() -> {
                if (pairWithTornadoButton != null) {
                    pairWithTornadoButton.setEnabled(true);
                }
                if (ok) {
                    setBtPairingStatus("Manual pair success.");
                    // When detail is present it is logged as a second line after the generic
                    // success line.
                    if (detail != null && !detail.isBlank()) {
                        setBtPairingStatus(detail);
                    }
                    ServiceStatusStore.set(this, "Status: paired to VALVE (" + detail + ")");
                    // Rebinds from storage so the inputs show whatever the store holds after the
                    // claim; monitoring then starts behind its own permission gate.
                    bindConfigToUi(configStore.load());
                    Toast.makeText(this, "Paired: " + detail, Toast.LENGTH_LONG).show();
                    startMonitoringAfterPair();
                } else {
                    setBtPairingStatus("Manual pair failed.");
                    if (detail != null && !detail.isBlank()) {
                        setBtPairingStatus(detail);
                    }
                    ServiceStatusStore.set(this, "Status: pair failed (" + detail + ")");
                    Toast.makeText(this, "Pair failed: " + detail, Toast.LENGTH_LONG).show();
                }
            }));
        });
    }

    /**
     * Each missing precondition launches a request and returns, and the matching result handler
     * re-enters the flow. Denied or missing permissions come back under REQ_BT_PERMISSIONS and
     * call this method again, which saves the form again. A disabled adapter comes back under
     * REQ_BT_ENABLE and goes straight to beginBluetoothProvisioningServer.
     */
    private void startBluetoothProvisioning() {
        if (!saveConfigFromUi()) {
            return;
        }

        if (!hasAllPermissions(requiredBluetoothPermissions())) {
            ActivityCompat.requestPermissions(this, requiredBluetoothPermissions(), REQ_BT_PERMISSIONS);
            return;
        }

        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null) {
            Toast.makeText(this, "Bluetooth adapter unavailable", Toast.LENGTH_LONG).show();
            return;
        }
        if (!adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQ_BT_ENABLE);
            return;
        }

        beginBluetoothProvisioningServer();
    }

    private void beginBluetoothProvisioningServer() {
        // Refuses a second start while a run is active, so at most one server run and one timeout
        // exist at a time.
        if (btProvisioningServer != null && btProvisioningServer.isRunning()) {
            Toast.makeText(this, "Bluetooth pairing already active", Toast.LENGTH_SHORT).show();
            return;
        }

        if (btProvisioningServer == null) {
            btProvisioningServer = new BluetoothProvisioningServer(this);
        }

        setBtPairingStatus("Bluetooth pairing active for 2 minutes. Connect from VALVE Console now.");
        if (btPairingModeButton != null) {
            btPairingModeButton.setEnabled(false);
        }
        // Removing before posting keeps exactly one pending timeout even when a new run starts
        // soon after the last one.
        mainHandler.removeCallbacks(btProvisioningTimeout);
        mainHandler.postDelayed(btProvisioningTimeout, BT_DISCOVERABLE_SECONDS * 1000L);
        requestDiscoverable();

        // Listener calls are marshalled to the UI thread with runOnUiThread because they update
        // views.
        btProvisioningServer.start(new BluetoothProvisioningServer.Listener() {
            @Override
            public void onStatus(String status) {
                runOnUiThread(() -> setBtPairingStatus(status));
            }

            @Override
            public void onFinished(boolean ok, String detail, String deviceId) {
                runOnUiThread(() -> {
                    // Cancels the timeout so it cannot later stop a server that has already
                    // finished.
                    mainHandler.removeCallbacks(btProvisioningTimeout);
                    if (btPairingModeButton != null) {
                        btPairingModeButton.setEnabled(true);
                    }
                    String msg = ok ? "Bluetooth pair OK" : "Bluetooth pair failed";
                    setBtPairingStatus(msg + ": " + detail);
                    ServiceStatusStore.set(SettingsActivity.this, "Status: " + msg + " (" + detail + ")");
                    Toast.makeText(SettingsActivity.this, msg + ": " + detail, Toast.LENGTH_LONG).show();
                    if (ok) {
                        // Only the input is filled here; the id reaches AppConfigStore on the next
                        // save of the form.
                        if (deviceIdInput != null && deviceId != null && !deviceId.isBlank()) {
                            deviceIdInput.setText(deviceId);
                        }
                        attemptDisableBluetooth("provision_complete");
                    }
                });
            }
        });
    }

    /**
     * Asks the system to keep the device discoverable for the same 120 seconds as the pairing
     * timeout.
     */
    private void requestDiscoverable() {
        try {
            Intent discoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverable.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BT_DISCOVERABLE_SECONDS);
            startActivity(discoverable);
        } catch (Exception ignored) {
            // best-effort; service still runs even if discoverable fails
        }
    }

    /**
     * Adds one or more timestamped lines to the pairing log instead of replacing the text, so
     * earlier statuses stay visible under newer ones.
     */
    private void setBtPairingStatus(String status) {
        appendBtPairingTerminal(status);
    }

    /**
     * Does nothing when there is no adapter or it is already off. A false return or an exception
     * from disable() logs a prompt to turn Bluetooth off by hand instead of failing.
     */
    private void attemptDisableBluetooth(String reason) {
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            boolean ok = adapter.disable();
            if (ok) {
                setBtPairingStatus("Bluetooth disabled after pairing (" + reason + ").");
            } else {
                setBtPairingStatus("Pairing complete. Turn Bluetooth off manually.");
            }
        } catch (Exception e) {
            setBtPairingStatus("Pairing complete. Turn Bluetooth off manually.");
        }
    }

    /**
     * Returns null when the Bluetooth service is absent or the lookup throws, and every caller
     * treats null as unavailable.
     */
    private BluetoothAdapter bluetoothAdapter() {
        try {
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            return manager == null ? null : manager.getAdapter();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Android 12 (API 31, Build.VERSION_CODES.S) added the runtime Bluetooth permissions; older
     * releases use the legacy pair plus fine location.
     */
    private String[] requiredBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }
        return new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    /**
     * Builds a readable id from 8 adjectives, 8 nouns and a two-digit number. nextInt(90) gives
     * 0..89, so digits span 10..99, for 8 * 8 * 90 = 5760 combinations, for example
     * "iron-wolf-42". Nothing checks that the id is unique.
     */
    private String generateDeviceId() {
        String[] adj = new String[]{
                "raven", "iron", "ghost", "ember", "frost", "storm", "vector", "atlas"
        };
        String[] noun = new String[]{
                "fox", "wolf", "falcon", "viper", "eagle", "beacon", "spear", "watch"
        };
        String a = adj[ThreadLocalRandom.current().nextInt(adj.length)];
        String n = noun[ThreadLocalRandom.current().nextInt(noun.length)];
        int digits = 10 + ThreadLocalRandom.current().nextInt(90);
        return a + "-" + n + "-" + digits;
    }

    /**
     * Sends a one-off event that carries only the manual position. It is a no-op unless
     * coordinates are enabled and both values are present. The event is labelled
     * manual_coords_update with confidence 1, has an empty detection list and a GeoFix built from
     * the stored coordinates. It is uploaded together with marker XML from TornadoCotBuilder. The
     * upload result is not checked here.
     */
    private void pushManualCoordinateUpdate(AppConfig config) {
        if (config == null
                || !config.manualCoordinatesEnabled()
                || config.manualLatitude() == null
                || config.manualLongitude() == null) {
            return;
        }
        EventUploader uploader = new EventUploader(this);
        long nowMs = System.currentTimeMillis();
        EventRecord markerOnly = EventRecord.create(
                nowMs,
                -120f,
                0L,
                ClassificationResult.of(
                        "manual_coords_update",
                        1f,
                        true,
                        "manual_coords_update=1.00 source=settings"
                ),
                new GeoFix(
                        config.manualLatitude(),
                        config.manualLongitude(),
                        null,
                        0f,
                        false
                ),
                null,
                Collections.emptyList()
        );
        // The sender id is the device id trimmed and lower-cased, so " Iron-Wolf-42 " becomes
        // "iron-wolf-42"; a null device id falls back to the fixed literal.
        String senderId = config.deviceId() == null ? "andur-unknown" : config.deviceId().trim().toLowerCase(Locale.US);
        String cot = TornadoCotBuilder.buildMarkerXml(senderId, markerOnly);
        uploader.upload(markerOnly, cot, null);
    }

    /**
     * Sets all four flags so a locked field neither takes focus nor shows a cursor; in this class
     * it is only ever called with true.
     */
    private void setManualCoordsEditable(boolean editable) {
        if (manualLatInput != null) {
            manualLatInput.setEnabled(editable);
            manualLatInput.setFocusable(editable);
            manualLatInput.setFocusableInTouchMode(editable);
            manualLatInput.setCursorVisible(editable);
        }
        if (manualLonInput != null) {
            manualLonInput.setEnabled(editable);
            manualLonInput.setFocusable(editable);
            manualLonInput.setFocusableInTouchMode(editable);
            manualLonInput.setCursorVisible(editable);
        }
    }

    /**
     * Produces one of three outcomes. If either field is blank, the result is disabled but valid,
     * and saving clears the manual position even when the other field has text. If either value
     * fails to parse, the result is invalid. Otherwise the range check is inclusive, so lat 90
     * passes and lat 91 with lon 10 is invalid.
     */
    private ManualCoordinates parseManualCoordinatesFromUi() {
        String latRaw = stringValue(manualLatInput).trim();
        String lonRaw = stringValue(manualLonInput).trim();
        if (latRaw.isBlank() || lonRaw.isBlank()) {
            return ManualCoordinates.disabled();
        }
        Double lat = parseDouble(latRaw);
        Double lon = parseDouble(lonRaw);
        if (lat == null || lon == null) {
            return ManualCoordinates.invalid();
        }
        if (lat < -90d || lat > 90d || lon < -180d || lon > 180d) {
            return ManualCoordinates.invalid();
        }
        return ManualCoordinates.enabled(lat, lon);
    }

    /**
     * First tries the text as is, then with commas swapped for points, so a decimal-comma entry
     * like "47,5" parses as 47.5; null means neither form parsed.
     */
    private static Double parseDouble(String raw) {
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            try {
                return Double.parseDouble(raw.replace(',', '.'));
            } catch (NumberFormatException ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Null or NaN gives an empty string. Locale.US forces a point separator, so 12.5 is shown as
     * "12.5000000".
     */
    private static String formatOptionalCoordinate(Double value) {
        if (value == null || Double.isNaN(value)) {
            return "";
        }
        return String.format(Locale.US, "%.7f", value);
    }

    /**
     * Maps a null Editable to "", so callers can trim the result without a null check.
     */
    private static String stringValue(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    /**
     * Immutable result of parsing the coordinate inputs. valid separates a deliberate clear
     * (disabled) from bad input (invalid). enabled implies valid, and latitude and longitude are
     * non-null only when enabled.
     */
    private static final class ManualCoordinates {
        final boolean enabled;
        final boolean valid;
        final Double latitude;
        final Double longitude;

        private ManualCoordinates(boolean enabled, boolean valid, Double latitude, Double longitude) {
            this.enabled = enabled;
            this.valid = valid;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        static ManualCoordinates enabled(Double lat, Double lon) {
            return new ManualCoordinates(true, true, lat, lon);
        }

        static ManualCoordinates disabled() {
            return new ManualCoordinates(false, true, null, null);
        }

        static ManualCoordinates invalid() {
            return new ManualCoordinates(false, false, null, null);
        }
    }

    /**
     * Builds the developer tools when the screen is created, whether or not the switch is on.
     * Camera setup is asynchronous and reports through devCameraReady, while the object detector
     * is created later in runObjectAnalysis. Any photo from an earlier session is shown again
     * through the path kept in LiveUiStore.
     */
    private void setupDeveloperModeUi() {
        devClassifier = new TfliteAudioClassifier(this);
        devFaceDetector = new FacePresenceDetector();
        devCameraController = new CameraCaptureController(this);
        devCameraController.initialize(this, new CameraCaptureController.InitCallback() {
            @Override
            public void onReady() {
                devCameraReady = true;
                appendDevTerminal("Developer camera is ready.");
            }

            @Override
            public void onError(Throwable error) {
                devCameraReady = false;
                appendDevTerminal("Developer camera failed to initialize: " + safe(error));
            }
        });

        Button listenButton = findViewById(R.id.dev_listen_sound_button);
        Button analyzeSoundButton = findViewById(R.id.dev_analyze_sound_button);
        Button takePictureButton = findViewById(R.id.dev_take_picture_button);
        Button analyzePictureButton = findViewById(R.id.dev_analyze_picture_button);

        // Syncs the panel to the switch's restored state before the listener is attached, so the
        // initial state logs nothing.
        devModePanel.setVisibility(devModeSwitch.isChecked() ? View.VISIBLE : View.GONE);
        devModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            devModePanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            appendDevTerminal(isChecked ? "Developer mode enabled." : "Developer mode disabled.");
        });

        listenButton.setOnClickListener(v -> runListenSound());
        analyzeSoundButton.setOnClickListener(v -> runAnalyzeSound());
        takePictureButton.setOnClickListener(v -> runTakePicture());
        analyzePictureButton.setOnClickListener(v -> runAnalyzePicture());

        File existing = resolveAnalysisPhoto();
        if (existing != null && existing.exists()) {
            renderDevPhoto(existing);
        }
    }

    /**
     * The capture blocks for about three seconds, so it runs on devIo. The printed level is rmsDb
     * over the whole capture.
     */
    private void runListenSound() {
        runWithPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, () -> {
            appendDevTerminal("Listening to ambient sound for 3s...");
            devIo.execute(() -> {
                try {
                    short[] pcm = captureAudioSnapshot(DEV_AUDIO_SECONDS);
                    float db = rmsDb(pcm);
                    appendDevTerminal("Listening complete. Peak loudness estimate: " + String.format(Locale.US, "%.1f dB", db) + ".");
                } catch (Throwable t) {
                    appendDevTerminal("Listen failed: " + safe(t));
                }
            });
        });
    }

    /**
     * Pipeline: capture, then the TFLite classifier, then parse its confidence text into scores,
     * then decideSoundDomain merges the scores, the label and the waveform heuristics. A null
     * classifier result is treated as an empty score map with label unknown.
     */
    private void runAnalyzeSound() {
        runWithPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, () -> {
            appendDevTerminal("Recording 3s for classification...");
            devIo.execute(() -> {
                try {
                    short[] pcm = captureAudioSnapshot(DEV_AUDIO_SECONDS);
                    ClassificationResult result = devClassifier.classify(pcm, DEV_SAMPLE_RATE_HZ);
                    float peakDb = rmsDb(pcm);
                    Map<String, Float> scores = parseConfidenceScores(result == null ? "" : result.confidenceMap());
                    SoundDomainDecision decision = decideSoundDomain(scores, result, pcm, DEV_SAMPLE_RATE_HZ, peakDb);
                    appendDevTerminal("Sound analysis: " + decision.summary());
                } catch (Throwable t) {
                    appendDevTerminal("Sound analysis failed: " + safe(t));
                }
            });
        });
    }

    /**
     * The readiness check runs inside the permission-gated action, so it applies after a
     * permission prompt as well. A successful capture is straightened in place, then remembered in
     * memory and in LiveUiStore so later sessions can analyze it.
     */
    private void runTakePicture() {
        runWithPermissions(new String[]{Manifest.permission.CAMERA}, () -> {
            if (!devCameraReady || devCameraController == null) {
                appendDevTerminal("Camera is not ready yet. Try again in a moment.");
                return;
            }
            appendDevTerminal("Capturing developer test photo...");
            devCameraController.captureSinglePhoto(System.currentTimeMillis(), new CameraCaptureController.CaptureCallback() {
                @Override
                public void onCaptured(File file) {
                    ImageProcessingUtil.normalizeUprightJpegInPlace(file);
                    lastDevPhoto = file;
                    LiveUiStore.setLastPhotoPath(SettingsActivity.this, file.getAbsolutePath());
                    renderDevPhoto(file);
                    appendDevTerminal("Photo captured: " + file.getName() + ".");
                }

                @Override
                public void onError(Throwable error) {
                    appendDevTerminal("Photo capture failed: " + safe(error));
                }
            });
        });
    }

    /**
     * Needs no permission because it only reads an existing file. It shows the photo, makes a
     * smaller analysis copy, runs face detection, then object detection, then merges both into one
     * terminal line.
     */
    private void runAnalyzePicture() {
        try {
            File target = resolveAnalysisPhoto();
            if (target == null || !target.exists()) {
                appendDevTerminal("No photo available. Take a picture first.");
                return;
            }
            renderDevPhoto(target);
            appendDevTerminal("Analyzing image: " + target.getName() + " ...");
            if (devFaceDetector == null) {
                devFaceDetector = new FacePresenceDetector();
            }
            // This may be the original photo itself when making the smaller copy fails.
            final File analysisFile = buildAnalysisImage(target);
            devFaceDetector.detect(analysisFile, faceResult -> runObjectAnalysis(analysisFile, (detections, summary) -> {
                // A null face result counts as no face and zero faces.
                boolean hasFace = faceResult != null && faceResult.hasHumanFace();
                int faceCount = faceResult == null ? 0 : faceResult.faceCount();
                String domain = mapVisionDomain(hasFace, detections);
                String description = buildVisionDescription(hasFace, faceCount, summary);
                appendDevTerminal("Image analysis: " + description + " Likely " + domain + ".");
            }));
        } catch (Throwable t) {
            appendDevTerminal("Image analysis failed: " + safe(t));
        }
    }

    /**
     * Always hands the callback a non-null list and summary, replacing null with an empty list or
     * "none". If the detector's constructor or detect throws, it logs and falls back to a
     * face-only result with the same defaults. A null callback means nothing runs.
     */
    private void runObjectAnalysis(File file, DevVisionCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            if (devObjectDetector == null) {
                devObjectDetector = new ImageObjectDetector(this);
            }
            devObjectDetector.detect(file, (detections, summary) ->
                    callback.onDone(detections == null ? Collections.emptyList() : detections,
                            summary == null ? "none" : summary));
        } catch (Throwable t) {
            appendDevTerminal("Object detector failed. Continuing with face-only result.");
            callback.onDone(Collections.emptyList(), "none");
        }
    }

    /**
     * Prefers the in-memory photo, then the path kept in LiveUiStore, caching it on success. A
     * stored path whose file no longer exists gives null.
     */
    private File resolveAnalysisPhoto() {
        if (lastDevPhoto != null && lastDevPhoto.exists()) {
            return lastDevPhoto;
        }
        String path = LiveUiStore.getLastPhotoPath(this);
        if (path == null || path.isBlank()) {
            return null;
        }
        File file = new File(path);
        if (file.exists()) {
            lastDevPhoto = file;
            return file;
        }
        return null;
    }

    /**
     * Runs the action at once when everything is granted. Otherwise it parks the action in the
     * single shared slot used by all developer actions and by startMonitoringAfterPair, so a later
     * call overwrites an earlier pending one.
     */
    private void runWithPermissions(String[] permissions, Runnable action) {
        if (hasAllPermissions(permissions)) {
            action.run();
            return;
        }
        pendingPermissionAction = action;
        ActivityCompat.requestPermissions(this, permissions, REQ_DEV_PERMISSIONS);
    }

    /**
     * Uses the developer request code, so a denial here is reported in the developer terminal and
     * MonitoringService is started only after every listed permission is granted.
     */
    private void startMonitoringAfterPair() {
        runWithPermissions(monitoringPermissions(), () -> {
            MonitoringService.start(this);
            ServiceStatusStore.set(this, "Status: paired and monitoring active");
            Toast.makeText(this, "Andur paired. Monitoring started for remote checks.", Toast.LENGTH_LONG).show();
        });
    }

    private String[] monitoringPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.RECORD_AUDIO);
        perms.add(Manifest.permission.CAMERA);
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Notification permission is a runtime permission only from API 33 (TIRAMISU), so it is
        // requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return perms.toArray(new String[0]);
    }

    /**
     * A null array counts as granted and null entries are skipped; any single ungranted permission
     * returns false.
     */
    private boolean hasAllPermissions(String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (permission == null) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry turns granted false, so a partially granted request cancels the whole
        // pending action.
        boolean granted = true;
        if (grantResults != null && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        if (requestCode == REQ_DEV_PERMISSIONS) {
            // The slot is cleared before the action runs, so an action that requests permissions
            // again stores a fresh entry instead of being cleared afterwards.
            Runnable pending = pendingPermissionAction;
            pendingPermissionAction = null;
            if (granted && pending != null) {
                appendDevTerminal("Permission granted. Running developer action...");
                pending.run();
            } else {
                appendDevTerminal("Permission denied. Developer action canceled.");
            }
            return;
        }

        if (requestCode == REQ_LOCATION_PERMISSIONS) {
            Runnable pending = pendingLocationPermissionAction;
            pendingLocationPermissionAction = null;
            if (granted && pending != null) {
                pending.run();
            } else {
                Toast.makeText(this,
                        "Location permission denied. Cannot prefill active coordinates.",
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (requestCode == REQ_BT_PERMISSIONS) {
            // Re-entry restarts the whole Bluetooth gate chain, including the form save and the
            // adapter checks.
            if (granted) {
                startBluetoothProvisioning();
            } else {
                Toast.makeText(this, "Bluetooth permissions denied", Toast.LENGTH_SHORT).show();
                setBtPairingStatus("Bluetooth pairing blocked: permissions denied.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Success is judged by the adapter's actual state rather than resultCode, so turning
        // Bluetooth on by another route also counts.
        if (requestCode == REQ_BT_ENABLE) {
            BluetoothAdapter adapter = bluetoothAdapter();
            if (adapter != null && adapter.isEnabled()) {
                beginBluetoothProvisioningServer();
            } else {
                setBtPairingStatus("Bluetooth remains off. Pairing not started.");
            }
            return;
        }
        if (requestCode == REQ_QR_SCAN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String raw = data.getStringExtra("qr_text");
                // The backend URL from the QR is applied before pairToTornadoNow saves the form,
                // so the same save persists that URL along with the code.
                applyPairBaseFromQr(raw);
                String token = normalizePairCode(raw);
                if (token.isBlank()) {
                    setBtPairingStatus("QR scanned, but no VALVE pair code was found.");
                    Toast.makeText(this, "No pair code found in QR", Toast.LENGTH_LONG).show();
                    return;
                }
                if (pairCodeInput != null) {
                    pairCodeInput.setText(token);
                }
                setBtPairingStatus("QR scanned. Pair code: " + token);
                pairToTornadoNow();
            } else {
                setBtPairingStatus("QR scan canceled.");
            }
        }
    }

    /**
     * Delegates to PairingClient.extractPairingToken so typed codes and QR payloads go through the
     * same extraction.
     */
    private static String normalizePairCode(String rawText) {
        return PairingClient.extractPairingToken(rawText);
    }

    /**
     * Changes only the backend URL input, and only for a URI with the expected custom scheme. The
     * query parameter base is preferred, with base_url as the fallback. Parse errors are
     * swallowed, and nothing is stored until the form is saved.
     */
    private void applyPairBaseFromQr(String rawText) {
        String raw = rawText == null ? "" : rawText.trim();
        if (raw.isBlank() || backendUrlInput == null) {
            return;
        }
        try {
            Uri uri = Uri.parse(raw);
            if (uri == null) {
                return;
            }
            if (!"phonto-pair".equalsIgnoreCase(uri.getScheme())) {
                return;
            }
            String base = uri.getQueryParameter("base");
            if (base == null || base.isBlank()) {
                base = uri.getQueryParameter("base_url");
            }
            if (base == null || base.isBlank()) {
                return;
            }
            backendUrlInput.setText(base.trim());
        } catch (Exception ignored) {
        }
    }

    /**
     * Fill priority: valid stored manual coordinates first, then any text already in both fields
     * unless forceRefresh is set, and otherwise a single GPS fix. Without location permission the
     * fetch is parked until onRequestPermissionsResult resumes it. In this class it is only called
     * with false.
     */
    private void seedCoordinateInputsFromActiveLocation(boolean forceRefresh) {
        if (manualLatInput == null || manualLonInput == null) {
            return;
        }
        AppConfig config = configStore.load();
        if (hasValidManualCoordinates(config)) {
            manualLatInput.setText(formatOptionalCoordinate(config.manualLatitude()));
            manualLonInput.setText(formatOptionalCoordinate(config.manualLongitude()));
            return;
        }
        String latCurrent = stringValue(manualLatInput).trim();
        String lonCurrent = stringValue(manualLonInput).trim();
        if (!forceRefresh && !latCurrent.isBlank() && !lonCurrent.isBlank()) {
            return;
        }

        Runnable fetch = () -> {
            if (settingsGpsFixProvider == null) {
                settingsGpsFixProvider = new GpsFixProvider(this);
            }
            // A null fix leaves the fields as they are, and the update hops to the UI thread
            // because it sets text.
            settingsGpsFixProvider.requestSingleFix(geoFix -> {
                if (geoFix == null) {
                    return;
                }
                runOnUiThread(() -> {
                    if (manualLatInput == null || manualLonInput == null) {
                        return;
                    }
                    // Re-checks the fields when the fix arrives, so text typed while waiting is
                    // kept unless forceRefresh is set.
                    String currentLat = stringValue(manualLatInput).trim();
                    String currentLon = stringValue(manualLonInput).trim();
                    if (forceRefresh || currentLat.isBlank()) {
                        manualLatInput.setText(formatOptionalCoordinate(geoFix.lat()));
                    }
                    if (forceRefresh || currentLon.isBlank()) {
                        manualLonInput.setText(formatOptionalCoordinate(geoFix.lon()));
                    }
                });
            });
        };
        if (hasAllPermissions(LOCATION_PERMISSIONS)) {
            fetch.run();
            return;
        }
        pendingLocationPermissionAction = fetch;
        ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQ_LOCATION_PERMISSIONS);
    }

    /**
     * Uses the same inclusive ranges as parseManualCoordinatesFromUi, and also rejects NaN values
     * that may already be in storage.
     */
    private static boolean hasValidManualCoordinates(AppConfig config) {
        if (config == null
                || !config.manualCoordinatesEnabled()
                || config.manualLatitude() == null
                || config.manualLongitude() == null) {
            return false;
        }
        double lat = config.manualLatitude();
        double lon = config.manualLongitude();
        return !Double.isNaN(lat)
                && !Double.isNaN(lon)
                && lat >= -90d
                && lat <= 90d
                && lon >= -180d
                && lon <= 180d;
    }

    @Override
    protected void onDestroy() {
        // The timeout is cancelled before the server stops so it cannot fire on a destroyed
        // activity. shutdownNow then interrupts any running devIo task and drops queued ones.
        mainHandler.removeCallbacks(btProvisioningTimeout);
        if (btProvisioningServer != null) {
            btProvisioningServer.stop();
        }
        if (devCameraController != null) {
            devCameraController.shutdown();
        }
        if (devFaceDetector != null) {
            devFaceDetector.shutdown();
        }
        if (devObjectDetector != null) {
            devObjectDetector.shutdown();
        }
        devIo.shutdownNow();
        super.onDestroy();
    }

    /**
     * Blocking capture meant for devIo. Seconds are clamped to 1..6. For 3 seconds the target is
     * 48000 samples, with a deadline of 3000 + 1200 = 4200 ms, so stalled reads cannot loop
     * forever. minBuffer is in bytes and each sample is two bytes, so minBuffer / 2 is a sample
     * count. A short capture is returned as a trimmed copy, and an empty one throws.
     */
    private short[] captureAudioSnapshot(int seconds) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Microphone permission missing");
        }
        int secs = Math.max(1, Math.min(6, seconds));
        int minBuffer = AudioRecord.getMinBufferSize(
                DEV_SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        if (minBuffer <= 0) {
            throw new IllegalStateException("Audio buffer init failed");
        }

        int targetSamples = secs * DEV_SAMPLE_RATE_HZ;
        short[] out = new short[targetSamples];
        // Chunk length is at least 1024 samples. With minBuffer 1280 bytes, the chunk is 1024
        // samples and the recorder buffer is max(2560, 2048) = 2560 bytes.
        short[] chunk = new short[Math.max(1024, minBuffer / 2)];

        // The suppression matches the explicit RECORD_AUDIO check at the top of the method.
        @SuppressLint("MissingPermission")
        AudioRecord recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                DEV_SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBuffer * 2, chunk.length * 2)
        );
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("Microphone not available");
        }

        int total = 0;
        try {
            recorder.startRecording();
            long deadline = System.currentTimeMillis() + (secs * 1000L) + 1200L;
            while (total < targetSamples && System.currentTimeMillis() < deadline) {
                int toRead = Math.min(chunk.length, targetSamples - total);
                int read = recorder.read(chunk, 0, toRead);
                // Zero or error reads are retried, and the deadline in the loop condition is what
                // ends them.
                if (read <= 0) {
                    continue;
                }
                System.arraycopy(chunk, 0, out, total, read);
                total += read;
            }
        } finally {
            // stop() can throw when recording never started, so it is guarded, and release() still
            // always runs.
            try {
                recorder.stop();
            } catch (Exception ignored) {
                // no-op
            }
            recorder.release();
        }

        if (total <= 0) {
            throw new IllegalStateException("No audio captured");
        }
        return total == out.length ? out : Arrays.copyOf(out, total);
    }

    /**
     * Returns the RMS level in dB relative to full scale, with samples scaled by 1/32768. A
     * constant 16384 gives rms 0.5 and 20 * log10(0.5) ≈ -6.02 dB, while full scale is about 0 dB.
     * Empty input or near-silence returns the -120 floor instead of log10(0), which is negative
     * infinity.
     */
    private static float rmsDb(short[] pcm16) {
        if (pcm16 == null || pcm16.length == 0) {
            return -120f;
        }
        double sum = 0.0;
        for (short s : pcm16) {
            double n = s / 32768.0;
            sum += n * n;
        }
        double rms = Math.sqrt(sum / pcm16.length);
        if (rms <= 1e-9) {
            return -120f;
        }
        return (float) (20.0 * Math.log10(rms));
    }

    /**
     * Holds the merged sound verdict; summary is the text the developer terminal shows.
     */
    private record SoundDomainDecision(
            String domain,
            float domainConfidence,
            String label,
            float labelConfidence,
            String summary
    ) {
    }

    /**
     * Substring match on the lower-cased label, with the human-made keywords checked first.
     * "weather_rain" maps to nature, while a label containing both kinds of keyword maps to
     * human-made. Null or no match gives unknown.
     */
    private static String mapSoundDomain(String label) {
        String l = label == null ? "" : label.toLowerCase(Locale.US);
        if (l.contains("human")
                || l.contains("footsteps")
                || l.contains("vehicle")
                || l.contains("drone")
                || l.contains("machinery")
                || l.contains("gunshot")
                || l.contains("alarm")
                || l.contains("impact")) {
            return "human-made";
        }
        if (l.contains("animal") || l.contains("weather") || l.contains("water")) {
            return "nature";
        }
        return "unknown";
    }

    /**
     * Sums the classifier scores into human and nature groups. If both sums are zero, it falls
     * back to the top label's own confidence. A waveform test for speech can then raise the human
     * share. The three totals are finally normalized into shares and the largest one wins. Ties
     * favour human-made, then nature.
     */
    private static SoundDomainDecision decideSoundDomain(
            Map<String, Float> scores,
            ClassificationResult result,
            short[] pcm,
            int sampleRateHz,
            float peakDb
    ) {
        String label = result == null || result.label() == null
                ? "unknown"
                : result.label().toLowerCase(Locale.US);
        float labelConf = result == null ? 0f : result.confidence();

        float human = sum(scores,
                "human_speech",
                "human_shout",
                "footsteps_movement",
                "vehicle_engine",
                "drone_propeller",
                "machinery",
                "gunshot_explosion",
                "alarm_siren",
                "impact_break"
        );
        float nature = sum(scores,
                "animal_bird",
                "animal_mammal",
                "weather_wind",
                "weather_rain",
                "water"
        );
        // Unlike the grouped sums, this score is not clamped at zero.
        float unknown = scores.getOrDefault("unknown", 0f);
        if (human <= 0f && nature <= 0f) {
            // Label-only fallback when the score map has no human or nature scores.
            String domain = mapSoundDomain(label);
            if (domain.equals("human-made")) {
                human = Math.max(human, labelConf);
            } else if (domain.equals("nature")) {
                nature = Math.max(nature, labelConf);
            }
        }

        float zcr = zeroCrossingRate(pcm);
        float env = envelopeVariation(pcm, sampleRateHz);
        // Voice-like means louder than -56 dB, a zero-crossing rate between 0.03 and 0.28, and an
        // envelope variation of at least 0.08. When all three hold, human is raised to at least
        // max(labelConf, 0.62), and an unknown label is renamed human_speech.
        boolean voiceLike = peakDb > -56f && zcr >= 0.03f && zcr <= 0.28f && env >= 0.08f;
        if (voiceLike) {
            human = Math.max(human, Math.max(labelConf, 0.62f));
            if (label.equals("unknown") || label.equals("fallback_unknown")) {
                label = "human_speech";
                labelConf = Math.max(labelConf, 0.62f);
            }
        }

        // Example: human 0.3, nature 0.1 and unknown 0.2 give a total of 0.6 and shares 0.50, 0.17
        // and 0.33, so the verdict is human-made at 0.50. A total of zero gives unknown at 1.0.
        float total = human + nature + unknown;
        float humanConf = total > 0f ? (human / total) : 0f;
        float natureConf = total > 0f ? (nature / total) : 0f;
        float unknownConf = total > 0f ? (unknown / total) : 1f;
        String domain;
        float domainConf;
        if (humanConf >= natureConf && humanConf >= unknownConf) {
            domain = "human-made";
            domainConf = humanConf;
        } else if (natureConf >= humanConf && natureConf >= unknownConf) {
            domain = "nature";
            domainConf = natureConf;
        } else {
            domain = "unknown";
            domainConf = unknownConf;
        }

        String summary = "likely " + domain + " (confidence " + String.format(Locale.US, "%.2f", domainConf)
                + "), class " + label + " (" + String.format(Locale.US, "%.2f", labelConf)
                + "), human=" + String.format(Locale.US, "%.2f", humanConf)
                + " nature=" + String.format(Locale.US, "%.2f", natureConf) + ".";
        return new SoundDomainDecision(domain, domainConf, label, labelConf, summary);
    }

    /**
     * Parses whitespace-separated key=value tokens, with newlines treated as spaces. A token with
     * no '=', or with '=' as its first or last character, is skipped. Keys are lower-cased and
     * commas are stripped from values, so "1,000.5" reads as 1000.5. Bad numbers are skipped, and
     * a repeated key keeps its last value. "human_speech=0.71 water=0.10" gives two entries in
     * order.
     */
    private static Map<String, Float> parseConfidenceScores(String raw) {
        LinkedHashMap<String, Float> out = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        String[] parts = raw.replace('\n', ' ').split("\\s+");
        for (String p : parts) {
            if (p == null || p.isBlank()) {
                continue;
            }
            int idx = p.indexOf('=');
            if (idx <= 0 || idx >= p.length() - 1) {
                continue;
            }
            String key = p.substring(0, idx).trim().toLowerCase(Locale.US);
            String value = p.substring(idx + 1).trim().replace(",", "");
            try {
                float score = Float.parseFloat(value);
                out.put(key, score);
            } catch (Exception ignored) {
                // no-op
            }
        }
        return out;
    }

    /**
     * Missing keys count as 0, negative scores are clamped to 0 and null keys are skipped. Keys
     * are lower-cased to match parseConfidenceScores.
     */
    private static float sum(Map<String, Float> map, String... keys) {
        if (map == null || keys == null) {
            return 0f;
        }
        float total = 0f;
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            total += Math.max(0f, map.getOrDefault(key.toLowerCase(Locale.US), 0f));
        }
        return total;
    }

    /**
     * Counts sign changes between neighbouring samples, with zero counted as non-negative, and
     * divides by the number of pairs. For 100, -50, 20, 30 that is 2 of 3 pairs, about 0.667. The
     * result lies in 0..1.
     */
    private static float zeroCrossingRate(short[] pcm16) {
        if (pcm16 == null || pcm16.length < 2) {
            return 0f;
        }
        int crossings = 0;
        short prev = pcm16[0];
        for (int i = 1; i < pcm16.length; i++) {
            short cur = pcm16[i];
            if ((prev >= 0 && cur < 0) || (prev < 0 && cur >= 0)) {
                crossings++;
            }
            prev = cur;
        }
        return crossings / (float) (pcm16.length - 1);
    }

    /**
     * Returns the coefficient of variation (standard deviation divided by mean) of per-frame RMS,
     * so a steady tone scores near 0 and speech with pauses scores higher. At 16000 Hz a frame is
     * max(160, 320) = 320 samples, so 48000 samples give 150 frames and the leftover tail is
     * ignored. Fewer than 256 samples, fewer than 4 frames or a silent mean return 0.
     */
    private static float envelopeVariation(short[] pcm16, int sampleRateHz) {
        if (pcm16 == null || pcm16.length < 256) {
            return 0f;
        }
        int sr = sampleRateHz > 0 ? sampleRateHz : DEV_SAMPLE_RATE_HZ;
        int frame = Math.max(160, sr / 50); // ~20ms
        int frames = pcm16.length / frame;
        if (frames < 4) {
            return 0f;
        }
        double sum = 0.0;
        double sumSq = 0.0;
        for (int i = 0; i < frames; i++) {
            int start = i * frame;
            double energy = 0.0;
            for (int j = 0; j < frame; j++) {
                double n = pcm16[start + j] / 32768.0;
                energy += n * n;
            }
            double rms = Math.sqrt(energy / frame);
            sum += rms;
            sumSq += rms * rms;
        }
        double mean = sum / frames;
        if (mean <= 1e-9) {
            return 0f;
        }
        // Clamped at zero because floating-point rounding can make E[x²] - mean² slightly
        // negative.
        double variance = Math.max(0.0, (sumSq / frames) - (mean * mean));
        return (float) (Math.sqrt(variance) / mean);
    }

    /**
     * Delegates the decision to VisionThreatClassifier.decide. HUMAN and MACHINE both map to a
     * human-made scene, ANIMAL to nature, and every other label to unknown.
     */
    private static String mapVisionDomain(boolean hasFace, List<VisionDetection> detections) {
        VisionThreatClassifier.ThreatDecision decision = VisionThreatClassifier.decide(hasFace, detections);
        switch (decision.label()) {
            case HUMAN:
            case MACHINE:
                return "human-made scene";
            case ANIMAL:
                return "nature scene";
            default:
                return "unknown scene";
        }
    }

    /**
     * A face takes precedence over objects, and a null, blank or "none" summary (any case) means
     * no objects were found.
     */
    private static String buildVisionDescription(boolean hasFace, int faceCount, String objectSummary) {
        String summary = objectSummary == null || objectSummary.isBlank() ? "none" : objectSummary;
        if (hasFace) {
            return "Human presence detected (faces: " + faceCount + "). Object summary: " + summary + ".";
        }
        if (!"none".equalsIgnoreCase(summary)) {
            return "No face detected. Object summary: " + summary + ".";
        }
        return "No clear face or object detected in the image.";
    }

    /**
     * Writes a compressed copy from ImageProcessingUtil.compressForUpload to a new file under
     * files/dev_analysis. Millisecond timestamps keep the names distinct between taps. Every
     * failure path returns the original file, and nothing here deletes earlier copies.
     */
    private File buildAnalysisImage(File source) {
        if (source == null || !source.exists()) {
            return source;
        }
        try {
            byte[] resized = ImageProcessingUtil.compressForUpload(source, 1280, 350_000, 58);
            if (resized == null || resized.length == 0) {
                return source;
            }
            File outDir = new File(getFilesDir(), "dev_analysis");
            if (!outDir.exists() && !outDir.mkdirs()) {
                return source;
            }
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File out = new File(outDir, "analysis_" + stamp + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out, false)) {
                fos.write(resized);
            }
            return out.exists() ? out : source;
        } catch (Throwable t) {
            appendDevTerminal("Using original image for analysis (resize failed).");
            return source;
        }
    }

    /**
     * Completion hook for runObjectAnalysis; both arguments arrive non-null from that method.
     */
    private interface DevVisionCallback {
        void onDone(List<VisionDetection> detections, String summary);
    }

    /**
     * Safe to call from camera callback threads, because decoding and setting the bitmap are
     * posted to the main thread. A null decode leaves the previous image in place.
     */
    private void renderDevPhoto(File file) {
        if (file == null || !file.exists() || devPhotoPreview == null) {
            return;
        }
        mainHandler.post(() -> {
            try {
                Bitmap bitmap = ImageProcessingUtil.decodePreviewBitmap(file, 1280);
                if (bitmap != null) {
                    devPhotoPreview.setImageBitmap(bitmap);
                }
            } catch (Throwable t) {
                appendDevTerminal("Preview render failed: " + safe(t));
            }
        });
    }

    /**
     * Callable from any thread. The timestamp is taken at call time, the line is inserted
     * newest-first on the main thread, the list is trimmed to 120 lines and the whole text is
     * rebuilt.
     */
    private void appendDevTerminal(String message) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        String line = "[" + ts + "] " + (message == null ? "" : message);
        mainHandler.post(() -> {
            devTerminalLines.add(0, line);
            while (devTerminalLines.size() > DEV_TERMINAL_MAX_LINES) {
                devTerminalLines.remove(devTerminalLines.size() - 1);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < devTerminalLines.size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(devTerminalLines.get(i));
            }
            devTerminalText.setText(sb.length() == 0 ? getString(R.string.dev_terminal_empty) : sb.toString());
        });
    }

    private void appendBtPairingTerminal(String message) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        String safeMessage = message == null ? "" : message;
        // A message made only of line breaks splits into zero parts, because split drops trailing
        // empty strings, which is why a lone timestamp line is added in that case.
        String[] parts = safeMessage.split("\\r?\\n");
        mainHandler.post(() -> {
            if (parts.length == 0) {
                btPairingLines.add(0, "[" + ts + "] ");
            } else {
                // Inserting the parts in reverse at index 0 keeps a multi-line message in reading
                // order while newer messages stay on top.
                for (int i = parts.length - 1; i >= 0; i--) {
                    btPairingLines.add(0, "[" + ts + "] " + parts[i]);
                }
            }
            // Trimming happens before the view check, so the history is kept capped even when the
            // status view is missing.
            while (btPairingLines.size() > BT_PAIRING_MAX_LINES) {
                btPairingLines.remove(btPairingLines.size() - 1);
            }
            if (btPairingStatus == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < btPairingLines.size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(btPairingLines.get(i));
            }
            btPairingStatus.setText(sb.length() == 0 ? getString(R.string.bt_pairing_idle) : sb.toString());
        });
    }

    /**
     * Formats an error for the terminal as the simple class name, plus ": message" when the
     * message is non-blank; null gives "unknown".
     */
    private static String safe(Throwable t) {
        if (t == null) {
            return "unknown";
        }
        String msg = t.getMessage();
        if (msg == null || msg.isBlank()) {
            return t.getClass().getSimpleName();
        }
        return t.getClass().getSimpleName() + ": " + msg;
    }

    /**
     * Team id has no input on this screen, so saves reuse the stored value, or "" when none is
     * stored.
     */
    private String currentTeamId() {
        AppConfig current = configStore == null ? null : configStore.load();
        return current == null || current.teamId() == null ? "" : current.teamId();
    }
}
