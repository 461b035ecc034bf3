package com.jaldeza.phone.capture;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns one ImageCapture use case, bound to the front camera or, failing that, the back camera.
 * initialize must succeed before captureSinglePhoto. shutdown unbinds everything and stops the
 * capture thread.
 */
public final class CameraCaptureController {
    private static final String TAG = "CameraCaptureController";

    private final Context appContext;
    /**
     * One background thread, so capture results arrive in order and off the main thread.
     * CaptureCallback runs here, not on the UI thread.
     */
    private final ExecutorService captureExecutor = Executors.newSingleThreadExecutor();

    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    /**
     * volatile because it is set on the main thread and read from whichever thread calls
     * captureSinglePhoto.
     */
    private volatile boolean initialized;

    public CameraCaptureController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public interface InitCallback {
        void onReady();
        void onError(@NonNull Throwable t);
    }

    public interface CaptureCallback {
        void onCaptured(@NonNull File imageFile);
        void onError(@NonNull Throwable t);
    }

    public void initialize(@NonNull LifecycleOwner owner, @NonNull InitCallback callback) {
        // When already bound, report ready without rebinding. A different owner passed here is
        // then ignored.
        if (initialized && imageCapture != null) {
            callback.onReady();
            return;
        }

        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(appContext);
        // The listener runs on the main executor, which CameraX needs for bindToLifecycle. Any
        // failure, including both cameras failing to bind, ends in onError and leaves initialized
        // false.
        providerFuture.addListener(() -> {
            try {
                cameraProvider = providerFuture.get();
                bindUseCases(owner);
                initialized = true;
                callback.onReady();
            } catch (Throwable t) {
                Log.e(TAG, "CameraX init failed", t);
                callback.onError(t);
            }
        }, ContextCompat.getMainExecutor(appContext));
    }

    public void captureSinglePhoto(long alertTimestampMillis, @NonNull CaptureCallback callback) {
        // Both are checked because bindUseCases assigns imageCapture before binding, so a failed
        // init can leave it non-null.
        if (!initialized || imageCapture == null) {
            callback.onError(new IllegalStateException("Camera not initialized"));
            return;
        }

        File capturesDir = new File(appContext.getFilesDir(), "captures");
        // A failed mkdirs is only logged, and the capture still goes ahead.
        if (!capturesDir.exists() && !capturesDir.mkdirs()) {
            Log.w(TAG, "Failed to create capture dir: " + capturesDir);
        }

        // The name comes only from the alert time in the default time zone, as
        // capture_yyyyMMdd_HHmmss_SSS.jpg. Two captures for the same millisecond share one path.
        String tsName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(alertTimestampMillis));
        File outputFile = new File(capturesDir, "capture_" + tsName + ".jpg");

        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(outputFile).build();
        imageCapture.takePicture(options, captureExecutor, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                callback.onCaptured(outputFile);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.e(TAG, "Capture failed", exception);
                callback.onError(exception);
            }
        });
    }

    /**
     * Works even if initialize never completed, since cameraProvider is null-checked. Unbind
     * errors are logged so the executor is still shut down.
     */
    public void shutdown() {
        try {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
        } catch (Exception e) {
            Log.w(TAG, "Camera unbind failed", e);
        }
        captureExecutor.shutdownNow();
        initialized = false;
    }

    private void bindUseCases(@NonNull LifecycleOwner owner) {
        if (cameraProvider == null) {
            throw new IllegalStateException("cameraProvider not ready");
        }

        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // Clears any earlier binding so only this ImageCapture stays attached.
        cameraProvider.unbindAll();

        try {
            // Front camera first.
            cameraProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, imageCapture);
            Log.i(TAG, "CameraX bound to FRONT camera (default)");
        } catch (Exception e) {
            // Fall back to the back camera when the front one cannot be bound.
            Log.w(TAG, "Front camera bind failed, trying back", e);
            // If this also throws, the exception reaches initialize and is passed to onError.
            cameraProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, imageCapture);
            Log.i(TAG, "CameraX bound to BACK camera (fallback)");
        }
    }
}
