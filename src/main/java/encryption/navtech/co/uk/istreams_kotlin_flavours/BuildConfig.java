package encryption.navtech.co.uk.istreams_kotlin_flavours;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "encryption.navtech.co.uk.istreams_kotlin_flavours.np250";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "np250";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.91-np250";
}
