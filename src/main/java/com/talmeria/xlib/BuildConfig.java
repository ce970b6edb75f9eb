package com.talmeria.xlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.talmeria.xlib";
  public static final String LIBRARY_PACKAGE_NAME = "com.talmeria.xlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  // Fields from build type: release
  public static final String baseUrl = "https://glucose-api.example/api/";
  public static final Boolean keepAlive = Boolean.parseBoolean("true");
}
