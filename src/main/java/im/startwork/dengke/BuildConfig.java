package im.startwork.dengke;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_ANALYTICS = false;
  public static final String APPLICATION_ID = "com.duiduiti.android";
  public static final String BUILD_TYPE = "release";
  public static final String DISTRIBUTION_CHANNEL = "website";
  public static final int VERSION_CODE = 100005;
  public static final String VERSION_NAME = "1.0.0";
}
