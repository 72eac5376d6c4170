/*
 * Reads OTP-related values from one private SharedPreferences file. A missing int comes back as -1
 * and a missing string as null, which is how callers test whether a value is present. One shared
 * instance is built on the first getInstance call and reused afterwards.
 */
package com.lorvelix.utils.migrationModule;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    private static SharedPreferencesHelper INSTANCE;
    private SharedPreferences sharedPreferences;

    private SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences("OtpAppPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The second null test inside the lock stops two threads that both passed the first test from
     * each creating an instance. Contexts passed after the first call are ignored.
     */
    static SharedPreferencesHelper getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (SharedPreferencesHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SharedPreferencesHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The value is stored as an int and widened to long; a missing key gives -1.
     */
    public long getRefreshPeriod() {
        return sharedPreferences.getInt("refreshPeriodKey", -1);
    }

    public int getPinLength() {
        return sharedPreferences.getInt("OtpPinSizeKey", -1);
    }

    public String getModernOtpSecretKey() {
        return sharedPreferences.getString("ModernOtpSecretKey", null);
    }

    public int getModernOtpLength() {
        return sharedPreferences.getInt("ModernOtpLengthKey", -1);
    }

    public String getCardOtpSecretKey() {
        return  sharedPreferences.getString("CardOtpSecretKey", null);
    }

    public int getCardFirstPasswordOtpLength() {
        return sharedPreferences.getInt("CardOtpLengthKey", -1);
    }

    public int getCardSecondPasswordOtpLength() {
        return sharedPreferences.getInt("CardSecondOtpLengthKey", -1);
    }

    public void clear() {
        // Removes all keys in this file, not just the OTP ones.
        sharedPreferences.edit().clear().apply();
    }
}
