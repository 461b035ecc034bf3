package com.jaldeza.phone.service;

import static com.jaldeza.phone.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jaldeza.phone.TestSupport;
import com.jaldeza.phone.model.LiveUiStore;
import com.jaldeza.phone.model.ServiceStatusStore;

import okhttp3.mockwebserver.Dispatcher;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    /** Event bodies the backend received, in order. */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<String> otherPaths = new CopyOnWriteArrayList<>();
    private volatile boolean failUploads;
    private volatile String command = "";
    private ServiceController<MonitoringService> service;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/api/events")) {
                    try {
                        events.add(new JSONObject(request.getBody().readUtf8()));
                    } catch (Exception e) {
                        return new MockResponse().setResponseCode(400);
                    }
                    return failUploads
                            ? new MockResponse().setResponseCode(503).setBody("{\"message\":\"down\"}")
                            : new MockResponse().setBody("{\"message\":\"stored\",\"session_id\":\"s-" + events.size() + "\"}");
                }
                otherPaths.add(request.getPath());
                if (request.getPath().endsWith("/commands")) {
                    String answer = command.isEmpty() ? "[]" : "[\"" + command + "\"]";
                    command = "";
                    return new MockResponse().setBody("{\"commands\":" + answer + "}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        TestSupport.grantMonitoringPermissions();
        TestSupport.configure(server.url("/").toString().replaceAll("/$", ""), "", 47.5, 8.25);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    private void startService() {
        MonitoringService.start(RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MonitoringService.class, intent).create();
        ReflectionHelpers.setField(service.get(), "classifier", TestSupport.MODEL);
        service.startCommand(0, 1);
    }

    private List<JSONObject> soundEvents() {
        return events.stream().filter(e -> !e.optJSONObject("classification").optString("label").equals("heartbeat")).toList();
    }

    private static File eventDir(String eventId) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "events/" + eventId);
    }

    private static String status(String eventId) throws Exception {
        return Files.readString(new File(eventDir(eventId), "upload.status").toPath());
    }

    @Test
    public void aLoudSoundEndsAsAStoredUploadedEventAndCooldownHoldsBackTheNext() throws Exception {
        TestSupport.feedNoise(30000);
        startService();
        assertTrue(ServiceStatusStore.get(service.get(), "").contains("listening"));

        await("an uploaded sound event", () -> !soundEvents().isEmpty());
        JSONObject event = soundEvents().get(0);
        String eventId = event.getString("event_id");
        assertTrue(event.getJSONObject("classification").getBoolean("interesting"));
        assertTrue(event.getDouble("peak_db") > -6.0);
        assertEquals(1000, event.getLong("trigger_duration_ms"));
        assertEquals(47.5, event.getJSONObject("geo").getDouble("lat"), 1e-9);
        assertTrue(event.getString("tornado_cot_xml").contains("lat=\"47.5"));
        await("the upload mark", () -> {
            try {
                return status(eventId).startsWith("UPLOADED");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(new File(eventDir(eventId), "tornado_marker.cot.xml").exists());
        assertTrue(new File(eventDir(eventId), "upload_payload.json").exists());
        assertTrue(LiveUiStore.getMicLevelDb(service.get(), -120f) > -6f);
        assertTrue(LiveUiStore.getTerminalText(service.get()).contains("Trigger: "));
        await("the cooldown status", () -> ServiceStatusStore.get(service.get(), "").contains("cooldown"));

        // The noise goes on, window after window, but inside the cooldown nothing triggers again.
        Thread.sleep(1500);
        assertEquals(1, soundEvents().size());
    }

    @Test
    public void aFailedUploadStaysPendingAndIsResentLater() throws Exception {
        failUploads = true;
        TestSupport.feedNoise(30000);
        startService();
        await("a refused sound event", () -> !soundEvents().isEmpty());
        String eventId = soundEvents().get(0).getString("event_id");
        await("the failure mark", () -> {
            try {
                return status(eventId).startsWith("FAILED");
            } catch (Exception e) {
                return false;
            }
        });
        service.destroy();
        service = null;
        assertEquals("Status: monitoring stopped", ServiceStatusStore.get(RuntimeEnvironment.getApplication(), ""));

        failUploads = false;
        TestSupport.feedNoise(0);
        startService();
        await("the re-sent event", () -> soundEvents().size() == 2);
        assertEquals(eventId, soundEvents().get(1).getString("event_id"));
        await("the upload mark", () -> {
            try {
                return status(eventId).startsWith("UPLOADED");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void heartbeatAndFleetUpdateCommand() throws Exception {
        TestSupport.feedNoise(0);
        command = "/fleet update force=1";
        startService();
        await("the heartbeat", () -> !events.isEmpty());
        JSONObject heartbeat = events.get(0).getJSONObject("classification");
        assertEquals("heartbeat", heartbeat.getString("label"));
        assertTrue(heartbeat.getString("confidence_map").contains("hb_type=periodic"));
        assertTrue(heartbeat.getString("confidence_map").contains("pending="));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await("the OTA manifest request", () -> otherPaths.stream().anyMatch(p -> p.startsWith("/api/ota/manifest?device_id=raven-fox-42")));
        assertTrue(otherPaths.contains("/api/devices/raven-fox-42/commands"));
        await("the OTA stage in the terminal", () -> LiveUiStore.getTerminalText(service.get()).contains("OTA ERROR"));
    }
}
