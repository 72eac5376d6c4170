/*
 * Turns a time in milliseconds into a step counter, and into the wait until the next step begins.
 * Both use the one step length, in seconds, that is fixed at construction.
 */
package com.ixnolin.mobile.otpapp.otpclock;

import com.ixnolin.mobile.otpapp.utils.Utilities;

/**
 * Splits time into steps of a fixed number of seconds; the counter value is the number of whole
 * steps since the epoch, as the code generator counts them.
 */
public class TotpCounter {
    private final long timeStep;

    /**
     * @param timeStep length of one step in seconds
     */
    public TotpCounter(long timeStep) {
        this.timeStep = timeStep;
    }

    public long getTimeStep() {
        return timeStep;
    }

    public long getValueAtTime(long timeMillis) {
        // Integer division rounds down: with a 30-second step, 65000 ms gives 65000 / 30000 = 2.
        return timeMillis / Utilities.secondsToMillis(timeStep);
    }

    /**
     * Milliseconds from the given time until the next value starts.
     */
    public long getMillisUntilNextValue(long timeMillis) {
        long stepMillis = Utilities.secondsToMillis(timeStep);
        // With a 30-second step at 65000 ms this is 30000 - 5000 = 25000. Exactly on a step
        // boundary it returns a full step, never zero.
        return stepMillis - timeMillis % stepMillis;
    }
}
