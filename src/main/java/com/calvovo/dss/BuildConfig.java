package com.calvovo.dss;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calvovo.dss.etnews";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "etnews";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.0.11";
}
