package com.ixvatro.MVVCyclePlanner;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixvatro.MVVCyclePlanner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20240216;
  public static final String VERSION_NAME = "2.3.20240216";
}
