package com.ellevik.mangochat;

/**
 * Constants for the application package and build variant (release vs debug).
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ellevik.mangochat";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.3";
  public static final int VERSION_CODE = 4;
}
