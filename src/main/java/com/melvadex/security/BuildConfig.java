package com.melvadex.security;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.melvadex.security";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_SDK_SECRET = "YOUR_SDK_SECRET";
}
