/*
 * Runs a MediaPipe object detector over image files on one background thread and hands back
 * labelled confidences with a short text summary. The constructor picks a model by trying the
 * primary asset and then the fallback. It leaves the detector null for a null context, an x86 ABI,
 * or when neither model loads, and isReady reports which case applies. detect queues work that
 * decodes a downscaled bitmap, runs the detector while holding a lock on it, then maps, sorts and
 * trims the results. shutdown stops the queue and closes the detector under that same lock.
 */
package com.jaldeza.phone.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectionResult;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;
import com.jaldeza.phone.model.VisionDetection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageObjectDetector {
    private static final String TAG = "ImageObjectDetector";
    private static final String MODEL_PRIMARY_PATH = "models/efficientdet_lite2.tflite";
    private static final String MODEL_FALLBACK_PATH = "models/efficientdet_lite0.tflite";
    /**
     * Used twice: as the detector's own result cap and again to trim the mapped list after
     * sorting.
     */
    private static final int MAX_RESULTS = 8;
    /**
     * Passed to the detector, so candidates it scores below 0.20 never reach the mapping loop.
     */
    private static final float SCORE_THRESHOLD = 0.20f;

    private final ObjectDetector detector;
    /**
     * A single worker thread serialises every detect call, so callbacks fire in submission order
     * and never on the caller's thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Empty when no model loaded; only read by the trace logs.
     */
    private final String modelInUse;

    /**
     * Invoked on the executor's worker thread, so implementations must hop to the UI thread
     * themselves.
     */
    public interface Callback {
        void onResult(List<VisionDetection> detections, String summary);
    }

    public ImageObjectDetector(Context context) {
        String loadedModel = "";
        ObjectDetector loadedDetector = null;
        if (context == null) {
            detector = null;
            modelInUse = "";
            return;
        }

        // Disable the feature early on x86/x86_64 ABIs.
        if (isUnsupportedAbi()) {
            Log.w(TAG, "Vision detection disabled on x86/x86_64 ABI: " + String.join(",", Build.SUPPORTED_ABIS));
            detector = null;
            modelInUse = "";
            return;
        }

        // The fallback below is only tried when the primary asset is absent or createDetector
        // returned null for it.
        if (assetExists(context, MODEL_PRIMARY_PATH)) {
            loadedDetector = createDetector(context, MODEL_PRIMARY_PATH);
            if (loadedDetector != null) {
                loadedModel = MODEL_PRIMARY_PATH;
            }
        }

        if (loadedDetector == null && assetExists(context, MODEL_FALLBACK_PATH)) {
            loadedDetector = createDetector(context, MODEL_FALLBACK_PATH);
            if (loadedDetector != null) {
                loadedModel = MODEL_FALLBACK_PATH;
            }
        }

        if (loadedDetector == null) {
            Log.w(TAG, "No vision detector model could be initialized.");
        } else {
            Log.i(TAG, "Object detector initialized model=" + loadedModel);
        }
        detector = loadedDetector;
        modelInUse = loadedModel;
    }

    /**
     * Returns at once. After shutdown, the executor rejects the task with
     * RejectedExecutionException thrown to the caller, and no callback runs.
     */
    public void detect(File imageFile, Callback callback) {
        io.execute(() -> {
            DetectionOutcome outcome = detectSync(imageFile);
            List<VisionDetection> detections = outcome == null ? Collections.emptyList() : outcome.detections;
            // A null outcome or a blank summary becomes "none", so the callback always gets a
            // non-null list and a non-empty summary.
            String summary = outcome == null || outcome.summary == null || outcome.summary.isBlank()
                ? "none"
                : outcome.summary;
            if (callback != null) {
                callback.onResult(
                    detections == null ? Collections.emptyList() : detections,
                    summary
                );
            }
        });
    }

    public void shutdown() {
        // Drops queued tasks and interrupts the running one, so queued requests never reach their
        // callbacks.
        io.shutdownNow();
        if (detector != null) {
            // The lock waits for a running detection, so the detector is never closed under it.
            synchronized (detector) {
                try {
                    detector.close();
                } catch (Throwable t) {
                    Log.w(TAG, "Detector close failed", t);
                }
            }
        }
    }

    public boolean isReady() {
        return detector != null;
    }

    /**
     * The summary doubles as a status: "detector_unavailable", "detector_decode_failed",
     * "detector_error", "none", or the joined label list from summary().
     */
    private DetectionOutcome detectSync(File imageFile) {
        if (imageFile == null || !imageFile.exists() || detector == null) {
            return new DetectionOutcome(Collections.emptyList(), "detector_unavailable");
        }

        Bitmap bitmap = null;
        MPImage image = null;
        try {
            // Caps the longest edge near 1280 px to bound memory before inference.
            bitmap = decodeSampledBitmap(imageFile, 1280);
            if (bitmap == null) {
                Log.w(TAG, "Bitmap decode failed for " + imageFile.getAbsolutePath());
                return new DetectionOutcome(Collections.emptyList(), "detector_decode_failed");
            }

            image = new BitmapImageBuilder(bitmap).build();
            ObjectDetectionResult result;
            // Shares the detector's monitor with shutdown, so close cannot run in the middle of an
            // inference.
            synchronized (detector) {
                result = detector.detect(image);
            }
            List<Detection> raw = result == null ? Collections.emptyList() : result.detections();
            if (raw == null || raw.isEmpty()) {
                Log.i(TAG, "[TRACE] vision_detect model=" + modelInUse + " count=0");
                return new DetectionOutcome(Collections.emptyList(), "none");
            }

            ArrayList<VisionDetection> mapped = new ArrayList<>();
            for (Detection item : raw) {
                // Detections without any category are skipped rather than mapped to "unknown".
                if (item == null || item.categories() == null || item.categories().isEmpty()) {
                    continue;
                }
                // Only the first category of each detection is kept.
                Category top = item.categories().get(0);
                if (top == null) {
                    continue;
                }
                float score = Math.max(0f, top.score());
                String label = top.categoryName();
                // Falls back from categoryName to displayName and then to "unknown"; lowercasing
                // with Locale.US keeps the output stable across device locales.
                if (label == null || label.isBlank()) {
                    label = top.displayName();
                }
                if (label == null || label.isBlank()) {
                    label = "unknown";
                }
                mapped.add(new VisionDetection(label.toLowerCase(Locale.US), score));
            }

            // Sorts highest confidence first so that trimming to MAX_RESULTS and summary()'s first
            // four keep the strongest hits.
            mapped.sort(Comparator.comparing(VisionDetection::confidence).reversed());
            if (mapped.size() > MAX_RESULTS) {
                mapped = new ArrayList<>(mapped.subList(0, MAX_RESULTS));
            }
            String summary = summary(mapped);
            Log.i(TAG, "[TRACE] vision_detect model=" + modelInUse + " count=" + mapped.size() + " summary=" + summary);
            return new DetectionOutcome(mapped, summary);
        } catch (Throwable t) {
            Log.w(TAG, "Vision detection failed", t);
            return new DetectionOutcome(Collections.emptyList(), "detector_error");
        } finally {
            // The finally block runs on every path, including the early decode-failure return, so
            // the image and bitmap are released exactly once here.
            if (image != null) {
                try {
                    image.close();
                } catch (Throwable ignored) {
                    // no-op
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Any Throwable, including a native load failure, yields null, which is what lets the
     * constructor move on to the fallback model.
     */
    private static ObjectDetector createDetector(Context context, String modelAssetPath) {
        try {
            BaseOptions baseOptions = BaseOptions.builder()
                .setModelAssetPath(modelAssetPath)
                .build();
            ObjectDetector.ObjectDetectorOptions options =
                ObjectDetector.ObjectDetectorOptions.builder()
                    .setBaseOptions(baseOptions)
                    .setRunningMode(RunningMode.IMAGE)
                    .setMaxResults(MAX_RESULTS)
                    .setScoreThreshold(SCORE_THRESHOLD)
                    .build();
            return ObjectDetector.createFromOptions(context, options);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to initialize detector model=" + modelAssetPath, t);
            return null;
        }
    }

    // Looks for the file name of the given path inside the "models" asset directory.
    private static boolean assetExists(Context context, String path) {
        try {
            String parent = "models";
            String name = path.substring(path.lastIndexOf('/') + 1);
            // A listing error or a null array counts as absent rather than propagating.
            String[] names = context.getAssets().list(parent);
            if (names == null) {
                return false;
            }
            for (String value : names) {
                if (name.equals(value)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Makes two passes: the first reads only the dimensions, and the second decodes pixels at the
     * chosen sample size.
     */
    private static Bitmap decodeSampledBitmap(File file, int maxEdgePx) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        // If the bounds pass fails, both sizes are -1, the sample stays 1, and the full decode
        // then returns null, which detectSync reports as a decode failure.
        int sample = computeInSampleSize(bounds.outWidth, bounds.outHeight, maxEdgePx);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = Math.max(1, sample);
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /**
     * Doubles the power-of-two divisor until the longest edge fits; e.g. 4000x3000 with a 1280 cap
     * gives 4000 > 1280, then 2000 > 1280, then 1000 ≤ 1280, so the result is 4.
     */
    private static int computeInSampleSize(int width, int height, int maxEdgePx) {
        int sample = 1;
        int maxDim = Math.max(width, height);
        while ((maxDim / sample) > maxEdgePx) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }

    /**
     * Joins at most the first four entries as "label 0.00"; e.g. [person 0.873, dog 0.41] gives
     * "person 0.87, dog 0.41".
     */
    private static String summary(List<VisionDetection> detections) {
        if (detections == null || detections.isEmpty()) {
            return "none";
        }
        StringBuilder out = new StringBuilder();
        int limit = Math.min(4, detections.size());
        for (int i = 0; i < limit; i++) {
            VisionDetection item = detections.get(i);
            if (item == null) {
                continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(item.label())
                .append(" ")
                .append(String.format(Locale.US, "%.2f", item.confidence()));
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    /**
     * Matches any listed ABI containing "x86", so x86_64 and devices that list x86 among several
     * ABIs are all excluded.
     */
    private static boolean isUnsupportedAbi() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null) {
            return false;
        }
        for (String abi : abis) {
            if (abi == null) {
                continue;
            }
            String lower = abi.toLowerCase(Locale.US);
            if (lower.contains("x86")) {
                return true;
            }
        }
        return false;
    }

    private record DetectionOutcome(List<VisionDetection> detections, String summary) { }
}
