/*
 * Drives the real app inside Robolectric from a single JUnit method that is set up through system
 * properties rather than checked with assertions. It builds the launcher activity and can
 * optionally walk through Settings, the patrol controls and Start. Any service start the app
 * requested is handed to a MonitoringService built here, because the host only records such
 * requests. run alternates real sleeps with idling the paused main looper, so background work and
 * its UI updates both progress. printTexts walks the visible view tree to dump what a person would
 * read.
 */
package com.jaldeza.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldeza.phone.service.MonitoringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here, as a person would: the manifest's launcher
 * activity, optionally with Settings pointed at a backend, a pairing code, a patrol check-in and
 * Start monitoring. It runs for a few seconds, prints the screen's texts and saves
 * target/screenshot-main.png. Not a test: run it as the README says.
 *
 * System properties: launch.backend (URL typed into Settings), launch.deviceId, launch.pairCode,
 * launch.checkpoint, launch.start (true taps Start), launch.seconds (default 5).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All runtime permissions are granted up front; without them, Start asks for permissions
        // and starts no service.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ComponentName component = launcher.getComponent();
        System.out.println("Launcher activity: " + component.getClassName());
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();

        String backend = System.getProperty("launch.backend", "");
        String pairCode = System.getProperty("launch.pairCode", "");
        String deviceId = System.getProperty("launch.deviceId", "");
        if (!backend.isBlank() || !pairCode.isBlank() || !deviceId.isBlank()) {
            main.get().findViewById(R.id.settings_button).performClick();
            // A click only records the intent and the host never opens the next screen, so
            // Settings is built here from that intent.
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
            if (!backend.isBlank()) {
                ((EditText) settings.get().findViewById(R.id.backend_url_input)).setText(backend);
            }
            if (!deviceId.isBlank()) {
                ((EditText) settings.get().findViewById(R.id.device_id_input)).setText(deviceId);
            }
            if (!pairCode.isBlank()) {
                ((EditText) settings.get().findViewById(R.id.pair_code_input)).setText(pairCode);
                settings.get().findViewById(R.id.pair_with_tornado_button).performClick();
                // Three seconds of real time let the pairing request finish and its result reach
                // the Settings screen before its texts are printed.
                run(3);
                printTexts("Settings", settings.get());
            }
            settings.get().findViewById(R.id.save_config_button).performClick();
            // Settings is torn down and the main screen is paused and resumed, replaying what
            // happens when a person comes back from Settings.
            settings.pause().stop().destroy();
            main.pause().resume();
        }
        String checkpoint = System.getProperty("launch.checkpoint", "");
        if (!checkpoint.isBlank()) {
            ((EditText) main.get().findViewById(R.id.patrol_checkpoint_input)).setText(checkpoint);
            main.get().findViewById(R.id.patrol_checkin_button).performClick();
        }
        // Boolean.getBoolean is true only when the property reads true, ignoring case; any other
        // value, or none, skips the tap.
        if (Boolean.getBoolean("launch.start")) {
            main.get().findViewById(R.id.start_button).performClick();
        }
        // The host creates the service the app asked for once, and hands it every start.
        ServiceController<MonitoringService> service = null;
        Intent started;
        // Drains every start the app recorded and numbers them 1, 2, 3 as startId; when nothing
        // was started the loop never runs and no service is built.
        for (int startId = 1; (started = shadowOf(app).getNextStartedService()) != null; startId++) {
            if (service == null) {
                service = Robolectric.buildService(MonitoringService.class, started).create();
            }
            service.withIntent(started).startCommand(0, startId);
        }
        // The activity panel is opened so its lines appear in the printed texts and in the
        // screenshot.
        main.get().findViewById(R.id.terminal_toggle_button).performClick();
        run(Integer.getInteger("launch.seconds", 5));
        printTexts("Main screen", main.get());
        View root = main.get().getWindow().getDecorView();
        // Sizes are clamped to 1 because createBitmap rejects a zero width or height, which a view
        // that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist there.
        File png = new File("target/screenshot-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Lets background threads work in real time while the main looper keeps up with them.
     */
    private static void run(int seconds) throws InterruptedException {
        // Each round sleeps 100 ms of wall time for worker threads, then advances the paused main
        // looper by the same 100 ms so that timers and posted UI work due in that span run; five
        // seconds is about fifty rounds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(String title, Activity activity) {
        System.out.println("---- " + title + " ----");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and input fields are TextViews too, so their labels and typed text are printed
        // as well, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
