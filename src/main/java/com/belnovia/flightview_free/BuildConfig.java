package com.belnovia.flightview_free;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belnovia.flightview_free";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 196961;
  public static final String VERSION_NAME = "5.0.11";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
