/*
 * Tests the bridge between Unity and an AppAuth login: the authorization request it starts, how
 * each activity result reaches Unity, and when a result that arrives before Unity is ready is
 * replayed or dropped. Before each test a browser is installed on the Robolectric device, an HTTPS
 * token endpoint is served from this JVM on a loopback port, and the bridge singleton is cleared
 * and initialized with that endpoint. The endpoint answers only by whether the posted form
 * contains code=good-code, so a test picks success or failure by the code it returns.
 */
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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welnerio.mobile.PluginTest;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Arrays;
import java.util.Collections;

public class AuthenticationBridgeTest extends PluginTest {

    /**
     * The Unity object name under which all answers are read.
     */
    private static final String RECEIVER = "FifaAuthenticationBridge";
    private HttpsServer server;
    private String tokenEndpoint;
    /**
     * Volatile because the server's handler thread reads it after the test thread writes it.
     */
    private volatile String idToken;

    /** A fresh bridge, as at the game's start, initialized by Unity. */
    private void freshBridge() throws Exception {
        // Clearing the private static instance makes the next call build a new bridge, so nothing
        // held by a previous bridge carries over.
        Field instance = AuthenticationBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Launching again gives a new activity and empties Unity's messages, as at a fresh start.
        launch();
        // The JSON of the last argument, country DE, comes back as an extra query parameter of
        // every request, and the token endpoint is the local server.
        AuthenticationBridge.Init("https://login.example/authorize", tokenEndpoint, "album", "secret",
                "com.mibeno.stickeralbum.android:/callback", "{\"country\":\"DE\"}");
    }

    /** A browser on the device, which AppAuth needs, and a token endpoint on this machine. */
    @Before
    public void browserAndFreshBridge() throws Exception {
        // A package with one signature, and an activity whose filter takes browsable http and
        // https VIEW intents, is what the package manager reports as a browser.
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

        // Port 0 lets the system pick a free loopback port, read back below to build the endpoint
        // URL.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        // For a form with code=good-code the handler answers 200 with a token response carrying
        // idToken as read at request time, so a test can set it after the server starts; any other
        // form gets 400 with an invalid_grant error.
        server.createContext("/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean good = form.contains("code=good-code");
            byte[] body = (good ? "{\"access_token\":\"a\",\"token_type\":\"Bearer\",\"expires_in\":60,\"id_token\":\"" + idToken + "\"}"
                    : "{\"error\":\"invalid_grant\",\"error_description\":\"Code expired\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(good ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        tokenEndpoint = "https://127.0.0.1:" + server.getAddress().getPort() + "/token";
        // Adobe unconfigured, so requests carry no adobe_mc until a test configures it.
        MobileCore.appId = null;
        freshBridge();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing the port for the next test's server.
        server.stop(0);
    }

    /**
     * Cached across tests so keytool runs only once per JVM.
     */
    private static SSLContext tls;

    /** TLS with a certificate for 127.0.0.1 that keytool makes once, which the device here trusts. */
    private static SSLContext tls() throws Exception {
        if (tls != null) {
            return tls;
        }
        File store = File.createTempFile("token-server", ".p12");
        // Only the unique name is kept: the empty file is removed so keytool creates the keystore
        // itself at that path.
        store.delete();
        store.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "password").start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as trust store, so clients accept this self-signed certificate.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // The token request goes over HttpsURLConnection, and this default socket factory makes it
        // trust the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return tls = context;
    }

    private static String base64(String json) {
        // ID token segments use unpadded base64url, for example {"alg":"none"} becomes
        // eyJhbGciOiJub25lIn0.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private ShadowActivity.IntentForResult startedLogin() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Every login must be started for a result with the bridge's request code, through
        // AppAuth's AuthorizationManagementActivity.
        assertEquals(AuthenticationBridge.REQUEST_CODE, started.requestCode);
        assertEquals(AuthorizationManagementActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static Uri browserUri(ShadowActivity.IntentForResult started) {
        // The browser intent travels in the authIntent extra; its data is the authorization URL
        // whose query the tests read.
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
        // A plain login has no flow parameter; Register adds flow=register.
        assertNull(login.getQueryParameter("flow"));
        assertNull(login.getQueryParameter("adobe_mc"));

        // Once Adobe is configured, its URL variables are added.
        MobileCore.configureWithAppID("app-1");
        AuthenticationBridge.Register();
        Uri register = browserUri(startedLogin());
        assertEquals("register", register.getQueryParameter("flow"));
        assertEquals("DE", register.getQueryParameter("country"));
        // getQueryParameter decodes the value, so it starts with a literal MCMID=.
        assertTrue(register.getQueryParameter("adobe_mc").startsWith("MCMID="));
    }

    @Test
    public void resultsReachUnity() throws Exception {
        AuthenticationBridge.Login();
        ShadowActivity.IntentForResult started = startedLogin();
        // A cancelled result becomes OnLoginCancel with an empty payload.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("OnLoginCancel()"), sent(RECEIVER));

        AuthorizationException error = AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED;
        // An AppAuth error intent under RESULT_OK becomes OnLoginError with the error's localized
        // message.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, error.toIntent());
        assertEquals("OnLoginError(" + error.getLocalizedMessage() + ")", sent(RECEIVER).get(1));

        // A code is exchanged at Init's token endpoint: a refused one is an error, else the ID token reaches Unity.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        long now = System.currentTimeMillis() / 1000;
        // The started intent carries the serialized request; the response repeats its state, and
        // the token claims fit it: issuer, client id as audience, its nonce and a one-minute
        // validity from now, with header alg none and "none" as third part.
        idToken = base64("{\"alg\":\"none\"}") + "." + base64("{\"iss\":\"https://login.example\",\"sub\":\"fan\",\"aud\":\"album\","
                + "\"iat\":" + now + ",\"exp\":" + (now + 60) + ",\"nonce\":\"" + request.nonce + "\"}") + ".none";
        // The stale code is sent first, then the good one; each exchange answers from a background
        // thread, so await waits for one more message before the next round.
        for (String code : new String[] {"stale-code", "good-code"}) {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new AuthorizationResponse.Builder(request)
                    .setState(request.state).setAuthorizationCode(code).build().toIntent());
            await(RECEIVER, sent(RECEIVER).size() + 1);
        }
        // The error_description of the 400 body is what Unity receives.
        assertEquals("OnLoginError(Code expired)", sent(RECEIVER).get(2));
        assertEquals("OnLoginSuccess(" + idToken + ")", sent(RECEIVER).get(3));
    }

    @Test
    public void readyReplaysAnEarlyResultOnce() {
        // A result that arrives before Ready is held, not sent.
        activity.onActivityResult(AuthenticationBridge.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), sent(RECEIVER));
        AuthenticationBridge.Ready();
        // Ready twice still yields one OnLoginCancel: the held result is replayed only once.
        AuthenticationBridge.Ready();
        assertEquals(Arrays.asList("OnLoginCancel()"), sent(RECEIVER));
    }

    @Test
    public void loginAndLogoutDropAnEarlyResult() throws Exception {
        activity.onActivityResult(AuthenticationBridge.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // Logout drops the held result, so the later Ready sends nothing.
        AuthenticationBridge.Logout();
        AuthenticationBridge.Ready();
        assertEquals(Collections.emptyList(), sent(RECEIVER));

        // A new bridge, so the second case starts with nothing held.
        freshBridge();
        activity.onActivityResult(AuthenticationBridge.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // Login drops the held result the same way.
        AuthenticationBridge.Login();
        AuthenticationBridge.Ready();
        assertEquals(Collections.emptyList(), sent(RECEIVER));
    }
}
