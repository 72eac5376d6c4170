/*
 * Covers the lock screen when it opens straight after a QR scan. For each channel, typing a
 * 4-digit PIN must do three things: override a stored PIN length of 6, store the scanned key, code
 * length, period and PIN length for that channel only, and open the code screen with the typed
 * PIN. It also checks that only a cancelled result for the SMS reader request sends the user back
 * to scanning.
 */
package com.ixnolin.mobile.otpapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenQrTest {
    /**
     * Indexed by channel ordinal, one code view per channel.
     */
    private static final int[] CODE_VIEWS = {R.id.ib_generated_code, R.id.card_generated_code, R.id.card_second_generated_code};
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private OtpSharedPref prefs;

    @Before
    public void setUp() {
        prefs = TestSupport.freshPreferences();
    }

    @Test
    public void qrPinActivatesTheChannelAndShowsItsCode() {
        for (ChannelNameInAAServer channel : ChannelNameInAAServer.values()) {
            // Clears preferences between channels, so each round starts with no channel active.
            prefs.removeAllPrefs();
            // The stored length of 6 must give way to the QR's 4, which the four hollow marks
            // below confirm.
            prefs.setOtpPinLength(6);
            LockScreen lock = start(channel);
            View one = lock.findViewById(R.id.firstButton);
            assertEquals("\u25CB\u25CB\u25CB\u25CB", ((TextView) lock.findViewById(R.id.lockScreenPasscode)).getText().toString());
            // Three taps leave the PIN incomplete, so nothing may start yet; the fourth tap
            // completes 1111.
            for (int i = 0; i < 3; i++) {
                AppStart.tap(one);
            }
            assertNull(app.getNextStartedActivity());
            AppStart.tap(one);

            // Both card channels store into the card key, so CARD_SECOND writes it too; only the
            // length entries tell the two apart.
            assertEquals(channel == MODERN ? "k3y" : null, prefs.getModernOtpSecretkey());
            assertEquals(channel == MODERN ? null : "k3y", prefs.getCardOtpSecretkey());
            // Lengths that were never set read back as -1.
            assertEquals(channel == MODERN ? 7 : -1, (int) prefs.getModernOtpLength());
            assertEquals(channel == CARD ? 7 : -1, (int) prefs.getCardOtpLength());
            assertEquals(channel == CARD_SECOND ? 7 : -1, (int) prefs.getCardSecondOtpLength());
            assertEquals(60000, (int) prefs.getRefreshPeriod());
            assertEquals(4, prefs.getOtpPinLength());

            Intent started = app.getNextStartedActivity();
            assertEquals(OtpGeneratorActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("1111", started.getStringExtra(LockScreen.PINCODE));
            assertTrue(lock.isFinishing());
            Activity codes = Robolectric.buildActivity(OtpGeneratorActivity.class, started).setup().get();
            String code = ((TextView) codes.findViewById(CODE_VIEWS[channel.ordinal()])).getText().toString();
            // The new channel's code must have 7 digits, the length carried in the QR.
            assertTrue(code, code.matches("\\d{7}"));
        }
    }

    @Test
    public void cancelledSmsReaderGoesBackToScanning() {
        LockScreen lock = start(CARD);
        // Neither a non-cancel result for the SMS request nor a cancel for another request code
        // may do anything.
        lock.onActivityResult(LockScreen.SMS_READER_REQUEST_CODE, Activity.RESULT_OK, null);
        lock.onActivityResult(LockScreen.SMS_READER_REQUEST_CODE + 1, Activity.RESULT_CANCELED, null);
        assertNull(app.getNextStartedActivity());
        assertFalse(lock.isFinishing());

        // A cancel for the SMS request starts scanning again for the same channel and closes the
        // lock screen.
        lock.onActivityResult(LockScreen.SMS_READER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        Intent started = app.getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CARD, started.getSerializableExtra("CHANNEL_NAME"));
        assertTrue(lock.isFinishing());
    }

    private static LockScreen start(ChannelNameInAAServer channel) {
        Intent intent = new Intent().putExtra("CHANNEL_NAME", channel)
                .putExtra(ScanQRActivity.QR_SCAN_RESULT, new QrDto("k3y", 7, 60000, 4));
        return Robolectric.buildActivity(LockScreen.class, intent).setup().get();
    }
}
