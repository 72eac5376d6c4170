package com.ixnolin.mobile.otpapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixnolin.mobile.otpapp.R;

/**
 * This class is used to get & set data in shared preferences.
 */
public class OtpSharedPref {

    /**
     * All values live in this one private preferences file. An unset length reads as -1 and an
     * unset secret key as null. The card and card-second channels share one secret key.
     */
    public static final String OTP_APP_PREFs = "OtpAppPrefs";

    private static final String MODERN_OTP_LENGTH_KEY = "ModernOtpLengthKey";
    private static final String CARD_OTP_LENGTH_KEY = "CardOtpLengthKey";
    private static final String CARD_SECOND_OTP_LENGTH_KEY = "CardSecondOtpLengthKey";
    public static final String REFRESH_PERIOD_KEY = "refreshPeriodKey";
    private static final String MODERN_OTP_SECRETKEY_KEY = "ModernOtpSecretKey";
    private static final String CARD_OTP_SECRETKEY_KEY = "CardOtpSecretKey";

    public static final String MESSAGE_BANK_URL_KEY = "MessageBankUrlKey";
    public static final String OTP_PIN_SIZE = "OtpPinSizeKey";

    public static final String CLIENT_ID_KEY = "ClientID";

    public static final String LAUNCH_COUNT_KEY = "LaunchCount";

    public static final String LOG_LEVEL_KEY = "LogLevel";

    public static final String LOG_FOLDER_KEY = "LogFolder";

    private Context context;
    private SharedPreferences OtpAppsharedpreferences = null;

    private static OtpSharedPref instance = null;

    /**
     * Only the context from the first call is kept, because the instance is cached.
     */
    private OtpSharedPref(Context context) {
        this.context = context;
        OtpAppsharedpreferences = context.getSharedPreferences(OTP_APP_PREFs, Context.MODE_PRIVATE);
    }

    /**
     * @param context This method is used to get Context of Otp-App
     * @return instance of this class
     */
    public static OtpSharedPref getInstance(Context context) {
        // Only the first call creates the instance, and the context passed on later calls is
        // ignored.
        if (instance == null) {
            synchronized (OtpSharedPref.class) {
                instance = new OtpSharedPref(context);
            }
        }
        return instance;
    }

    /**
     * This method is used to get instance of this class by developer
     *
     * @return instance of this class
     */
    public static OtpSharedPref getInstance() {
        // This logs and then returns null when getInstance(Context) has not run yet, so callers
        // must handle null.
        if (instance == null) Log.e("OtpSharedPref",
                "You must first get the instance of this class from getInstance(Context).");

        return instance;
    }

    /**
     * This method is used to remove Modern data from shared preferences
     */
    public void clearModernData() {
        // -1 is also the getters' default, so a cleared length reads the same as one never set.
        setModernOtpLength(-1);
        setModernOtpSecretKey(null);
    }

    /**
     * This method is used to remove Card data from shared preferences
     */
    public void clearCardData() {
        // The length must be cleared before the shared key check. While it is still set,
        // isCardOtpActivated stays true and the key would never be removed.
        setCardOtpLength(-1);
        clearCardSecretKey();
    }

    /**
     * This method is used to remove Card Second data from shared preferences
     */
    public void clearCardSecondData() {
        // Same order as clearCardData: drop this channel's length first, then remove the shared
        // key only if the other card channel is also inactive.
        setCardSecondOtpLength(-1);
        clearCardSecretKey();
    }

    /**
     * This method is used to remove Card secret key from shared preferences (if necessary)
     */
    private void clearCardSecretKey() {
        // The card key is shared, so it is removed only when neither card channel still counts as
        // activated.
        if (!isCardSecondOtpActivated() && !isCardOtpActivated()) {
            setCardOtpSecretKey(null);
        }
    }

    /**
     * This method is used to set Refresh Period in shared preferences
     *
     * @param refreshPeriod set refreshPeriod in shared preferences
     */
    public void setRefreshPeriod(int refreshPeriod) {
        // commit() writes to disk synchronously before returning. Every setter here does one such
        // write.
        OtpAppsharedpreferences.edit().putInt(REFRESH_PERIOD_KEY, refreshPeriod).commit();
    }

    /**
     * This method is used to set Modern Otp length in shared preferences
     *
     * @param otpLength set modern otp length in shared preferences
     */
    public void setModernOtpLength(int otpLength) {
        OtpAppsharedpreferences.edit().putInt(MODERN_OTP_LENGTH_KEY, otpLength).commit();
    }

    /**
     * This method is used to set Card Otp Length in shared preferences
     *
     * @param otpLength set otpLength in shared preferences
     */
    public void setCardOtpLength(int otpLength) {
        OtpAppsharedpreferences.edit().putInt(CARD_OTP_LENGTH_KEY, otpLength).commit();
    }

    /**
     * This method is used to set Card Second Otp Length in shared preferences
     *
     * @param otpLength set otpLength in shared preferences
     */
    public void setCardSecondOtpLength(int otpLength) {
        OtpAppsharedpreferences.edit().putInt(CARD_SECOND_OTP_LENGTH_KEY, otpLength).commit();
    }

    /**
     * This method is used to set Modern Otp Secret key in shared preferences
     *
     * @param secretKey set otpSecretKey in shared preferences
     */
    public void setModernOtpSecretKey(String secretKey) {
        // Storing null removes the key, so the getter then returns its null default and the
        // channel reads as not activated.
        OtpAppsharedpreferences.edit().putString(MODERN_OTP_SECRETKEY_KEY, secretKey).commit();
    }

    /**
     * This method is used to set Card Otp Secret key in shared preferences
     *
     * @param secretKey set otpSecretKey in shared preferences
     */
    public void setCardOtpSecretKey(String secretKey) {
        OtpAppsharedpreferences.edit().putString(CARD_OTP_SECRETKEY_KEY, secretKey).commit();
    }

    /**
     * This method is used to set messageBank URL in shared preferences
     *
     * @param messageBankUrl set messageBankUrl in shared preferences
     */
    public void setMessageBankUrl(String messageBankUrl) {
        OtpAppsharedpreferences.edit().putString(MESSAGE_BANK_URL_KEY, messageBankUrl).commit();
    }

    /**
     * This method is used to set otpPin Size in shared preferences
     *
     * @param value set otpPin Size in shared preferences
     */
    public void setOtpPinLength(int value) {
        OtpAppsharedpreferences.edit().putInt(OTP_PIN_SIZE, value).commit();
    }

    /**
     * This method is used to set client id in shared preferences
     *
     * @param clientID set client id in shared preferences
     */
    public void setClientID(String clientID) {
        OtpAppsharedpreferences.edit().putString(CLIENT_ID_KEY, clientID).commit();
    }

    public void setLaunchCount(int launchCount) {
        OtpAppsharedpreferences.edit().putInt(LAUNCH_COUNT_KEY, launchCount).commit();
    }

    /**
     * This method is used to set slf4j log level in shared preferences
     *
     * @param logLevel log level
     */
    public void setLogLevel(String logLevel) {
        OtpAppsharedpreferences.edit().putString(LOG_LEVEL_KEY, logLevel).commit();
    }

    /**
     * This method is used to set slf4j log folder in shared preferences
     *
     * @param logFolder log folder path
     */
    public void setLogFolder(String logFolder) {
        OtpAppsharedpreferences.edit().putString(LOG_FOLDER_KEY, logFolder).commit();
    }

    /**
     * The return is boxed but never null, because the default is -1.
     */
    public Integer getRefreshPeriod() {
        return OtpAppsharedpreferences.getInt(REFRESH_PERIOD_KEY, -1);
    }

    public Integer getModernOtpLength() {
        return OtpAppsharedpreferences.getInt(MODERN_OTP_LENGTH_KEY, -1);
    }

    public Integer getCardOtpLength() {
        return OtpAppsharedpreferences.getInt(CARD_OTP_LENGTH_KEY, -1);
    }

    public Integer getCardSecondOtpLength() {
        return OtpAppsharedpreferences.getInt(CARD_SECOND_OTP_LENGTH_KEY, -1);
    }

    public String getModernOtpSecretkey() {
        return OtpAppsharedpreferences.getString(MODERN_OTP_SECRETKEY_KEY, null);
    }

    public String getCardOtpSecretkey() {
        return OtpAppsharedpreferences.getString(CARD_OTP_SECRETKEY_KEY, null);
    }

    /**
     * This method is used to check the Modern otp secret key in shared preferences is empty or not
     *
     * @return true if otp secret key in shared preferences is not empty, else false
     */
    public boolean isModernOtpActivated() {
        // Modern activation depends on the secret key alone; its length is not checked.
        return getModernOtpSecretkey() != null;
    }

    /**
     * This method is used to check the Card otp secret key and length in shared preferences are set or not
     *
     * @return true if otp secret key and card otp length in shared preferences are set, else false
     */
    public boolean isCardOtpActivated() {
        // Card activation needs both the shared key and a card length other than -1.
        return getCardOtpSecretkey() != null && getCardOtpLength() != -1;
    }

    /**
     * This method is used to check the Card otp secret key and Card Second length in shared preferences are set or not
     *
     * @return true if otp secret key and card second otp length in shared preferences are set, else false
     */
    public boolean isCardSecondOtpActivated() {
        return getCardOtpSecretkey() != null && getCardSecondOtpLength() != -1;
    }

    public String getOtpServiceUrl() {
        String url = OtpAppsharedpreferences.getString(MESSAGE_BANK_URL_KEY, null);
        if (url == null) {
            // With no stored URL, the bundled resource URL is used.
            url = this.context.getResources().getString(R.string.bank_server_url);
        }

        // A trailing slash is ensured so paths can be appended directly, for example "abc" becomes
        // "abc/".
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * This method is used to get otpPin length from shared preferences
     *
     * @return otpPin length from shared
     */
    public int getOtpPinLength() {
        // This returns 0 when no pin size was ever stored.
        return OtpAppsharedpreferences.getInt(OTP_PIN_SIZE, 0);
    }

    /**
     * This method is used to get client id from shared preferences
     *
     * @return client id from shared
     */
    public String getClientID() {
        return OtpAppsharedpreferences.getString(CLIENT_ID_KEY, null);
    }

    public int getLaunchCount() {
        // This returns 1 when no count has been stored yet.
        return OtpAppsharedpreferences.getInt(LAUNCH_COUNT_KEY, 1);
    }

    public String getLogLevel() {
        // Logging stays "OFF" until a level is stored.
        return OtpAppsharedpreferences.getString(LOG_LEVEL_KEY, "OFF");
    }

    public String getLogFolder() {
        return OtpAppsharedpreferences.getString(LOG_FOLDER_KEY, "tsm/otp-app/ExampleCo");
    }

    /**
     * This method is used to remove all shared preferences data.
     */
    public void removeAllPrefs() {
        // This removes every key, including client id, launch count and log settings, so all
        // getters fall back to their defaults.
        OtpAppsharedpreferences.edit().clear().commit();
    }
}
