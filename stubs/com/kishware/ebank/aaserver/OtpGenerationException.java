/*
 * Stand-in for the bank's OTP library (com.kishware.ebank.aaserver), which no registry serves.
 * It does the real computation: counter = currentTime / timePeriod (ms); HMAC-SHA1 keyed with the
 * UTF-8 bytes of secretKey followed by pin, over the counter as 8 big-endian bytes; RFC 4226
 * dynamic truncation; otpLength digits, zero-padded.
 */
package com.kishware.ebank.aaserver;

/**
 * Thrown when a code cannot be made from the values given.
 */
public class OtpGenerationException extends Exception {
    public OtpGenerationException(String message) {
        super(message);
    }

    public OtpGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
