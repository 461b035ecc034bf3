package com.jaldeza.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessingUtilTest {
    @Test
    public void turnsASidewaysCameraJpegUpright() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sideways.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        assertTrue(ImageProcessingUtil.normalizeUprightJpegInPlace(photo));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(200, bounds.outHeight);
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(photo.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1));
        assertFalse(ImageProcessingUtil.normalizeUprightJpegInPlace(photo));
    }
}
