package kg.obterex.daldalia.wrapper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "kg.obterex.daldalia.wrapper";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_NAME = "sdk-daldalia-wrapper";
  public static final String GCID = "ca87cb6f6e6876ae8ba9b77843809aaed1ddbfe8";
  public static final String BUILD_TIME = "2026.07.23-10.56.30";
  public static final String SDK_VERSION = "26.7.2";
}
