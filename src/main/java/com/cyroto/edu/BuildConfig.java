package com.cyroto.edu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyroto.edu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2025082702;
  public static final String VERSION_NAME = "4.2.9";
}
