/*
 * Bridges OTP settings kept in the app's preferences to JavaScript as a React Native module, and
 * offers a way to erase them. Each bridged method settles its Promise exactly once: it resolves
 * with a result or rejects with any exception thrown while reading or clearing. The three private
 * checks decide which channels count as configured. getData and isEligibleToMigrate both use them,
 * so the channels getData lists always agree with the eligibility answer.
 */
package com.lorvelix.utils.migrationModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class MigrationModule extends ReactContextBaseJavaModule {

    private SharedPreferencesHelper sharedPreferencesHelper;

    public MigrationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sharedPreferencesHelper = SharedPreferencesHelper.getInstance(reactContext);
    }

    @Override
    public String getName() {
        return "MigrationModule";
    }

    @ReactMethod
    public void getData(Promise promise) {
        try {
            WritableMap result = Arguments.createMap();
            WritableArray channels = Arguments.createArray();

            // A channel is listed only when both its secret and its length are stored. The two
            // card channels share one secret, so when both apply, cardOtpSecretKey is written
            // twice with the same value.
            if (isCardSecondPasswordEnable()) {
                channels.pushString("CARD_SECOND_PASSWORD");
                result.putString("cardOtpSecretKey", sharedPreferencesHelper.getCardOtpSecretKey());
                result.putInt("cardSecondPasswordOtpLength", sharedPreferencesHelper.getCardSecondPasswordOtpLength());
            }

            if (isCardFirstPasswordEnable()) {
                channels.pushString("CARD_FIRST_PASSWORD");
                result.putString("cardOtpSecretKey", sharedPreferencesHelper.getCardOtpSecretKey());
                result.putInt("cardFirstPasswordOtpLength", sharedPreferencesHelper.getCardFirstPasswordOtpLength());
            }

            if (isModernEnable()) {
                channels.pushString("MODERN_FIRST_PASSWORD");
                result.putString("modernOtpSecretKey", sharedPreferencesHelper.getModernOtpSecretKey());
                result.putInt("modernOtpLength", sharedPreferencesHelper.getModernOtpLength());
            }

            // channels is always added, even when empty; with nothing stored the result is just
            // {channels: []}.
            result.putArray("channels", channels);

            // -1 is the helper's default for a missing key, so absent values are left out of the
            // map instead of being sent as -1.
            if (sharedPreferencesHelper.getRefreshPeriod() != -1) {
                result.putInt("refreshPeriod", (int) sharedPreferencesHelper.getRefreshPeriod());
            }

            if (sharedPreferencesHelper.getPinLength() != -1) {
                result.putInt("pinLength", sharedPreferencesHelper.getPinLength());
            }

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void isEligibleToMigrate(Promise promise) {
        try {
            // True when at least one of the three channels that getData would list is present.
            promise.resolve(isCardSecondPasswordEnable() || isCardFirstPasswordEnable() || isModernEnable());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void clear(Promise promise) {
        try {
            // Wipes every key in the preferences file, not only the ones read here. apply writes
            // to disk asynchronously, so the promise resolves before that write finishes.
            sharedPreferencesHelper.clear();
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    private boolean isModernEnable() {
        return sharedPreferencesHelper.getModernOtpSecretKey() != null &&
                sharedPreferencesHelper.getModernOtpLength() != -1;
    }

    private boolean isCardFirstPasswordEnable() {
        return sharedPreferencesHelper.getCardOtpSecretKey() != null &&
                sharedPreferencesHelper.getCardFirstPasswordOtpLength() != -1;
    }

    private boolean isCardSecondPasswordEnable() {
        return sharedPreferencesHelper.getCardOtpSecretKey() != null &&
                sharedPreferencesHelper.getCardSecondPasswordOtpLength() != -1;
    }
}
