package com.ralraro.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ralraro.android";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = System.getProperty("ralraro.api", "https://backend.example/api");
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
