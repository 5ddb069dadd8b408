package com.wellavan.deepfreezecloudconnector;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellavan.deepfreezecloudconnector";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodDeepFreezeAdministrator";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "3.9";

  public static final boolean ENABLE_LOGGING = false;

// Common configurable setting
  public static final boolean QA_MODE = false;
  public static final String APP_VERSION = "3.9";
  // End common configurable settings
  // Server/Site configurable settings
  
  public static final String SERVER_URL = "https://cloud-server.example";
  
  
  // End Server/Site configurable settings
}
