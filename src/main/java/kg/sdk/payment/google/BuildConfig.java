package kg.sdk.payment.google;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.payment.google";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_NAME = "sdk-payment-google";
  public static final String GCID = "050406100f8fbe84eb5cb973ddb17028c92418cc";
  public static final String BUILD_TIME = "2026.10.20-11.02.48";
  public static final String SDK_VERSION = "26.7.9";
}
