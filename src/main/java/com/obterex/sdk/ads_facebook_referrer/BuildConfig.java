package com.obterex.sdk.ads_facebook_referrer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.ads_facebook_referrer";
  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "";
  public static final int VERSION_CODE = -1;
  public static final String SDK_VERSION = "1.0.0";
  public static final String ciGitCommitId = "3b82cd63ccef01319316cb47d2b9d1bd75f6a8c9";
  public static final String ciBuildTime = "2023.09.25-18:33:12";

  public static final String ciSDKVersion = "local-build";
}
