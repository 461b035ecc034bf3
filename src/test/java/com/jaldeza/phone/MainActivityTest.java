/*
 * Checks MainActivity through Robolectric, with a MockWebServer standing in for the backend. Each
 * test builds a fresh activity with launch and reads views through text. Permissions and stored
 * settings come from TestSupport before the activity starts, since the screen reads them at setup.
 * When the activity asks for MonitoringService, the test builds and starts the service itself and
 * swaps in a test classifier. It then idles the main looper and polls with await until the screen
 * reflects the service's status.
 */
package com.jaldeza.phone;

import static com.jaldeza.phone.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldeza.phone.service.MonitoringService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new server starts for each test and shuts down after it, so request counts and queued
     * responses never carry over.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStatusBuildStampAndTogglesTheActivityTerminal() {
        MainActivity activity = launch();
        assertEquals("Status: idle", text(activity, R.id.status_text));
        // Only the version prefix is fixed; the rest of the stamp varies.
        assertTrue(text(activity, R.id.build_stamp_text).startsWith("v0.26 • "));
        // Right after launch, before any monitoring, the level reads -120.0 dB.
        assertEquals("Level -120.0 dB", text(activity, R.id.mic_level_text));
        assertEquals(View.GONE, activity.findViewById(R.id.terminal_panel).getVisibility());

        activity.findViewById(R.id.terminal_toggle_button).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.terminal_panel).getVisibility());
        assertEquals("Hide Activity", text(activity, R.id.terminal_toggle_button));
        assertTrue(activity.findViewById(R.id.start_button).isEnabled());
        assertFalse(activity.findViewById(R.id.stop_button).isEnabled());

        // A tap on the word laid over the Settings button reaches the button and opens Settings.
        View button = activity.findViewById(R.id.settings_button);
        // Real touch events at the button's centre go through hit-testing from the window root, so
        // a view above the button that kept the touch would make this fail where performClick
        // would pass.
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // A click from a touch is posted to the main looper, so the paused looper must run before
        // the activity start is recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithoutPermissionsAsksForThemAndStartsNothing() {
        MainActivity activity = launch();
        activity.findViewById(R.id.start_button).performClick();

        // The refusal shows up as a permission request and no recorded service start.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void startRunsTheServiceAndStopEndsIt() {
        TestSupport.grantMonitoringPermissions();
        // The server URL is passed without its trailing slash.
        TestSupport.configure(server.url("/").toString().replaceAll("/$", ""), "", null, null);
        // A dispatcher answers every request with the same body, unlike enqueue, which serves one
        // queued response per request, so the service can call the backend any number of times.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"message\":\"ok\",\"commands\":[]}");
            }
        });
        TestSupport.feedNoise(30000);
        MainActivity activity = launch();
        activity.findViewById(R.id.start_button).performClick();

        // The host only records the start, so the service is built from that intent and its create
        // and start are driven by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MonitoringService.class.getName(), started.getComponent().getClassName());
        ServiceController<MonitoringService> service = Robolectric.buildService(MonitoringService.class, started).create();
        // The classifier field is replaced after create and before startCommand, so the monitoring
        // run uses the test model instead of the one create set up.
        ReflectionHelpers.setField(service.get(), "classifier", TestSupport.MODEL);
        service.startCommand(0, 1);
        // One simulated second lets the service's posted status updates reach the screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // The service's own status has replaced the screen's "starting" one.
        assertFalse(text(activity, R.id.status_text), text(activity, R.id.status_text).contains("starting"));
        assertEquals("Sensor Armed", text(activity, R.id.start_button));
        assertTrue(activity.findViewById(R.id.stop_button).isEnabled());
        // await polls because the terminal lines come from background work.
        await("terminal lines", () -> text(activity, R.id.terminal_text).contains("Monitoring started."));
        await("the trigger", () -> text(activity, R.id.terminal_text).contains("Trigger: gunshot_explosion"));
        // No Play services here: the fix times out after 30 s and the event goes on without one.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        await("the last event", () -> text(activity, R.id.last_event_text).startsWith("gunshot_explosion uploaded at "));
        // The pattern allows exactly one digit before the point: -3.4 passes, while -12.0 or the
        // initial -120.0 would fail, so the level must have risen above -10 dB.
        assertTrue(text(activity, R.id.mic_level_text).matches("Level -[0-9]\\.[0-9] dB"));

        // Stop is also only recorded; destroying the service by hand lets its shutdown reach the
        // screen once the looper idles.
        activity.findViewById(R.id.stop_button).performClick();
        assertEquals(MonitoringService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertEquals("Status: monitoring stopped", text(activity, R.id.status_text));
        assertTrue(activity.findViewById(R.id.start_button).isEnabled());
        // ShadowAudioRecord holds the source statically, so it is cleared to keep it out of later
        // tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void patrolCheckinRefusesAnEmptyCheckpoint() {
        TestSupport.grantMonitoringPermissions();
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.patrol_checkpoint_input)).setText("   ");
        activity.findViewById(R.id.patrol_checkin_button).performClick();

        assertEquals("Enter checkpoint ID first.", text(activity, R.id.patrol_status_text));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void patrolCheckinSendsManualCoordinatesToTheBackend() throws Exception {
        TestSupport.grantMonitoringPermissions();
        // Here a token and coordinates are set: the token must come back as the X-Device-Token
        // header and the coordinates as the event's geo values.
        TestSupport.configure(server.url("/").toString().replaceAll("/$", ""), "tok-1", 47.5, 8.25);
        server.enqueue(new MockResponse().setBody("{\"message\":\"stored\",\"session_id\":\"s1\"}"));
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.patrol_checkpoint_input)).setText("Gate 3");
        activity.findViewById(R.id.patrol_checkin_button).performClick();

        // takeRequest waits up to 10 seconds and returns null on timeout, which then fails the
        // test.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/events", request.getPath());
        assertEquals("tok-1", request.getHeader("X-Device-Token"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("patrol_checkin", body.getJSONObject("classification").getString("label"));
        assertEquals(47.5, body.getJSONObject("geo").getDouble("lat"), 1e-9);
        assertEquals(8.25, body.getJSONObject("geo").getDouble("lon"), 1e-9);
        await("check-in result", () -> text(activity, R.id.patrol_status_text).equals("Check-in sent: Gate 3"));
        // The check-in button is enabled again once the result is shown.
        assertTrue(((Button) activity.findViewById(R.id.patrol_checkin_button)).isEnabled());
    }
}
