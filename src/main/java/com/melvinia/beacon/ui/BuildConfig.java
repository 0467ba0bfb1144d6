package com.melvinia.beacon.ui;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.melvinia.beacon.ui";
  public static final String BUILD_TYPE = "release";
  public static final String PUSHER_APP_KEY = "YOUR_PUSHER_APP_KEY";
  public static final String BASE_API_CLOUD_FRONT_URL = "https://cdn.api.example/v1/";
  public static final String PUSHER_APP_CLUSTER = "YOUR_PUSHER_APP_CLUSTER";
  public static final String BASE_API_URL = "https://api.example/v1/";
  public static final String BASE_CHAT_API_URL = "https://chat.api.example/";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.2.2";
}
