package com.welnerio.mobile;

public class AppConfig {
    public static final String LOG_TAG = AndroidPlugin.class.getName();
    /**
     * -65536 is 0xFFFF0000 as a signed int, which is opaque red in ARGB.
     */
    public static final int NOTIFICATION_COLOR = -65536;
    public static final String START_ACTIVITY_URI_FROM_PUSH_NOTIFICATION = "pansteuro://";
}
