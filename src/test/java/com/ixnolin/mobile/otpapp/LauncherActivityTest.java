/*
 * Checks where the launcher sends the user. With nothing stored it opens the code screen, showing
 * all three activation buttons and no active channel layouts. With a card channel stored it opens
 * the lock screen. In both cases the launcher must finish itself.
 */
package com.ixnolin.mobile.otpapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private Intent launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        // Returns the intent the launcher started, so each test can check where it leads.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void nothingStoredOpensCodeScreenWithActivationButtons() {
        TestSupport.freshPreferences();
        Intent next = launch();
        assertEquals(OtpGeneratorActivity.class.getName(), next.getComponent().getClassName());
        Activity codes = Robolectric.buildActivity(OtpGeneratorActivity.class, next).setup().get();
        for (int id : new int[]{R.id.ib_activation_button, R.id.card_activation_button, R.id.card_second_activation_button}) {
            // isShown requires the view and all its parents to be visible, not just the button
            // itself.
            assertTrue(codes.findViewById(id).isShown());
        }
        for (int id : new int[]{R.id.ib_active_layout, R.id.card_active_layout, R.id.card_second_active_layout}) {
            // GONE rather than INVISIBLE, so inactive layouts take no space.
            assertEquals(View.GONE, codes.findViewById(id).getVisibility());
        }
    }

    @Test
    public void activeChannelOpensLockScreen() {
        OtpSharedPref pref = TestSupport.freshPreferences();
        // Storing the card key and a second-card length is enough for the launcher to choose the
        // lock screen.
        pref.setCardOtpSecretKey("key");
        pref.setCardSecondOtpLength(6);
        assertEquals(LockScreen.class.getName(), launch().getComponent().getClassName());
    }
}
