/*
 * Routes the app's start: if the preferences mark any of the three OTP channels as activated it
 * opens LockScreen, otherwise OtpGeneratorActivity, and then it finishes itself.
 */
package com.ixnolin.mobile.otpapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

/**
 * Launcher: with any channel active the PIN is asked first, otherwise the code screen shows the
 * activation buttons.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OtpSharedPref pref = OtpSharedPref.getInstance();
        boolean anyActive = pref.isModernOtpActivated() || pref.isCardOtpActivated() || pref.isCardSecondOtpActivated();
        startActivity(new Intent(this, anyActive ? LockScreen.class : OtpGeneratorActivity.class));
        finish();
    }
}
