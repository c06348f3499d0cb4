package com.mivirel.orbitsmarthome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.mivirel.orbitsmarthome.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.0";
  // Fields from product flavor: lite
  public static final boolean IS_LITE = true;
  public static final boolean IS_PRO = false;
  public static final String SENDER_ID = "YOUR_SENDER_ID";
  public static final String HOST = "api.sprinkler.example";
  public static final String DEVICE_HOST = "device.sprinkler.example";
}
