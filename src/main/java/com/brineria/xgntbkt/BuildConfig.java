package com.brineria.xgntbkt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brineria.xgntbkt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_HUAWEI";
  public static final int VERSION_CODE = 101007;
  public static final String VERSION_NAME = "1.1.07";
  public static final String MARKET_ID = "A";
  public static final String innerVersion = "10100700";
}
