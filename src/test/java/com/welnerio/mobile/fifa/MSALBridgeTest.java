/*
 * Checks the MSAL bridge against MSAL's shared-preferences token cache: a cached user of the
 * bridge's policy makes Login try silently, any other user leaves it interactive, and Logout
 * removes every cached user. The bridge's private static application is cleared before each test
 * so it is built again for the new activity. Progress is read from log lines under the MSALBridge
 * tag, and Unity's answers under the MicrosoftAuthenticationBridge receiver.
 */
package com.welnerio.mobile.fifa;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnerio.mobile.PluginTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

public class MSALBridgeTest extends PluginTest {

    private static final String RECEIVER = "MicrosoftAuthenticationBridge";
    private SharedPreferences cache;

    /** MSAL's application made afresh for this activity, as at the game's start, with an empty cache. */
    @Before
    public void freshApplication() throws Exception {
        Field application = MSALBridge.class.getDeclaredField("_application");
        application.setAccessible(true);
        application.set(null, null);
        // Writing entries into this file is how a user signed in earlier is set up.
        cache = activity.getSharedPreferences("com.microsoft.identity.client.refreshToken", Context.MODE_PRIVATE);
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A user signed in earlier, as MSAL keeps it: its refresh token for this client and authority host. */
    private void cacheUser(String uid) {
        // client_info holds uid and utid base64url-encoded; the same pair ends the cache key.
        String clientInfo = base64("{\"uid\":\"" + uid + "\",\"utid\":\"tenant\"}");
        // The key joins base64 of environment, client id and uid.utid with '$'; the value repeats
        // them with refresh token rt.
        cache.edit().putString(base64("account.auth.example") + "$" + base64("YOUR_CLIENT_ID") + "$" + base64(uid) + "." + base64("tenant"),
                "{\"client_id\":\"YOUR_CLIENT_ID\",\"client_info\":\"" + clientInfo + "\",\"ver\":\"1\",\"refresh_token\":\"rt\","
                        + "\"environment\":\"account.auth.example\",\"displayable_id\":\"fan@example\"}").commit();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("MSALBridge").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void loginWithoutAUserOfThePolicyIsInteractive() throws Exception {
        cacheUser("fan-b2c_1a_other_policy");
        MSALBridge.Login("de", "DE");
        // The interactive request's extra query carries locale and country from the arguments; the
        // match stops at adobe_mc= so only its start is checked.
        assertTrue(logged("parameters:appview=true&ui_locales=de&campaignId=panini&countryCode=DE&appId=Sticker Album 1.0 (1)&adobe_mc="));
        assertFalse(logged("acquireTokenSilentAsync"));
        // MSAL first fetches the authority's metadata from the sign-in service, which can't be reached here.
        assertTrue(await(RECEIVER, 1).get(0).startsWith("OnLoginError("));
    }

    @Test
    public void loginWithACachedUserOfThePolicyIsSilent() throws Exception {
        cacheUser("fan-b2c_1a_fifa_signuporsignin");
        MSALBridge.Login("de", "DE");
        // The policy's own user takes the silent path, which here fails too and so also answers
        // OnLoginError.
        assertTrue(logged("acquireTokenSilentAsync"));
        assertTrue(await(RECEIVER, 1).get(0).startsWith("OnLoginError("));
    }

    @Test
    public void logoutRemovesEveryCachedUser() {
        MSALBridge.Logout();
        // With an empty cache Logout only logs and returns.
        assertTrue(logged("No users to logout"));

        cacheUser("fan-b2c_1a_fifa_signuporsignin");
        cacheUser("fan-b2c_1a_other_policy");
        MSALBridge.Logout();
        // Each cached user, of any policy, is handed to MSAL's remove.
        assertEquals(2, ShadowLog.getLogsForTag("MSALBridge").stream().filter(log -> log.msg.startsWith("Logout user: ")).count());
        assertTrue(logged("Logout complete"));
        // Logout sends nothing to Unity, even when users were removed.
        assertEquals(Collections.emptyList(), sent(RECEIVER));
    }
}
