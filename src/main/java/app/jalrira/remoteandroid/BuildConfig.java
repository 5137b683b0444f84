package app.jalrira.remoteandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.jalrira.remoteandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final boolean SUPPORTS_CONTROL = true;
  public static final String DEFAULT_SERVER = "https://remote.example";
}
