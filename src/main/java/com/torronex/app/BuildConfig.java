package com.torronex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torronex.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.37.0-beta";
  public static final int VERSION_CODE = 37;
  public static final String PUBLIC_BACKEND_URL = "";
}
