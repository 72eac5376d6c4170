/*
 * Gives the current time in milliseconds since the epoch from System.currentTimeMillis; the
 * context passed in is not kept.
 */
package com.ixnolin.mobile.otpapp.otpclock;

import android.content.Context;

/**
 * The time that the codes are made for: the device's wall clock, the same one that the code
 * screen stamps on each code.
 */
public class TotpClock {
    public TotpClock(Context context) {
    }

    public long nowMillis() {
        return System.currentTimeMillis();
    }
}
