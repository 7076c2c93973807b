package ua.meltevel.androidtvtenettv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ua.meltevel.androidtvtenettv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 302;
  public static final String VERSION_NAME = "3.1.302";
}
