/*
 * Checks the code screen with stored channels. Each channel must show the code computed by
 * OtpGeneratorFactory from its secret, length and period and the PIN passed in the intent. The
 * screen must also lay out right-to-left, show an error text when there is no PIN, advance its
 * bars and codes with the period, and stop its countdown when destroyed. Tapping a code must copy
 * it, and the deactivation dialogs must clear channels. Every test starts from a setup with all
 * three channels active, a one-hour period and PIN length 4; expected codes are recomputed through
 * the same factory rather than written in.
 */
package com.ixnolin.mobile.otpapp;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;
import com.kishware.ebank.aaserver.GenerateOtpDto;
import com.kishware.ebank.aaserver.OtpGeneratorFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtpGeneratorActivityTest {
    private OtpSharedPref pref;

    @Before
    public void store() {
        pref = TestSupport.freshPreferences();
        pref.setModernOtpSecretKey("modern-secret");
        pref.setModernOtpLength(6);
        pref.setCardOtpSecretKey("card-secret");
        pref.setCardOtpLength(8);
        // The second card channel stores only a length, and the expected codes show it reuses the
        // card secret.
        pref.setCardSecondOtpLength(4);
        // One hour, long enough that a code rarely turns while a test runs.
        pref.setRefreshPeriod(3600000);
        pref.setOtpPinLength(4);
    }

    private static Activity start(String pin) {
        return Robolectric.buildActivity(OtpGeneratorActivity.class,
                new Intent().putExtra(LockScreen.PINCODE, pin)).setup().get();
    }

    /**
     * Recomputes the expected code for a given time with PIN 1234, the PIN the tests pass in.
     */
    private static String code(String secret, int length, int period, long time) throws Exception {
        GenerateOtpDto dto = new GenerateOtpDto();
        dto.setSecretKey(secret);
        dto.setPin("1234");
        dto.setOtpLength(length);
        dto.setTimePeriod(period);
        dto.setCurrentTime(time);
        return OtpGeneratorFactory.getInstance().generateOtp(dto);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void answer(Activity activity, int row, DialogAction action) {
        // Clicks the channel's row, then the chosen button of the dialog that row opened.
        activity.findViewById(row).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
    }

    /** Starts the screen with PIN 1234 and checks each {text id, secret, length} shows its code. */
    private static Activity startShowing(Object[]... channels) throws Exception {
        // Expected codes are computed at times just before and just after start, so a period that
        // turns during start still matches one of them.
        long before = System.currentTimeMillis();
        Activity activity = start("1234");
        long after = System.currentTimeMillis();
        for (Object[] c : channels) {
            String shown = text(activity, (Integer) c[0]);
            assertTrue(shown, Arrays.asList(code((String) c[1], (Integer) c[2], 3600000, before),
                    code((String) c[1], (Integer) c[2], 3600000, after)).contains(shown));
        }
        return activity;
    }

    @Test
    public void eachChannelShowsCodeFromItsSecretLengthPeriodAndPin() throws Exception {
        // Both card channels use card-secret and differ only in length, 8 against 4.
        startShowing(new Object[]{R.id.ib_generated_code, "modern-secret", 6},
                new Object[]{R.id.card_generated_code, "card-secret", 8},
                new Object[]{R.id.card_second_generated_code, "card-secret", 4});
    }

    @Test
    public void codeScreenIsForcedRightToLeft() {
        assertEquals(View.LAYOUT_DIRECTION_RTL, start("1234").getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void noPinShowsGenerationError() {
        Activity activity = start(null);
        // Without a PIN, the card code view shows the generation error text instead of a code.
        assertEquals(activity.getString(R.string.otp_generation_exception), text(activity, R.id.card_generated_code));
    }

    @Test
    public void barsCountDownAndCodesChangeWhenPeriodTurns() throws Exception {
        // A one-second period, so the code turns within the test.
        pref.setRefreshPeriod(1000);
        Activity activity = start("1234");
        ProgressBar bar = activity.findViewById(R.id.ib_progressbar);
        // Sleeps to 100 ms past the next whole second (at 400 ms into a second it sleeps 700 ms),
        // then runs 20 ms of scheduled main looper work so the screen catches up.
        Thread.sleep(1100 - System.currentTimeMillis() % 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        String first = text(activity, R.id.ib_generated_code);
        assertEquals(code("modern-secret", 6, 1000, System.currentTimeMillis()), first);
        // This reading is taken early in the period, so the one after the 300 ms sleep must be
        // clearly larger.
        int progress = bar.getProgress();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(bar.getProgress() + " after " + progress, bar.getProgress() > progress + 2000);
        // The second wait crosses another second boundary, so the shown code must belong to the
        // new period and differ from the first.
        Thread.sleep(1100 - System.currentTimeMillis() % 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(code("modern-secret", 6, 1000, System.currentTimeMillis()), text(activity, R.id.ib_generated_code));
        assertNotEquals(first, text(activity, R.id.ib_generated_code));
    }

    @Test
    public void countdownStopsWithTheScreen() {
        Robolectric.buildActivity(OtpGeneratorActivity.class,
                new Intent().putExtra(LockScreen.PINCODE, "1234")).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy and idling, no task may be left on the main looper; ZERO means nothing is
        // scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void tappingCodeCopiesItAndShowsToast() {
        Activity activity = start("1234");
        activity.findViewById(R.id.card_generated_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item must hold exactly the code shown.
        assertEquals(text(activity, R.id.card_generated_code), clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(activity.getString(R.string.pass_copy_clip_board), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deactivateDialogNoKeepsChannelYesClearsIt() {
        Activity activity = start("1234");
        // NEGATIVE keeps the modern channel active with its layout visible. POSITIVE clears its
        // key and swaps the layout for the activation button.
        answer(activity, R.id.ib_reactive, DialogAction.NEGATIVE);
        assertTrue(pref.isModernOtpActivated());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_active_layout).getVisibility());
        answer(activity, R.id.ib_reactive, DialogAction.POSITIVE);
        assertNull(pref.getModernOtpSecretkey());
        assertEquals(View.GONE, activity.findViewById(R.id.ib_active_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.ib_activation_button).isShown());
    }

    @Test
    public void sharedCardKeyIsClearedOnlyWhenBothCardChannelsAreDeactivated() throws Exception {
        Activity activity = start("1234");
        // Deactivating CARD alone must keep the card key, because the second card channel still
        // uses it.
        answer(activity, R.id.card_reactive, DialogAction.POSITIVE);
        assertTrue(activity.findViewById(R.id.card_activation_button).isShown());
        // A new screen is opened to confirm the second card code still comes from card-secret.
        startShowing(new Object[]{R.id.card_second_generated_code, "card-secret", 4});
        answer(activity, R.id.card_second_reactive, DialogAction.POSITIVE);
        // Once both card channels are off, the card key is removed.
        assertNull(pref.getCardOtpSecretkey());
        assertTrue(activity.findViewById(R.id.card_second_activation_button).isShown());
    }
}
