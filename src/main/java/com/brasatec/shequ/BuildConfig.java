package com.brasatec.shequ;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.brasatec.shequ";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "webview";

  public static final int VERSION_CODE = 17;

  public static final String VERSION_NAME = "1.56";
}
