package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.hardware.Camera;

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
        shadowOf(camera).invokePreviewCallback(text == null ? new byte[size.width * size.height * 3 / 2]
                : AppStart.qrFrame(text, size.width, size.height));
    }
}
