package com.welnerio.mobile.fifa;

import static org.junit.Assert.*;

import com.welnerio.mobile.PluginTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

public class MSALBridgeTest extends PluginTest {

    private static final String RECEIVER = "MicrosoftAuthenticationBridge";

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("MSALBridge").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void loginWithoutCachedUserStartsTheInteractiveRequest() throws Exception {
        MSALBridge.Login("de", "DE");
        assertTrue(logged("parameters:appview=true&ui_locales=de&campaignId=panini&countryCode=DE&appId=Sticker Album 1.0 (1)"));
        // MSAL first fetches the authority's metadata from the sign-in service, which can't be reached here.
        assertTrue(await(RECEIVER, 1).get(0).startsWith("OnLoginError("));
    }

    @Test
    public void logoutWithoutCachedUserSendsNothing() {
        MSALBridge.Logout();
        assertTrue(logged("No users to logout"));
        assertEquals(Collections.emptyList(), sent(RECEIVER));
    }
}
