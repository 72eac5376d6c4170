package com.ixnolin.mobile.otpapp;

import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;
import com.lorvelix.utils.migrationModule.SharedPreferencesHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The preference singletons outlive one test's Application: each test starts them anew.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static OtpSharedPref freshPreferences() {
        ReflectionHelpers.setStaticField(OtpSharedPref.class, "instance", null);
        ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "INSTANCE", null);
        return OtpSharedPref.getInstance(RuntimeEnvironment.getApplication());
    }
}
