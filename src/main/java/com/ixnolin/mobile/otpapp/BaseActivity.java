package com.ixnolin.mobile.otpapp;

import android.app.Activity;

/**
 * Base of every screen. A plain Activity, so that getActionBar() gives the theme's action bar.
 */
public class BaseActivity extends Activity {
}
