package com.welnerio.mobile.fifa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.adobe.marketing.mobile.MobileCore;
import com.welnerio.mobile.PluginTest;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

public class AuthenticationBridgeTest extends PluginTest {

    private static final String RECEIVER = "FifaAuthenticationBridge";
    private String tokenEndpoint;

    /** A fresh bridge, as at the game's start, initialized by Unity. */
    private void freshBridge() throws Exception {
        Field instance = AuthenticationBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        launch();
        AuthenticationBridge.Init("https://login.example/authorize", tokenEndpoint, "album", "secret",
                "com.mibeno.stickeralbum.android:/callback", "{\"country\":\"DE\"}");
    }

    /** A browser on the device, which AppAuth needs, and a token endpoint on this machine. */
    @Before
    public void browserAndFreshBridge() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("c0ffee")};
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, "org.example.browser.Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(component, filter);

        // Nothing listens on this port of this machine, so the code exchange fails there.
        try (ServerSocket socket = new ServerSocket(0)) {
            tokenEndpoint = "https://127.0.0.1:" + socket.getLocalPort() + "/token";
        }
        MobileCore.appId = null;
        freshBridge();
    }

    private ShadowActivity.IntentForResult startedLogin() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthenticationBridge.REQUEST_CODE, started.requestCode);
        assertEquals(AuthorizationManagementActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static Uri browserUri(ShadowActivity.IntentForResult started) {
        return ((Intent) started.intent.getParcelableExtra("authIntent")).getData();
    }

    @Test
    public void loginAndRegisterOpenTheAuthorizationRequest() {
        AuthenticationBridge.Login();
        Uri login = browserUri(startedLogin());
        assertEquals("login.example", login.getHost());
        assertEquals("album", login.getQueryParameter("client_id"));
        assertEquals("code", login.getQueryParameter("response_type"));
        assertEquals("openid", login.getQueryParameter("scope"));
        assertEquals("login", login.getQueryParameter("prompt"));
        assertEquals("DE", login.getQueryParameter("country"));
        assertNull(login.getQueryParameter("flow"));
        assertNull(login.getQueryParameter("adobe_mc"));

        // Once Adobe is configured, its URL variables are added.
        MobileCore.configureWithAppID("app-1");
        AuthenticationBridge.Register();
        Uri register = browserUri(startedLogin());
        assertEquals("register", register.getQueryParameter("flow"));
        assertEquals("DE", register.getQueryParameter("country"));
        assertTrue(register.getQueryParameter("adobe_mc").startsWith("MCMID="));
    }

    @Test
    public void resultsReachUnity() throws Exception {
        AuthenticationBridge.Login();
        ShadowActivity.IntentForResult started = startedLogin();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("OnLoginCancel()"), sent(RECEIVER));

        AuthorizationException error = AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED;
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, error.toIntent());
        assertEquals("OnLoginError(" + error.getLocalizedMessage() + ")", sent(RECEIVER).get(1));

        // A code is exchanged at Init's token endpoint, where nothing answers here.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        assertEquals(tokenEndpoint, request.configuration.tokenEndpoint.toString());
        Intent response = new AuthorizationResponse.Builder(request).setState(request.state)
                .setAuthorizationCode("code-1").build().toIntent();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, response);
        assertTrue(await(RECEIVER, 3).get(2).startsWith("OnLoginError("));
    }

    @Test
    public void readyReplaysAnEarlyResultOnce() {
        activity.onActivityResult(AuthenticationBridge.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), sent(RECEIVER));
        AuthenticationBridge.Ready();
        AuthenticationBridge.Ready();
        assertEquals(Arrays.asList("OnLoginCancel()"), sent(RECEIVER));
    }

    @Test
    public void loginAndLogoutDropAnEarlyResult() throws Exception {
        activity.onActivityResult(AuthenticationBridge.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        AuthenticationBridge.Logout();
        AuthenticationBridge.Ready();

        freshBridge();
        activity.onActivityResult(AuthenticationBridge.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        AuthenticationBridge.Login();
        AuthenticationBridge.Ready();
        assertEquals(Collections.emptyList(), sent(RECEIVER));
    }
}
