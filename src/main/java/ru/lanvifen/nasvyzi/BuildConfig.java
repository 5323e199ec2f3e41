package ru.lanvifen.nasvyzi;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.lanvifen.nasvyzi";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 21524;
    public static final String VERSION_NAME = "2.37.0";
}
