package com.cyvenex.selfservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvenex.selfservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minSdk24";
  public static final int VERSION_CODE = 106000;
  public static final String VERSION_NAME = "1.6.0-minApi24";
}
