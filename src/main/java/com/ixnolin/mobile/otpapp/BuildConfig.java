package com.ixnolin.mobile.otpapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ixnolin.mobile.otpapp.iranzamin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iranzamin";
  public static final int VERSION_CODE = 3001501;
  public static final String VERSION_NAME = "3.0.15";
}
