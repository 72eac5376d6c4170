/*
 * Repeatedly reads the clock and the counter on the main thread, calling onTotpCounterValueChanged
 * when the counter's value differs from the last tick and then onTotpCountdown with the
 * milliseconds until the next value. run() reposts itself every remainingTimeNotificationPeriod
 * milliseconds until stop() is called.
 */
package com.ixnolin.mobile.otpapp.otpclock;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main thread every given period: tells its listener the milliseconds left in the
 * current step and, first, each change of the counter value.
 */
public class TotpCountdownTask implements Runnable {
    private final TotpCounter counter;
    private final TotpClock clock;
    private final long remainingTimeNotificationPeriod;
    /**
     * Bound to the main looper, so every tick after the first runs on the main thread, whichever
     * thread built the task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Starts at -1, so the first tick reports a change unless the counter's value is -1.
     */
    private long lastCounterValue = -1;
    private boolean stopped;

    public interface Listener {
        void onTotpCountdown(long millisRemaining);

        void onTotpCounterValueChanged();
    }

    /**
     * @param remainingTimeNotificationPeriod milliseconds between two ticks
     */
    public TotpCountdownTask(TotpCounter counter, TotpClock clock, long remainingTimeNotificationPeriod) {
        this.counter = counter;
        this.clock = clock;
        this.remainingTimeNotificationPeriod = remainingTimeNotificationPeriod;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener at once, then keeps ticking until stop().
     */
    public void startAndNotifyListener() {
        // The first tick runs at once on the calling thread; later ticks are posted.
        run();
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Covers a tick that has already left the queue when stop() runs, since removeCallbacks
        // drops only pending ones.
        if (stopped) {
            return;
        }
        long now = clock.nowMillis();
        long counterValue = counter.getValueAtTime(now);
        if (listener != null) {
            if (counterValue != lastCounterValue) {
                listener.onTotpCounterValueChanged();
            }
            listener.onTotpCountdown(counter.getMillisUntilNextValue(now));
        }
        // Updated even when no listener is set, so a listener set later hears no change for the
        // value already seen.
        lastCounterValue = counterValue;
        handler.postDelayed(this, remainingTimeNotificationPeriod);
    }
}
