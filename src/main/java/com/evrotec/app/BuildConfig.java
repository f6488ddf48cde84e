package com.evrotec.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evrotec.app";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_BASE_URL = "https://api.example";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.3.6";
}
