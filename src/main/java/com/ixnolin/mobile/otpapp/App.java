/*
 * Keeps the running Application in a static field and creates the preferences singleton with it at
 * start, so that later no-argument getInstance() calls find it; it also lazily makes one shared
 * analytics Tracker.
 */
package com.ixnolin.mobile.otpapp;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

/**
 * The application: makes the preferences singleton that the screens read through
 * OtpSharedPref.getInstance(), and hands out the analytics tracker.
 */
public class App extends Application {
    private static App instance;
    private Tracker mTracker;

    public static App getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        OtpSharedPref.getInstance(this);
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
