/*
 * Exposes static entry points for calls from Unity's C# side, each delegating to a lazily created
 * singleton that drives the Adobe Mobile SDK through MobileCore. Init gives MobileCore the
 * application, taken from the Main supplied through initialize, and then sends OnReady to the
 * Unity receiver. Start registers the SDK extensions, and in the start callback it configures the
 * SDK with the app id and begins lifecycle tracking. Tracking calls take JSON objects parsed into
 * string maps. EnrichUrl replies to Unity asynchronously with OnUrl.
 */
package com.welnerio.mobile.adobe;

import android.util.Log;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.AdobeCallbackWithError;
import com.adobe.marketing.mobile.AdobeError;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Campaign;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.welnerio.common.UnityMessenger;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * AdobeBridge handles communication between C# and Java side.
 */
public class AdobeBridge extends PluginWrapper {

    private static final String UNITY_RECEIVER = "AdobeBridge";
    private static final String TAG = "Adobe";
    /**
     * All messages to Unity go to the game object named by UNITY_RECEIVER.
     */
    private static final UnityMessenger unity = new UnityMessenger(UNITY_RECEIVER);

    private static final Gson gson = new Gson();

    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, String> type, so Gson builds
     * a typed map from the JSON.
     */
    private static final Type mapType = new TypeToken<Map<String, String>>() {
    }.getType();
    private static final boolean Debug = false;

    private Main mainApp;

    private static AdobeBridge instance;

    public static void Init() {

        getInstance().doInit();
    }

    public static void Start(String appId) {

        getInstance().doStart(appId);
    }

    public static void SetLogLevel(int level) {

        getInstance().doSetLogLevel(level);
    }

    public static void TrackState(String state, String dataJson) {
        // A JSON object such as {"page":"home"} becomes a map with key page and value home. Gson
        // returns null for null input, so the map passed on may be null.
        Map<String, String> data = gson.fromJson(dataJson, mapType);
        getInstance().doTrackState(state, data);
    }

    public static void TrackAction(String action, String dataJson) {
        Map<String, String> data = gson.fromJson(dataJson, mapType);
        getInstance().doTrackAction(action, data);
    }

    public static void LifecycleStart() {

        getInstance().doLifecycleStart();
    }

    public static void LifecyclePause() {

        getInstance().doLifecyclePause();
    }

    public static void EnrichUrl(String url) {

        getInstance().doEnrichUrl(url);
    }

    public static AdobeBridge getInstance() {
        if (instance == null) {
            instance = new AdobeBridge();
        }
        return instance;
    }

    private AdobeBridge() {}

    @Override
    public void initialize(Main mainApp) {
        this.mainApp = mainApp;
    }

    private void doInit() {

        try {

            // Throws if initialize has not supplied mainApp. The catch below turns that into a log
            // entry, and OnReady is then not sent.
            MobileCore.setApplication(mainApp.getCurrentActivity().getApplication());

            unity.sendMessage("OnReady");

        } catch (Exception ex) {

            Log.e(TAG, "init failed", ex);
        }
    }

    private void doStart(final String appId) {

        try {

            // Extensions are registered before MobileCore.start so that they are part of the
            // started SDK.
            Campaign.registerExtension();
            Media.registerExtension();
            Analytics.registerExtension();
            Identity.registerExtension();
            Lifecycle.registerExtension();
            Signal.registerExtension();
            UserProfile.registerExtension();

            // The callback runs once the SDK has started. Configuring with the app id and starting
            // lifecycle tracking happen there, not right after start returns.
            MobileCore.start(new AdobeCallback<Object>() {
                @Override
                public void call(Object o) {
                    MobileCore.configureWithAppID(appId);
                    MobileCore.lifecycleStart(null);
                }
            });

        } catch (InvalidInitException ex) {

            // InvalidInitException is caught ahead of the general handler so it gets its own log
            // message.
            Log.e(TAG, "start failed, invalid init", ex);

        } catch (Exception ex) {

            Log.e(TAG, "start failed", ex);
        }
    }

    private void doSetLogLevel(int level) {

        // level is the ordinal of a LoggingMode constant. A value outside 0 to values().length - 1
        // throws ArrayIndexOutOfBoundsException, which is not caught here.
        MobileCore.setLogLevel(LoggingMode.values()[level]);
    }

    private void doTrackState(String state, Map<String, String> data) {

        MobileCore.trackState(state, data);
    }

    private void doTrackAction(String action, Map<String, String> data) {

        MobileCore.trackAction(action, data);
    }

    private void doLifecycleStart() {

        // Sets the application again before resuming lifecycle tracking, reading the current
        // activity from mainApp at call time.
        MobileCore.setApplication(mainApp.getCurrentActivity().getApplication());
        MobileCore.lifecycleStart(null);
    }

    private void doLifecyclePause() {

        MobileCore.lifecyclePause();
    }

    private void doEnrichUrl(final String url) {

        // The result arrives asynchronously. Unity gets the enriched URL on success and the
        // original URL on failure, so OnUrl is sent in both cases.
        Identity.appendVisitorInfoForURL(url, new AdobeCallbackWithError<String>() {

            @Override
            public void fail(AdobeError adobeError) {

                Log.w(TAG, "failed to enrich URL: " + adobeError.toString());
                unity.sendMessage("OnUrl", url);
            }

            @Override
            public void call(String value) {

                unity.sendMessage("OnUrl", value);
            }
        });
    }
}
