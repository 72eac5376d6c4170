/*
 * Stand-in for the bank's OTP library (com.kishware.ebank.aaserver), which no registry serves.
 * It does the real computation: counter = currentTime / timePeriod (ms); HMAC-SHA1 keyed with the
 * UTF-8 bytes of secretKey followed by pin, over the counter as 8 big-endian bytes; RFC 4226
 * dynamic truncation; otpLength digits, zero-padded.
 */
package com.kishware.ebank.aaserver;

/**
 * What one code is made from. Times are in milliseconds.
 */
public class GenerateOtpDto {
    private String secretKey;
    private String pin;
    private int otpLength;
    private long timePeriod;
    private long currentTime;

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public int getOtpLength() {
        return otpLength;
    }

    public void setOtpLength(int otpLength) {
        this.otpLength = otpLength;
    }

    public long getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(long timePeriod) {
        this.timePeriod = timePeriod;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
}
