/*
 * Holds the four values of an activation QR code, parsed from its JSON text, and travels between
 * screens as a Serializable extra under QR_SCAN_RESULT; all fields are final.
 */
package com.ixnolin.mobile.otpapp.exchange.dto;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The activation QR code: JSON with secretKey, otpLength, refreshPeriod (milliseconds) and
 * pinLength.
 */
public class QrDto implements Serializable {
    private final String secretKey;
    private final int otpLength;
    private final int refreshPeriod;
    private final int pinLength;

    public QrDto(String secretKey, int otpLength, int refreshPeriod, int pinLength) {
        this.secretKey = secretKey;
        this.otpLength = otpLength;
        this.refreshPeriod = refreshPeriod;
        this.pinLength = pinLength;
    }

    /**
     * @throws JSONException when the text is not JSON or lacks one of the four values
     */
    public static QrDto fromJson(String text) throws JSONException {
        // org.json's getInt also accepts numeric strings such as "6", and keys other than the four
        // are ignored.
        JSONObject json = new JSONObject(text);
        return new QrDto(json.getString("secretKey"), json.getInt("otpLength"),
                json.getInt("refreshPeriod"), json.getInt("pinLength"));
    }

    public String getSecretKey() {
        return secretKey;
    }

    public int getOtpLength() {
        return otpLength;
    }

    public int getRefreshPeriod() {
        return refreshPeriod;
    }

    public int getPinLength() {
        return pinLength;
    }
}
