/*
 * Reads, shrinks, re-encodes and straightens JPEG files on the device with the platform bitmap and
 * EXIF APIs. decodePreviewBitmap reads the file at a coarse power-of-two sample, then scales it
 * exactly with scaleToMaxEdge. compressForUpload takes that bitmap and encodes it through jpeg at
 * falling quality until it fits a byte budget. normalizeUprightJpegInPlace works on its own: it
 * bakes the EXIF orientation into the pixels, overwrites the file and resets the tag. Every public
 * method returns null, an empty array or false instead of throwing.
 */
package com.jaldeza.phone.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * JPEG helpers for the preview, the upload and the camera's own files.
 */
public final class ImageProcessingUtil {
    private static final String TAG = "ImageProcessingUtil";
    /**
     * Upload encoding starts at 90 and drops by 6 per try, with each step clamped to the floor:
     * with minQuality 60 the tries are 90, 84, 78, 72, 66, 60, and with 70 they are 90, 84, 78,
     * 72, 70.
     */
    private static final int UPLOAD_START_QUALITY = 90;
    private static final int UPLOAD_QUALITY_STEP = 6;
    private static final int UPRIGHT_QUALITY = 92;

    private ImageProcessingUtil() {
    }

    /**
     * Decodes at the largest power-of-two sample that keeps the longer edge at or above maxEdgePx,
     * then scales down to maxEdgePx. Returns null when the file does not decode.
     */
    public static Bitmap decodePreviewBitmap(File file, int maxEdgePx) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This pass reads only the bounds, filling outWidth and outHeight without allocating
            // pixels; a file that is not an image leaves them at or below zero and stops here.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            // Doubles the sample while halving again would still leave the longer edge at least
            // maxEdgePx, so the decoded bitmap is never smaller than the target. For 4000x3000 at
            // 1000: 4000/2 and 4000/4 pass and 4000/8 = 500 fails, so sample is 4 and the decode
            // is about 1000x750. For 3000x2000 it stops at 2, decoding 1500x1000, which
            // scaleToMaxEdge then brings to 1000x667.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdgePx) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            return decoded == null ? null : scaleToMaxEdge(decoded, maxEdgePx);
        } catch (Throwable t) {
            Log.w(TAG, "decodePreviewBitmap failed", t);
            return null;
        }
    }

    /**
     * Scales the photo so its longer edge is at most maxEdgePx and compresses it, lowering the
     * quality step by step until it fits targetBytes or reaches minQuality. Returns an empty array
     * when the file does not decode.
     */
    public static byte[] compressForUpload(File file, int maxEdgePx, int targetBytes, int minQuality) {
        Bitmap bitmap = decodePreviewBitmap(file, maxEdgePx);
        if (bitmap == null) {
            // A missing or undecodable file gives a zero-length array rather than null.
            return new byte[0];
        }
        try {
            // If the floor is above 90, the first try already uses the floor and the loop never
            // runs.
            int quality = Math.max(minQuality, UPLOAD_START_QUALITY);
            byte[] out = jpeg(bitmap, quality);
            // The loop stops at the first size within targetBytes or once the floor is reached, so
            // at minQuality the result can still exceed targetBytes.
            while (out.length > targetBytes && quality > minQuality) {
                quality = Math.max(minQuality, quality - UPLOAD_QUALITY_STEP);
                out = jpeg(bitmap, quality);
            }
            return out;
        } finally {
            // The bitmap came fresh from decodePreviewBitmap and belongs to this method, so it is
            // recycled even when encoding throws.
            bitmap.recycle();
        }
    }

    /**
     * Turns the pixels as the EXIF orientation says, rewrites the file and marks it upright.
     * Returns true when the file was rewritten.
     */
    public static boolean normalizeUprightJpegInPlace(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();
            // Plain rotations use postRotate. The two mirror-plus-rotate cases mirror first with
            // preScale and then rotate: TRANSPOSE mirrors horizontally and turns 270 degrees.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.preScale(-1f, 1f); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.preScale(1f, -1f); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: m.preScale(-1f, 1f); m.postRotate(270); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: m.preScale(-1f, 1f); m.postRotate(90); break;
                // Normal, undefined and unknown values leave the file untouched and report false.
                default:
                    return false;
            }
            Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (src == null) {
                return false;
            }
            // For the 90 and 270 degree cases the matrix swaps width and height; filtering smooths
            // the resampled pixels.
            Bitmap upright = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            byte[] bytes = jpeg(upright, UPRIGHT_QUALITY);
            // false truncates the file, so the new JPEG fully replaces the old one.
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(bytes);
            }
            // createBitmap may hand back the source itself, so the same object is not recycled
            // twice.
            if (upright != src) {
                upright.recycle();
            }
            src.recycle();
            // The new bytes are already upright, so the orientation tag is set to normal on the
            // file just written; opening it must come after the write because it reads the file
            // from disk.
            ExifInterface rewritten = new ExifInterface(file.getAbsolutePath());
            rewritten.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            rewritten.saveAttributes();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "normalizeUprightJpegInPlace failed", t);
            return false;
        }
    }

    private static Bitmap scaleToMaxEdge(Bitmap bitmap, int maxEdgePx) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A non-positive limit disables scaling, and so does an image already within the limit.
        if (maxEdgePx <= 0 || longer <= maxEdgePx) {
            return bitmap;
        }
        float scale = maxEdgePx / (float) longer;
        // Both sides use the same factor to keep the aspect ratio, and each side is at least 1
        // pixel: 4000x1 at 1000 gives a height of 0.25, which rounds to 0 and is clamped to 1.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)),
                true);
        // The input is recycled only when a distinct bitmap came back, because createScaledBitmap
        // can return the same instance.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality runs from 0 to 100; the stream lives in memory, so it needs no close.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
