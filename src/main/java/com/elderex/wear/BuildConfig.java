package com.elderex.wear;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elderex.wear.newlayout";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "6.14";
  public static final String HERMES_API_KEY = "YOUR_HERMES_API_KEY";
}
