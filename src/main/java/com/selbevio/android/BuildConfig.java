package com.selbevio.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selbevio.android";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VARIANT = "release";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "2.0.11";
  public static final int MIN_SDK_VERSION = 22;
}
