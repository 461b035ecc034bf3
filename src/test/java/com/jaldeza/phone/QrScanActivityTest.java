/*
 * Tests QrScanActivity's static decoder on a synthetic frame, and checks that the activity opens
 * when the camera permission is granted and cancels when it is denied.
 */
package com.jaldeza.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    @Test
    public void decodesAQrCodeFromALuminanceFrame() throws Exception {
        String text = "phonto-pair://pair?base=http://127.0.0.1:8080&code=AB12CD";
        // Renders the text as a 320x240 code, then writes one luminance byte per pixel in
        // row-major order, with dark modules as 0 and light ones as 255, the frame layout decodeQr
        // takes.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 240);
        byte[] luminance = new byte[320 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                luminance[y * 320 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        assertEquals(text, QrScanActivity.decodeQr(luminance, 320, 240));
        // An all-dark frame holds no code, and decoding it returns null rather than throwing.
        assertNull(QrScanActivity.decodeQr(new byte[320 * 240], 320, 240));
    }

    @Test
    public void opensWithTheCameraPermissionAndCancelsWhenItIsDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity granted = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        assertFalse(granted.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        QrScanActivity denied = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // The host does not answer the permission request, so the denial is delivered by calling
        // the callback directly; the activity must then finish with RESULT_CANCELED.
        denied.onRequestPermissionsResult(2031, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
    }
}
