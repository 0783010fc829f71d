package com.lorsazo.apkshell;

/**
 * リリース版のアプリケーション情報です。
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lorsazo.kis1";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String KIS1_ADJUST_ENVIRONMENT = "production";
    public static final int VERSION_CODE = 1795757189;
    public static final String VERSION_NAME = "1.0.9";
}
