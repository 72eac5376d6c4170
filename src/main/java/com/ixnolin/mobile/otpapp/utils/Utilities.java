/*
 * Holds static unit conversions; the private constructor keeps instances from being made.
 */
package com.ixnolin.mobile.otpapp.utils;

/**
 * Small conversions shared by the screens.
 */
public class Utilities {
    private Utilities() {
    }

    public static long secondsToMillis(long timeSeconds) {
        return timeSeconds * 1000;
    }
}
