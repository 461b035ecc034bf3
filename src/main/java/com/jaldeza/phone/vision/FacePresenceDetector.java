/*
 * Decodes an image file at reduced size, turns it upright from its EXIF orientation, and counts
 * faces with Android's built-in android.media.FaceDetector over four quarter-turn rotations,
 * keeping the best result. Only when that pass fails hasHumanFace does it repeat the four
 * rotations with an ML Kit detector, if one was created, and adopt that result when it has more
 * faces, or equal faces with higher confidence. All work runs on one background thread, so
 * requests finish one at a time in submission order. Failure paths return zero faces and zero
 * confidence instead of throwing.
 */
package com.jaldeza.phone.vision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.jaldeza.phone.model.FaceDetectionResult;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class FacePresenceDetector {

    /**
     * Invoked on the worker thread, not the caller's thread, once per completed detect request.
     */
    public interface Callback {
        void onResult(FaceDetectionResult result);
    }

    private static final String TAG = "FacePresenceDetector";
    /**
     * Decoding halves resolution until the longest edge fits this bound; a 4000 px edge gives
     * sample 4 and about 1000 px.
     */
    private static final int MAX_ANALYSIS_EDGE_PX = 1400;

    /**
     * A single thread serializes requests; detectSingleMlKit blocks this thread on a latch, which
     * works because ML Kit listeners registered without an executor run on the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final FaceDetector mlKitFaceDetector;

    /**
     * If ML Kit setup throws, the field stays null and every ML Kit pass returns zero, leaving
     * only the legacy detector.
     */
    public FacePresenceDetector() {
        FaceDetector detector = null;
        try {
            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .setMinFaceSize(0.08f)
                .build();
            detector = FaceDetection.getClient(options);
        } catch (Throwable t) {
            Log.w(TAG, "ML Kit face detector init failed; using legacy detector only", t);
        }
        mlKitFaceDetector = detector;
    }

    /**
     * Asynchronous: the result goes to the callback; a null callback discards it.
     */
    public void detect(File imageFile, Callback callback) {
        io.execute(() -> {
            FaceDetectionResult result = detectSync(imageFile);
            if (callback != null) callback.onResult(result);
        });
    }

    /**
     * shutdownNow drops queued requests, so their callbacks never fire, and interrupts a running
     * one, whose latch wait then throws and yields a zero result; later detect calls are rejected
     * by the executor.
     */
    public void shutdown() {
        io.shutdownNow();
        if (mlKitFaceDetector != null) {
            try { mlKitFaceDetector.close(); } catch (Throwable ignored) { }
        }
    }

    private FaceDetectionResult detectSync(File imageFile) {
        if (imageFile == null || !imageFile.exists()) {
            return new FaceDetectionResult(0, 0f);
        }

        try {
            Bitmap src = decodeSampledBitmap(imageFile, MAX_ANALYSIS_EDGE_PX);
            if (src == null) return new FaceDetectionResult(0, 0f);

            // applyExifTransform returns either src itself or a new bitmap, so src is recycled
            // only when a distinct bitmap replaced it.
            Bitmap oriented = applyExifTransform(src, imageFile);
            if (oriented == null) {
                if (!src.isRecycled()) src.recycle();
                return new FaceDetectionResult(0, 0f);
            }
            if (oriented != src && !src.isRecycled()) {
                src.recycle();
            }

            // Fall back to ML Kit only when the legacy detector finds no human face
            FaceDetectionResult best = detectAcrossRotations(oriented);
            // The same oriented bitmap feeds both passes, so it is recycled only after both have
            // finished.
            if (!best.hasHumanFace()) {
                FaceDetectionResult mlkit = detectAcrossRotationsMlKit(oriented);
                // ML Kit confidence is 1 whenever it finds faces, so at equal nonzero counts it
                // beats any legacy confidence below 1.
                if (mlkit.faceCount() > best.faceCount() ||
                    (mlkit.faceCount() == best.faceCount() && mlkit.maxConfidence() > best.maxConfidence())) {
                    best = mlkit;
                }
            }

            if (!oriented.isRecycled()) {
                oriented.recycle();
            }

            Log.i(TAG, "[TRACE] face_detect count=" + best.faceCount() + " maxConfidence=" + best.maxConfidence());
            return best;
        } catch (Throwable t) {
            Log.w(TAG, "Face detection failed", t);
            return new FaceDetectionResult(0, 0f);
        }
    }

    /**
     * The first decode reads only dimensions without allocating pixels; the second decodes at the
     * computed power-of-two sample size.
     */
    private static Bitmap decodeSampledBitmap(File imageFile, int maxEdgePx) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);

            // For an unreadable file the bounds are not positive, maxDim clamps to 1 and sample
            // stays 1; the second decode then returns null and the caller reports zero faces.
            int sample = computeInSampleSize(bounds.outWidth, bounds.outHeight, maxEdgePx);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.max(1, sample);
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);
        } catch (Throwable t) {
            Log.w(TAG, "decodeSampledBitmap failed", t);
            return null;
        }
    }

    private static int computeInSampleSize(int width, int height, int maxEdgePx) {
        // The bound never drops below 320, so a smaller argument still samples against 320.
        int safeMaxEdge = Math.max(320, maxEdgePx);
        int sample = 1;
        int maxDim = Math.max(1, Math.max(width, height));
        while ((maxDim / sample) > safeMaxEdge) sample *= 2;
        return Math.max(1, sample);
    }

    /**
     * On ties the earlier angle wins because only a strictly higher count or confidence replaces
     * best; a failing angle is logged and skipped.
     */
    private static FaceDetectionResult detectAcrossRotations(Bitmap src) {
        int[] rotations = {0, 90, 180, 270};
        FaceDetectionResult best = new FaceDetectionResult(0, 0f);

        for (int angle : rotations) {
            Bitmap rotated = null;
            try {
                rotated = angle == 0 ? src : rotateBitmap(src, angle);
                FaceDetectionResult current = detectSingle(rotated);
                if (current.faceCount() > best.faceCount()) {
                    best = current;
                } else if (current.faceCount() == best.faceCount() && current.maxConfidence() > best.maxConfidence()) {
                    best = current;
                }
            } catch (Throwable t) {
                Log.w(TAG, "Rotation face pass failed angle=" + angle, t);
            } finally {
                // At angle 0 rotated is src, which belongs to the caller and must not be recycled
                // here.
                if (rotated != null && rotated != src && !rotated.isRecycled()) {
                    rotated.recycle();
                }
            }
        }
        return best;
    }

    /**
     * Width is trimmed by one column when odd, then copied to a mutable RGB_565 bitmap, which is
     * always recycled in finally.
     */
    private static FaceDetectionResult detectSingle(Bitmap bitmap) {
        if (bitmap == null) return new FaceDetectionResult(0, 0f);
        Bitmap work = null;
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w < 2 || h < 2) return new FaceDetectionResult(0, 0f);

            // android.media.FaceDetector needs an even width and an RGB_565 bitmap
            int targetW = (w % 2 == 0) ? w : (w - 1);
            if (targetW < 2) targetW = 2;
            Bitmap base = bitmap;
            if (targetW != w) {
                base = Bitmap.createBitmap(bitmap, 0, 0, targetW, h);
            }

            work = base.copy(Bitmap.Config.RGB_565, true);
            // The trimmed intermediate is freed right after copying, while the caller's bitmap is
            // left alone.
            if (base != bitmap && !base.isRecycled()) {
                base.recycle();
            }
            if (work == null) return new FaceDetectionResult(0, 0f);

            // The reported count cannot exceed this cap of 10 faces.
            int maxFaces = 10;
            android.media.FaceDetector detector = new android.media.FaceDetector(work.getWidth(), work.getHeight(), maxFaces);
            android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[maxFaces];
            int count = detector.findFaces(work, faces);

            float maxConf = 0f;
            // Unfilled slots stay null, so confidence is the maximum over detected faces only, or
            // 0 with none.
            for (android.media.FaceDetector.Face f : faces) {
                if (f != null) maxConf = Math.max(maxConf, f.confidence());
            }

            return new FaceDetectionResult(count, maxConf);
        } catch (Throwable t) {
            Log.w(TAG, "Single pass face detection failed", t);
            return new FaceDetectionResult(0, 0f);
        } finally {
            if (work != null && !work.isRecycled()) {
                work.recycle();
            }
        }
    }

    /**
     * Unlike the legacy scan, this stops at the first rotation where the best count reaches two,
     * skipping the remaining angles.
     */
    private FaceDetectionResult detectAcrossRotationsMlKit(Bitmap src) {
        if (mlKitFaceDetector == null || src == null) return new FaceDetectionResult(0, 0f);

        int[] rotations = {0, 90, 180, 270};
        FaceDetectionResult best = new FaceDetectionResult(0, 0f);

        for (int angle : rotations) {
            Bitmap rotated = null;
            try {
                rotated = angle == 0 ? src : rotateBitmap(src, angle);
                FaceDetectionResult current = detectSingleMlKit(rotated);
                if (current.faceCount() > best.faceCount()) {
                    best = current;
                } else if (current.faceCount() == best.faceCount() && current.maxConfidence() > best.maxConfidence()) {
                    best = current;
                }
                if (best.faceCount() >= 2) break;
            } catch (Throwable t) {
                Log.w(TAG, "ML Kit rotation face pass failed angle=" + angle, t);
            } finally {
                if (rotated != null && rotated != src && !rotated.isRecycled()) {
                    rotated.recycle();
                }
            }
        }
        return best;
    }

    /**
     * Only the face count is read from ML Kit, so confidence is set to 1 when faces exist and 0
     * otherwise.
     */
    private FaceDetectionResult detectSingleMlKit(Bitmap bitmap) {
        if (mlKitFaceDetector == null || bitmap == null) return new FaceDetectionResult(0, 0f);

        try {
            // Block the worker thread until ML Kit reports back or the timeout expires
            CountDownLatch latch = new CountDownLatch(1);
            // A one-element array lets the listener lambda write the count it receives.
            final int[] facesFound = {0};
            // Rotation metadata is 0 because the bitmap itself has already been rotated.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            mlKitFaceDetector.process(image)
                .addOnSuccessListener(faces -> {
                    facesFound[0] = faces == null ? 0 : faces.size();
                    latch.countDown();
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "ML Kit face pass failed", e);
                    latch.countDown();
                });

            // Each pass waits at most 1.5 s, so a full four-angle scan can block for about 6 s; a
            // late success after timeout is ignored.
            boolean completed = latch.await(1500, TimeUnit.MILLISECONDS);
            if (!completed) {
                Log.w(TAG, "ML Kit face pass timeout");
                return new FaceDetectionResult(0, 0f);
            }

            int count = Math.max(0, facesFound[0]);
            return new FaceDetectionResult(count, count > 0 ? 1f : 0f);
        } catch (Throwable t) {
            Log.w(TAG, "ML Kit face detect failed", t);
            return new FaceDetectionResult(0, 0f);
        }
    }

    /**
     * Returns src unchanged for normal or unknown orientation and on any error, so callers detect
     * a new bitmap by identity comparison.
     */
    private static Bitmap applyExifTransform(Bitmap src, File imageFile) {
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix m = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.preScale(-1f, 1f); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.preScale(1f, -1f); break;
                // Transpose mirrors horizontally, then rotates 270 degrees; transverse mirrors,
                // then rotates 90.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    m.preScale(-1f, 1f);
                    m.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    m.preScale(-1f, 1f);
                    m.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return src;
            }

            Bitmap transformed = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            return transformed != null ? transformed : src;
        } catch (Throwable t) {
            Log.w(TAG, "EXIF orientation read/transform failed", t);
            return src;
        }
    }

    /**
     * For 90 and 270 degrees the output swaps width and height; if createBitmap returns null the
     * source is returned, which callers treat as not needing recycling.
     */
    private static Bitmap rotateBitmap(Bitmap src, int angle) {
        Matrix m = new Matrix();
        m.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        return rotated != null ? rotated : src;
    }
}
