/*
 * Drives the lock screen keypad and its log setup under Robolectric. One test checks that the
 * marks follow typing and delete, that pausing and resuming drops a partial PIN, and that a full
 * PIN opens the code screen carrying it. The other runs LogConfigLoader synchronously and checks
 * two things: no log folder appears by default, and a stored DEBUG level writes one log file into
 * the stored folder.
 */
package com.ixnolin.mobile.otpapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Button ids indexed by the digit they type, so DIGITS[5] is the five key.
     */
    private static final int[] DIGITS = {R.id.zeroButton, R.id.firstButton, R.id.secondButton, R.id.thirdButton,
            R.id.fourthButton, R.id.fifthButton, R.id.sixthButton, R.id.seventhButton, R.id.eighthButton, R.id.ninthButton};

    @After
    public void resetLogging() {
        // Undoes the executor override, then returns logback's shared root logger to OFF with no
        // file appender, because that logger outlives each test.
        ShadowPausedAsyncTask.reset();
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.OFF);
        if (root.getAppender("FILE") != null) {
            root.getAppender("FILE").stop();
            root.detachAppender("FILE");
        }
    }

    private static String type(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character such as '5' into index 5. An empty pin types nothing
            // and just reads the current marks.
            AppStart.tap(activity.findViewById(DIGITS[digit - '0']));
        }
        return ((TextView) activity.findViewById(R.id.lockScreenPasscode)).getText().toString();
    }

    @Test
    public void keypadFillsDeletesDropsPartialPinAndOpensCodesWithFullPin() {
        TestSupport.freshPreferences().setOtpPinLength(4);
        ActivityController<LockScreen> controller = Robolectric.buildActivity(LockScreen.class).setup();
        LockScreen lock = controller.get();
        assertEquals("\u25CF\u25CF\u25CB\u25CB", type(lock, "12"));
        lock.findViewById(R.id.delete).performClick();
        // One delete after two digits leaves one filled mark.
        assertEquals("\u25CF\u25CB\u25CB\u25CB", type(lock, ""));
        controller.pause().resume();
        // Pausing and resuming must clear a partial PIN.
        assertEquals("\u25CB\u25CB\u25CB\u25CB", type(lock, ""));
        // The fourth digit completes the PIN, and the screen moves on at once with no confirm
        // step.
        type(lock, "5870");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OtpGeneratorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5870", next.getStringExtra(LockScreen.PINCODE));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void storedLogLevelWritesLogFileInStoredFolderAndOffWritesNone() throws Exception {
        // Runs AsyncTasks on the calling thread, so the log setup is finished when setup()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OtpSharedPref pref = TestSupport.freshPreferences();
        Robolectric.buildActivity(LockScreen.class).setup();
        File defaultFolder = new File(Environment.getExternalStorageDirectory(), pref.getLogFolder());
        // With no level stored it falls back to OFF, so the default folder is never created.
        assertFalse(defaultFolder.exists());

        pref.setLogLevel("DEBUG");
        pref.setLogFolder("otp-logs");
        Robolectric.buildActivity(LockScreen.class).setup();
        File[] files = new File(Environment.getExternalStorageDirectory(), "otp-logs").listFiles();
        assertEquals(1, files.length);
        // At DEBUG the log must contain a line mentioning onResume, written while the screen
        // started.
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("onResume"));
    }
}
