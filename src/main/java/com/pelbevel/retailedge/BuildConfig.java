package com.pelbevel.retailedge;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.phonegap.IREPMobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String NOTIFICATION_HUB_CONNECTION_STRING = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
    public static final String NOTIFICATION_HUB_NAME = "retailedge";
    public static final Integer VERSION_CODE = 301446;
    public static final String VERSION_NAME = "3.0.301446";
}
