package wip.android.nowlive;

// Fields from default config.
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "wip.android.nowlive";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "full";
  public final static int VERSION_CODE = 102;
  public final static String VERSION_NAME = "1.0.2";
}
