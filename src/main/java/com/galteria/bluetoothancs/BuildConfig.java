package com.galteria.bluetoothancs;

import com.galteria.util.ALog;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galteria.bluetoothancs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 220;
  public static final String VERSION_NAME = "1.10.220";
  // Fields from build type: release
  public static final ALog.Level LOG_LEVEL = com.galteria.util.ALog.Level.MUTE;
  public static final Boolean LOG_WAKE_LOCKS = false;
  public static final Boolean FAKE_POWER_FROM_FILE = false;
  public static final Boolean LOG_BATTERY_STATS = false;
}
