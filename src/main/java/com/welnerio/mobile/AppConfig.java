/*
 * Shared constants for the mobile plugin: log tag, notification color and push-notification start
 * URI.
 */
package com.welnerio.mobile;

import android.graphics.Color;

public class AppConfig {
    /**
     * Fully qualified class name of AndroidPlugin, so log lines from the plugin share one tag.
     */
    public static final String LOG_TAG = AndroidPlugin.class.getName();
    public static final int NOTIFICATION_COLOR = Color.RED;
    public static final String START_ACTIVITY_URI_FROM_PUSH_NOTIFICATION = "pansteuro://";
}
