package ru.alrivia.m;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.alrivia.m";
    public static final String BUILD_TYPE = "release";
    public static final String PORTAL_URL = "https://m.portal.example";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.6";
}
