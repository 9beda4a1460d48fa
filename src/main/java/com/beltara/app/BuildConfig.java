package com.beltara.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.beltara.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "0.31.2";
  public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
}
