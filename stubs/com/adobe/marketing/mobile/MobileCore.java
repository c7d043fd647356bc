/*
 * Part of the stand-in for the Adobe Experience Platform SDK (a marketing service, not served
 * here); MobileCore keeps what it is told.
 */
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileCore {

    public static volatile Application application;
    public static volatile String appId;
    public static volatile LoggingMode logLevel;
    public static volatile boolean lifecycleRunning;
    public static final List<String> extensions = new CopyOnWriteArrayList<>();
    /** Each tracked state or action as {"state" or "action", its name, its data}. */
    public static final List<Object[]> tracked = new CopyOnWriteArrayList<>();

    private static AdobeCallback<Object> startCallback;

    public static void setApplication(Application app) {
        application = app;
        if (app != null && startCallback != null) {
            AdobeCallback<Object> callback = startCallback;
            startCallback = null;
            callback.call(null);
        }
    }

    /** Calls back once an application is set: at once if there is one, else when it is set. */
    public static void start(AdobeCallback<Object> callback) {
        startCallback = callback;
        setApplication(application);
    }

    public static void configureWithAppID(String id) {
        appId = id;
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        lifecycleRunning = true;
    }

    public static void lifecyclePause() {
        lifecycleRunning = false;
    }

    public static void trackState(String state, Map<String, String> contextData) {
        tracked.add(new Object[] {"state", state, contextData});
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        tracked.add(new Object[] {"action", action, contextData});
    }
}
