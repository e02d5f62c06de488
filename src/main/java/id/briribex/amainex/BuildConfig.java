package id.briribex.amainex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.app";
  public static final String BUILD_TYPE = "release";
  public static final String HOST = "app.example";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "0.2.12";
}
