package kg.sdk.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_NAME = "sdk-core";
  public static final String GCID = "6d292cd0327cd3828f15d47b0a16cffb96628d25";
  public static final String BUILD_TIME = "2026.07.14-15.09.53";
  public static final String SDK_VERSION = "26.7.0";
}
