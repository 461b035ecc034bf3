package com.jaldeza.phone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jaldeza.phone";
  public static final String BUILD_TYPE = "debug";
  public static final String BUILD_STAMP_UTC = "2026-06-06 18:15:58 UTC";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.26";
}
