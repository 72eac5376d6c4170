package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer.CARD_SECOND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanQRActivityTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final ActivityController<ScanQRActivity> controller = Robolectric.buildActivity(ScanQRActivity.class,
            new Intent().putExtra("CHANNEL_NAME", CARD_SECOND)).setup();
    private final ScanQRActivity scanner = controller.get();
    private final Camera camera = ReflectionHelpers.getField(scanner, "camera");

    @Test
    public void scansUntilAnActivationCodeThenOpensTheLockScreen() throws Exception {
        scan(null);
        scan("otp://not-json");
        scan("{\"secretKey\":\"k\",\"otpLength\":6,\"refreshPeriod\":30000}");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(scanner.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
        assertFalse(scanner.isFinishing());

        scan("{\"secretKey\":\"k3y\",\"otpLength\":6,\"refreshPeriod\":30000,\"pinLength\":4}");
        Intent started = app.getNextStartedActivity();
        assertEquals(LockScreen.class.getName(), started.getComponent().getClassName());
        assertEquals(CARD_SECOND, started.getSerializableExtra("CHANNEL_NAME"));
        QrDto qr = (QrDto) started.getSerializableExtra(ScanQRActivity.QR_SCAN_RESULT);
        assertEquals(Arrays.asList("k3y", 6, 30000, 4),
                Arrays.asList(qr.getSecretKey(), qr.getOtpLength(), qr.getRefreshPeriod(), qr.getPinLength()));
        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void releasesTheCameraOnPause() {
        assertFalse(shadowOf(camera).isReleased());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    /** Feeds the scanner a camera frame holding a QR code of the text (none for null). */
    private void scan(String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height, side = Math.min(width, height) * 3 / 4;
        BitMatrix matrix = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int qx = x - (width - side) / 2, qy = y - (height - side) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && matrix.get(qx, qy);
                frame[y * width + x] = (byte) (dark ? 0x10 : 0xEB);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
