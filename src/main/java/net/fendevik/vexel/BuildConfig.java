package net.fendevik.vexel;

/**
 * Build-time constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.fendevik.vexel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.0.101";
  public static final String VEXEL_URL = "https://homebase.example";
  public static final String LEGACY_HOST = "legacy.example";
}
