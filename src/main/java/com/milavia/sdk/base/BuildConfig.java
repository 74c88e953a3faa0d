package com.milavia.sdk.base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.milavia.sdk.base";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "0.0.13";
  public static final String BUILD_TIME = "2021.12.06-12:10:28";
}
