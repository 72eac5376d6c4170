/*
 * Checks the activation flow under Robolectric. Each activation button on the code screen must
 * start the right help page with its channel attached. Each help page must show, for each channel,
 * its title, picture and text, and lead on to the next page. The last page may start scanning only
 * once camera permission is granted. Started intents are read back from the shadow application's
 * queue in order, so each assertion uses up the next one.
 */
package com.ixnolin.mobile.otpapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Title ids are looked up by ChannelNameInAAServer ordinal, so their order must follow the
     * order of the enum's constants.
     */
    private static final int[] TITLES = {R.string.modern_activation_title, R.string.card_activation_title,
            R.string.card_second_activation_title};
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // Every test starts from fresh preferences, so no stored channel or setting carries over
        // from another test.
        TestSupport.freshPreferences();
    }

    @Test
    public void activationButtonsOpenTheChannelsFirstHelpPage() {
        Activity main = Robolectric.buildActivity(OtpGeneratorActivity.class).setup().get();
        main.findViewById(R.id.ib_activation_button).performClick();
        // The MODERN button starts on the first help page, while both card buttons go straight to
        // the second.
        assertStarted(FirstHelpActivity.class, MODERN);
        main.findViewById(R.id.card_activation_button).performClick();
        assertStarted(SecondHelpActivity.class, CARD);
        main.findViewById(R.id.card_second_activation_button).performClick();
        assertStarted(SecondHelpActivity.class, CARD_SECOND);
    }

    @Test
    public void helpPagesShowTheChannelAndLeadToTheNextPage() {
        // MODERN and CARD each pass through three pages. CARD_SECOND starts on the second page,
        // with its own first picture, and ends on the third.
        page(FirstHelpActivity.class, MODERN, R.drawable.help_modern_1, R.string.please_active_from_ib, SecondHelpActivity.class);
        page(FirstHelpActivity.class, CARD, R.drawable.help_card_1, R.string.please_active_from_atm, SecondHelpActivity.class);
        page(SecondHelpActivity.class, MODERN, R.drawable.help_modern_2, R.string.please_open_qr_from_ib, ThirdHelpActivity.class);
        page(SecondHelpActivity.class, CARD, R.drawable.help_card_2, R.string.please_open_qr_from_atm, ThirdHelpActivity.class);
        page(SecondHelpActivity.class, CARD_SECOND, R.drawable.help_card_second_1, R.string.please_active_from_bank, ThirdHelpActivity.class);
        // A null next skips the click, because continuing from the third page asks for camera
        // permission instead of starting an activity; the next test covers that path.
        page(ThirdHelpActivity.class, MODERN, R.drawable.help_modern_3, R.string.please_scan_qr_from_ib, null);
        page(ThirdHelpActivity.class, CARD, R.drawable.help_card_3, R.string.please_scan_qr_from_atm, null);
        page(ThirdHelpActivity.class, CARD_SECOND, R.drawable.help_card_second_2, R.string.please_scan_qr_from_bank, null);
    }

    @Test
    public void thirdPageScansOnlyWithCameraPermission() {
        Activity third = start(ThirdHelpActivity.class, CARD);
        third.findViewById(R.id.help_page_continue_button).performClick();
        PermissionsRequest request = shadowOf(third).getLastRequestedPermission();
        // The click must ask for exactly one permission, the camera.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        app.clearNextStartedActivities(); // the system's permission dialog
        // Neither a denial nor an empty result array, as delivered when a request is cancelled,
        // may start anything or close the page.
        third.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        third.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertNull(app.getNextStartedActivity());
        assertFalse(third.isFinishing());

        // The permission is granted in the shadow first, so the later click finds it held and goes
        // straight to scanning.
        app.grantPermissions(Manifest.permission.CAMERA);
        third.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertStarted(ScanQRActivity.class, CARD);
        // Once granted, continue scans without asking again.
        third.findViewById(R.id.help_page_continue_button).performClick();
        assertStarted(ScanQRActivity.class, CARD);
        // The last request is still the same object, which shows the second click asked for
        // nothing new.
        assertSame(request, shadowOf(third).getLastRequestedPermission());
    }

    /**
     * Starts one help page for a channel and checks its title, picture and text. When next is
     * given, it also checks that the continue button starts that page with the same channel.
     */
    private void page(Class<? extends Activity> page, ChannelNameInAAServer channel, int image, int text, Class<?> next) {
        Activity activity = start(page, channel);
        assertEquals(activity.getString(TITLES[channel.ordinal()]), activity.getTitle().toString());
        ImageView imageView = activity.findViewById(R.id.help_image);
        // Compares the resource id the drawable was created from, not its pixels.
        assertEquals(image, shadowOf(imageView.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.help_text)).getText().toString());
        if (next != null) {
            activity.findViewById(R.id.help_page_continue_button).performClick();
            assertStarted(next, channel);
        }
    }

    private static Activity start(Class<? extends Activity> page, ChannelNameInAAServer channel) {
        // Pages read the channel from the CHANNEL_NAME extra as a serializable enum.
        return Robolectric.buildActivity(page, new Intent().putExtra("CHANNEL_NAME", channel)).setup().get();
    }

    private void assertStarted(Class<?> activity, ChannelNameInAAServer channel) {
        // Takes the oldest unread started intent, so calls must follow the order in which
        // activities were started; if none was started this is null and getComponent fails the
        // test.
        Intent started = app.getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        assertEquals(channel, started.getSerializableExtra("CHANNEL_NAME"));
    }
}
