/*
 * Runs the main screen: it polls a stored service status about once a second while resumed, shows
 * live level, event, activity text and photo preview, and starts or stops MonitoringService.
 * Starting needs every required permission; when some are missing, the start is deferred through
 * startAfterPermissionGrant and completed in onRequestPermissionsResult. Patrol check-in takes a
 * checkpoint ID, uses valid manual coordinates from AppConfig or else a single GPS fix, and
 * uploads through EventUploader, posting each result back on the UI thread. onCreate must bind the
 * views before the first refresh, since the refresh methods read them.
 */
package com.jaldeza.phone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jaldeza.phone.location.GpsFixProvider;
import com.jaldeza.phone.model.AppConfig;
import com.jaldeza.phone.model.AppConfigStore;
import com.jaldeza.phone.model.GeoFix;
import com.jaldeza.phone.model.LiveUiStore;
import com.jaldeza.phone.model.ServiceStatusStore;
import com.jaldeza.phone.net.EventUploader;
import com.jaldeza.phone.service.MonitoringService;
import com.jaldeza.phone.util.ImageProcessingUtil;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * onRequestPermissionsResult ignores any result whose request code differs from this one.
     */
    private static final int REQUEST_PERMISSIONS = 1001;
    /**
     * ARGB color for the status text while monitoring is judged active; the saved default colors
     * are restored otherwise.
     */
    private static final int ACTIVE_STATE_GREEN = 0xFF42D87D;

    private TextView statusText;
    private TextView terminalText;
    private View terminalPanel;
    private Button terminalToggleButton;
    private TextView micLevelText;
    private TextView lastEventText;
    private ImageView lastPhotoPreview;
    private Button startButton;
    private Button stopButton;
    private EditText patrolCheckpointInput;
    private TextView patrolStatusText;
    private Button patrolCheckinButton;
    private AppConfigStore configStore;
    private GpsFixProvider gpsFixProvider;
    /**
     * Set only when Start is tapped without all permissions, so the permission result can finish
     * the start; Stop, check-in and every permission result clear it.
     */
    private boolean startAfterPermissionGrant;
    /**
     * Saved in onCreate before any color change so updateButtonState can put back the theme colors
     * after the active color was applied.
     */
    private ColorStateList defaultStatusTextColors;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes and then re-posts itself 1000 ms later, so it keeps running from onResume until
     * onPause removes it.
     */
    private final Runnable statusPoll = new Runnable() {
        @Override
        public void run() {
            refreshStatusText();
            uiHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Path of the bitmap now shown; each refresh compares against it so a photo is decoded only
     * when the stored path changes. Starting empty matches the null or blank case, so nothing is
     * cleared until a path first appears.
     */
    private String shownPhotoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        configStore = new AppConfigStore(this);
        gpsFixProvider = new GpsFixProvider(this);
        statusText = findViewById(R.id.status_text);
        terminalText = findViewById(R.id.terminal_text);
        terminalText.setMovementMethod(new ScrollingMovementMethod());
        terminalPanel = findViewById(R.id.terminal_panel);
        terminalToggleButton = findViewById(R.id.terminal_toggle_button);
        micLevelText = findViewById(R.id.mic_level_text);
        lastEventText = findViewById(R.id.last_event_text);
        lastPhotoPreview = findViewById(R.id.last_photo_preview);
        startButton = findViewById(R.id.start_button);
        stopButton = findViewById(R.id.stop_button);
        patrolCheckpointInput = findViewById(R.id.patrol_checkpoint_input);
        patrolStatusText = findViewById(R.id.patrol_status_text);
        patrolCheckinButton = findViewById(R.id.patrol_checkin_button);
        // A null tint list stops a theme tint from recoloring the layout's button backgrounds.
        startButton.setBackgroundTintList(null);
        stopButton.setBackgroundTintList(null);
        // The check-in and terminal buttons are null-checked, while the status text and start,
        // stop and settings buttons are used unchecked, so the layout must provide those.
        if (patrolCheckinButton != null) {
            patrolCheckinButton.setBackgroundTintList(null);
        }
        if (terminalToggleButton != null) {
            terminalToggleButton.setBackgroundTintList(null);
        }
        TextView buildStampText = findViewById(R.id.build_stamp_text);
        if (buildStampText != null) {
            buildStampText.setText("v" + BuildConfig.VERSION_NAME + " • " + BuildConfig.BUILD_STAMP_UTC);
        }
        ImageButton settingsButton = findViewById(R.id.settings_button);

        // Must come before refreshStatusText, which may replace the text color.
        defaultStatusTextColors = statusText.getTextColors();
        refreshStatusText();
        refreshLiveTelemetry();

        // With permissions missing, the tap only records intent and asks; the service is started
        // later from onRequestPermissionsResult.
        startButton.setOnClickListener(v -> {
            if (!hasAllPermissions()) {
                startAfterPermissionGrant = true;
                requestAllPermissions();
                return;
            }
            startAfterPermissionGrant = false;
            // Writing "starting" first lets the refresh mark the state active, which disables
            // Start at once.
            ServiceStatusStore.set(this, "Status: starting monitoring service...");
            refreshStatusText();
            MonitoringService.start(this);
        });

        stopButton.setOnClickListener(v -> {
            // Clearing the flag keeps a later permission grant from starting the service the user
            // just stopped.
            startAfterPermissionGrant = false;
            MonitoringService.stop(this);
            ServiceStatusStore.set(this, "Status: stopping monitoring service...");
            refreshStatusText();
        });

        if (terminalToggleButton != null) {
            terminalToggleButton.setOnClickListener(v -> toggleTerminalPanel());
        }
        if (patrolCheckinButton != null) {
            patrolCheckinButton.setOnClickListener(v -> sendPatrolCheckin());
        }

        settingsButton.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs the first poll on the next loop pass instead of waiting one second.
        uiHandler.post(statusPoll);
    }

    @Override
    protected void onPause() {
        // Removing the callback breaks the self-reposting chain; without it polling would go on
        // while the activity is paused.
        uiHandler.removeCallbacks(statusPoll);
        super.onPause();
    }

    private void toggleTerminalPanel() {
        if (terminalPanel == null || terminalToggleButton == null) {
            return;
        }
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the tap shows
        // the panel.
        boolean show = terminalPanel.getVisibility() != View.VISIBLE;
        terminalPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        terminalToggleButton.setText(show ? "Hide Activity" : "Show Activity");
    }

    private void refreshStatusText() {
        // Falls back to the idle string when no status has been stored.
        String status = ServiceStatusStore.get(this, getString(R.string.status_idle));
        statusText.setText(status);
        updateButtonState(status);
        refreshLiveTelemetry();
    }

    private void refreshLiveTelemetry() {
        if (micLevelText != null) {
            // -120 dB is shown when no level is stored; Locale.US keeps a dot as decimal
            // separator, so -42.36 shows as "Level -42.4 dB".
            float db = LiveUiStore.getMicLevelDb(this, -120f);
            micLevelText.setText(String.format(Locale.US, "Level %.1f dB", db));
        }
        if (lastEventText != null) {
            lastEventText.setText(LiveUiStore.getLastEventText(this, "No classified event yet"));
        }
        if (terminalText != null) {
            String text = LiveUiStore.getTerminalText(this);
            terminalText.setText((text == null || text.isBlank()) ? getString(R.string.terminal_waiting) : text);
            // Posted so it runs after layout; while getLayout is null the scroll is skipped,
            // otherwise the view returns to the top of the text.
            terminalText.post(() -> {
                if (terminalText.getLayout() == null) {
                    return;
                }
                terminalText.scrollTo(0, 0);
            });
        }
        if (lastPhotoPreview != null) {
            String photoPath = LiveUiStore.getLastPhotoPath(this);
            if (photoPath == null) {
                photoPath = "";
            }
            // A changed path is recorded even when its file is missing, so a missing file is not
            // checked again until the path changes.
            if (!photoPath.equals(shownPhotoPath)) {
                shownPhotoPath = photoPath;
                if (photoPath.isBlank()) {
                    lastPhotoPreview.setImageDrawable(null);
                } else {
                    File photoFile = new File(photoPath);
                    if (photoFile.exists()) {
                        Bitmap bitmap = ImageProcessingUtil.decodePreviewBitmap(photoFile, 1200);
                        lastPhotoPreview.setImageBitmap(bitmap);
                    } else {
                        lastPhotoPreview.setImageDrawable(null);
                    }
                }
            }
        }
    }

    private void updateButtonState(String status) {
        if (startButton == null || stopButton == null) {
            return;
        }
        // Start and Stop are set to opposite enabled states, so only one of them can be tapped.
        boolean active = isMonitoringActive(status);
        startButton.setEnabled(!active);
        stopButton.setEnabled(active);
        startButton.setText(active ? "Sensor Armed" : getString(R.string.start_monitoring));
        stopButton.setAlpha(1.0f);

        if (active) {
            statusText.setTextColor(ACTIVE_STATE_GREEN);
        } else if (defaultStatusTextColors != null) {
            statusText.setTextColor(defaultStatusTextColors);
        }
    }

    /**
     * Matches keywords in the lowercased status, and negative words win: "Status: monitoring
     * stopped" contains "monitoring" but returns false because of "stopped". Null or text with no
     * keyword also returns false.
     */
    private boolean isMonitoringActive(String status) {
        if (status == null) {
            return false;
        }
        String normalized = status.toLowerCase(Locale.US);
        if (normalized.contains("stopped") || normalized.contains("idle") || normalized.contains("missing permissions")) {
            return false;
        }
        return normalized.contains("starting")
                || normalized.contains("monitoring")
                || normalized.contains("listening")
                || normalized.contains("trigger")
                || normalized.contains("capturing")
                || normalized.contains("upload")
                || normalized.contains("hq window")
                || normalized.contains("suppressed")
                || normalized.contains("uncertain vision")
                || normalized.contains("animal movement")
                || normalized.contains("cooldown");
    }

    private void sendPatrolCheckin() {
        // Check-in needs only fine location; it still requests the full set, but clears the
        // deferred start so a grant here does not start monitoring.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            startAfterPermissionGrant = false;
            setPatrolStatus("Location permission is required for check-in.");
            requestAllPermissions();
            return;
        }

        // A missing input field is treated like an empty entry.
        String checkpointId = patrolCheckpointInput == null
                ? ""
                : patrolCheckpointInput.getText().toString().trim();
        if (checkpointId.isBlank()) {
            setPatrolStatus("Enter checkpoint ID first.");
            return;
        }

        // Disables the button before the location lookup; only the upload result re-enables it,
        // which blocks a second check-in meanwhile.
        setPatrolBusy(true, "Getting location...");
        AppConfig config = configStore.load();
        // Valid manual coordinates skip GPS entirely.
        GeoFix manualFix = manualGeoFix(config);
        if (manualFix != null) {
            uploadPatrolCheckin(checkpointId, manualFix);
            return;
        }

        // The fix may be null, in which case the check-in is sent without GPS; uploadPatrolCheckin
        // moves its UI work onto the main thread itself.
        gpsFixProvider.requestSingleFix((geoFix) -> uploadPatrolCheckin(checkpointId, geoFix));
    }

    private void uploadPatrolCheckin(String checkpointId, GeoFix geoFix) {
        runOnUiThread(() -> setPatrolBusy(true, geoFix == null
                ? "Sending check-in without GPS..."
                : "Sending check-in..."));
        // The result is handled on the UI thread; a failure with a null or blank message shows
        // "unknown error", and only a success updates the last event text.
        new EventUploader(this).uploadPatrolCheckin(checkpointId, geoFix, (success, message, sessionId) -> runOnUiThread(() -> {
            setPatrolBusy(false, success
                    ? "Check-in sent: " + checkpointId
                    : "Check-in failed: " + (message == null || message.isBlank() ? "unknown error" : message));
            if (success) {
                LiveUiStore.setLastEventText(this, "Patrol check-in: " + checkpointId);
            }
        }));
    }

    /**
     * Returns null when manual coordinates are off, missing, NaN or out of range, with bounds
     * inclusive: latitude 90.0 is accepted, 90.5 yields null and GPS is used instead.
     */
    private GeoFix manualGeoFix(AppConfig config) {
        if (config == null || !config.manualCoordinatesEnabled()
                || config.manualLatitude() == null
                || config.manualLongitude() == null) {
            return null;
        }
        double lat = config.manualLatitude();
        double lon = config.manualLongitude();
        if (Double.isNaN(lat) || Double.isNaN(lon) || lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) {
            return null;
        }
        return new GeoFix(lat, lon, null, 0f, false);
    }

    private void setPatrolBusy(boolean busy, String status) {
        if (patrolCheckinButton != null) {
            patrolCheckinButton.setEnabled(!busy);
            patrolCheckinButton.setText(busy ? "Sending..." : getString(R.string.patrol_checkin));
        }
        setPatrolStatus(status);
    }

    /**
     * A null or blank status shows the ready string instead.
     */
    private void setPatrolStatus(String status) {
        if (patrolStatusText != null) {
            patrolStatusText.setText((status == null || status.isBlank())
                    ? getString(R.string.patrol_checkin_ready)
                    : status);
        }
    }

    /**
     * Checks stop at the first missing permission; notifications count only on API 33 and later.
     * Coarse location is requested but not required here.
     */
    private boolean hasAllPermissions() {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            return false;
        }
        if (!hasPermission(Manifest.permission.CAMERA)) {
            return false;
        }
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return hasPermission(Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both branches request the same set, with notifications added on API 33 and later, matching
     * what hasAllPermissions checks.
     */
    private void requestAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS
            }, REQUEST_PERMISSIONS);
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }

        // Re-checks the actual grants rather than reading grantResults, so permissions granted
        // earlier also count.
        if (hasAllPermissions()) {
            ServiceStatusStore.set(this, "Status: permissions granted.");
            // The service starts here only if the Start button set the flag.
            if (startAfterPermissionGrant) {
                MonitoringService.start(this);
                ServiceStatusStore.set(this, "Status: starting monitoring service...");
            }
        } else {
            ServiceStatusStore.set(this, "Status: missing permissions (mic/camera/location required).");
        }
        // Cleared whatever the outcome, so after a denial the user must tap Start again.
        startAfterPermissionGrant = false;
        refreshStatusText();
    }
}
