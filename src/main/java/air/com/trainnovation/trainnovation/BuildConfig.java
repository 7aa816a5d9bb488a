package air.com.trainnovation.trainnovation;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.trainnovation.trainnovation";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.0.25";
  public static final int VERSION_CODE = 4000025;
}
