/*
 * Checks the AdobeBridge calls that Unity makes by reading the static state MobileCore keeps: the
 * application and app ID set, the extensions registered, the logging mode, tracked events and the
 * lifecycle flag. Answers to Unity, OnReady and OnUrl, are read under the AdobeBridge receiver.
 */
package com.welnerio.mobile.adobe;

import static org.junit.Assert.*;

import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.unity3d.player.UnityPlayer;
import com.welnerio.mobile.PluginTest;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

public class AdobeBridgeTest extends PluginTest {

    /**
     * MobileCore's fields are static and outlive each test, so every one the tests read is reset
     * first.
     */
    @Before
    public void resetAdobe() {
        MobileCore.application = null;
        MobileCore.appId = null;
        MobileCore.lifecycleRunning = false;
        MobileCore.extensions.clear();
        MobileCore.tracked.clear();
    }

    @Test
    public void initSetsTheApplicationThenAnswersReady() {
        AdobeBridge.Init();
        assertSame(activity.getApplication(), MobileCore.application);
        assertEquals(Arrays.asList("OnReady()"), sent("AdobeBridge"));

        // With no current activity setApplication fails: logged, and no OnReady.
        UnityPlayer.currentActivity = null;
        AdobeBridge.Init();
        // Still only the OnReady from the first Init.
        assertEquals(1, sent("AdobeBridge").size());
    }

    @Test
    public void startRegistersTheExtensionsThenConfiguresWithTheAppId() {
        AdobeBridge.Init();
        AdobeBridge.Start("app-1");
        // The order of registration is part of the check.
        assertEquals(Arrays.asList("Campaign", "Media", "Analytics", "Identity", "Lifecycle", "Signal", "UserProfile"),
                MobileCore.extensions);
        assertEquals("app-1", MobileCore.appId);
        // Start must also leave the lifecycle running.
        assertTrue(MobileCore.lifecycleRunning);
    }

    @Test
    public void logLevelIsTheLoggingModeOfThatOrdinal() {
        // The int picks a LoggingMode by ordinal: 3 gives VERBOSE, 0 gives ERROR.
        AdobeBridge.SetLogLevel(3);
        assertEquals(LoggingMode.VERBOSE, MobileCore.logLevel);
        AdobeBridge.SetLogLevel(0);
        assertEquals(LoggingMode.ERROR, MobileCore.logLevel);
    }

    @Test
    public void trackingHandsTheJsonAsAMap() {
        AdobeBridge.TrackState("album", "{\"page\":\"3\",\"team\":\"A\"}");
        AdobeBridge.TrackAction("swap", "{\"sticker\":\"12\"}");
        // Each tracked entry holds kind, name and the JSON parsed into a string map, in call
        // order.
        assertArrayEquals(new Object[] {"state", "album", Map.of("page", "3", "team", "A")}, MobileCore.tracked.get(0));
        assertArrayEquals(new Object[] {"action", "swap", Map.of("sticker", "12")}, MobileCore.tracked.get(1));
    }

    @Test
    public void lifecycleStartsAndPauses() {
        AdobeBridge.LifecycleStart();
        assertSame(activity.getApplication(), MobileCore.application);
        assertTrue(MobileCore.lifecycleRunning);
        AdobeBridge.LifecyclePause();
        assertFalse(MobileCore.lifecycleRunning);
    }

    @Test
    public void enrichUrlAnswersWithTheVisitorVariablesOrTheUnchangedUrl() {
        // Before any app ID is configured the URL comes back unchanged.
        AdobeBridge.EnrichUrl("https://shop.example/a?b=1");
        MobileCore.configureWithAppID("app-1");
        AdobeBridge.EnrichUrl("https://shop.example/a?b=1");
        assertEquals("OnUrl(https://shop.example/a?b=1)", sent("AdobeBridge").get(0));
        // Once configured, adobe_mc is appended with '&' because the URL already has a query; its
        // value is the URL-encoded MCMID=<id>|TS=<digits>, %3D being '=' and %7C '|'.
        assertTrue(sent("AdobeBridge").get(1).matches("OnUrl\\(https://shop\\.example/a\\?b=1&adobe_mc=MCMID%3D\\w+%7CTS%3D\\d+\\)"));
        assertEquals(2, sent("AdobeBridge").size());
    }
}
