package com.quarilia.android.webview.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quarilia.mit_atrade.E158_NJH";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "E158_H5";
  public static final int VERSION_CODE = 251;
  public static final String VERSION_NAME = "2.5.1";
}
