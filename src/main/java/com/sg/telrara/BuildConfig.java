package com.sg.telrara;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sg.telrara";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "telraRaProduction";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "2.4.0";
    public static final String BUILD_VARIANT = "PRODUCTION";
    public static final String OPTIMOBILE_CREDENTIALS = "YOUR_OPTIMOBILE_CREDENTIALS";
    public static final String OPTIMOVE_CREDENTIALS = "YOUR_OPTIMOVE_CREDENTIALS";
}
