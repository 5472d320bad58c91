package com.alrevel.device_rental;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.alrevel.device_rental.basic";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "2.1.2-basic";
    public static final String FLAVOR = "basic";
    public static final String LICENSE_API_KEY = "YOUR_LICENSE_API_KEY";
}
