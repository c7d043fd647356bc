/*
 * Drives an OpenID Connect authorization-code login for Unity through AppAuth and reports the
 * outcome to the Unity object FifaAuthenticationBridge. Static entry points called from Unity
 * forward to one lazily created instance. Init stores endpoints, client credentials and extra
 * parameters. Login or Register first asks Adobe Identity for URL variables to merge in, then
 * starts the browser flow on the current activity. The browser result comes back through
 * onActivityResult and is handled at once when ready is set, or held in pendingResult until Ready
 * replays it. A returned code is exchanged for tokens with the client secret, and Unity gets the
 * ID token, an error or a cancel; onCreate must run before any login because it creates the
 * AuthorizationService.
 */
package com.welnerio.mobile.fifa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.adobe.marketing.mobile.AdobeCallbackWithError;
import com.adobe.marketing.mobile.AdobeError;
import com.adobe.marketing.mobile.Identity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnerio.common.UnityMessenger;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserDenyList;
import net.openid.appauth.browser.Browsers;
import net.openid.appauth.browser.VersionRange;
import net.openid.appauth.browser.VersionedBrowserMatcher;

public class AuthenticationBridge extends PluginWrapper
{
    private static final boolean Debug = false;

    private static final String TAG = "FifaAuthentication";
    private static final String UNITY_RECEIVER = "FifaAuthenticationBridge";
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result that
     * carries another code.
     */
    public static final int REQUEST_CODE = 786458;
    /**
     * One messenger for every message sent to Unity here, including those sent from inside the
     * AppAuth and Adobe callbacks.
     */
    private static final UnityMessenger unity = new UnityMessenger(UNITY_RECEIVER);
    private static final Gson gson = new Gson();
    /**
     * Runtime type Gson needs so Init can read the extra parameters as a map of string to string.
     */
    private static final Type mapType = new TypeToken<Map<String, String>>(){}.getType();
    private static AuthenticationBridge instance;

    /**
     * Keeps one browser result that arrived before ready was set; a second result arriving before
     * Ready replaces the first.
     */
    private class PendingResult {
        private int resultCode;
        private Intent data;

        public PendingResult(final int resultCode, final Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * Created in onCreate and used both to build the browser intent and to run the token request,
     * so it must exist before Login.
     */
    private AuthorizationService authService;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String clientId;
    private String clientSecret;
    private String redirectUri;
    /**
     * Parsed from Init's JSON and copied for each login, so per-login additions such as flow never
     * change the stored map.
     */
    private Map<String,String> additionalParameters;
    /**
     * Gates onActivityResult: while false, results are held in pendingResult; Ready and doLogin
     * both set it.
     */
    private boolean ready = false;
    private PendingResult pendingResult = null;
    private Main mainApp;

    // MARK: Plugin Interface

    private AuthenticationBridge() {
        // singleton
    }

    /**
     * Creates the instance on first call; the static entry points all go through here, so they
     * share one object's stored configuration and state.
     */
    public static AuthenticationBridge getInstance() {
        if (instance == null) {
            instance = new AuthenticationBridge();
        }

        return instance;
    }

    public static void Init(
            String authorizationEndpoint,
            String tokenEndpoint,
            String clientId,
            String clientSecret,
            String redirectUri,
            String additionalParameters)
    {
        // Expects a JSON object whose values are strings, e.g. {"a":"1","b":"2"} becomes a→1, b→2,
        // which each login sends as extra authorization parameters.
        Map<String, String> additionalParams = gson.fromJson(additionalParameters, mapType);
        getInstance().doInit(authorizationEndpoint, tokenEndpoint, clientId, clientSecret, redirectUri, additionalParams);
    }

    public static void Ready()
    {
        getInstance().doReady();
    }

    public static void Login()
    {
        // Null means no flow parameter is added, unlike Register, which sends flow=register.
        getInstance().doLogin(null);
    }

    public static void Register()
    {
        getInstance().doLogin("register");
    }

    public static void Logout()
    {
        getInstance().doLogout();
    }

    @Override
    public void initialize(final Main mainApp)
    {
        this.mainApp = mainApp;
    }

    @Override
    public void onCreate()
    {
        // The context comes from the Main host stored in initialize, so initialize must have run
        // first.
        Context context = this.mainApp.getCurrentContext();

        AppAuthConfiguration config = new AppAuthConfiguration.Builder()
                .setBrowserMatcher(new BrowserDenyList(
                    // Samsung Internet up to version 5.3 is not used for the login.
                    new VersionedBrowserMatcher(
                        Browsers.SBrowser.PACKAGE_NAME,
                        Browsers.SBrowser.SIGNATURE_SET,
                        true,
                            VersionRange.atMost("5.3")
                    )
                ))
                .build();

        this.authService = new AuthorizationService(context, config);

    }

    @Override
    public void onDestroy()
    {
        this.authService.dispose();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only the login request code is acted on; a result is handled now if ready is set,
        // otherwise kept for Ready.
        if (requestCode == REQUEST_CODE)
        {
            if (ready) {
                handleResult(resultCode, data);
            } else {
                pendingResult = new PendingResult(resultCode, data);
            }
        }
    }

    // MARK: Instance

    private void doInit(
            String authorizationEndpoint,
            String tokenEndpoint,
            String clientId,
            String clientSecret,
            String redirectUri,
            Map<String, String> additionalParameters)
    {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.additionalParameters = additionalParameters;
    }

    private void doReady()
    {
        this.ready = true;

        // The held result is taken and the field cleared before handling, so it is handled at most
        // once.
        if (this.pendingResult != null) {
            PendingResult result = this.pendingResult;
            this.pendingResult = null;
            handleResult(result.getResultCode(), result.getData());
        }
    }

    private void doLogin(String flow)
    {
        // Starting a login marks the bridge ready and drops any stale held result, so this login's
        // result is handled as soon as it returns.
        this.ready = true;
        this.pendingResult = null;

        // Endpoints come straight from Init; no discovery document is fetched.
        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                Uri.parse(this.authorizationEndpoint), // authorization endpoint
                Uri.parse(this.tokenEndpoint)); // token endpoint

        // Fresh copy of the configured parameters, so adding flow or Adobe values never alters
        // them for later logins.
        final Map<String,String> params = new HashMap<>(this.additionalParameters);

        if (flow != null) {
            params.put("flow", flow);
        }

        // Adobe's URL variables arrive asynchronously; the authorization request is built and
        // launched only inside this callback, on either path.
        Identity.getUrlVariables(new AdobeCallbackWithError<String>() {

            @Override
            public void fail(AdobeError adobeError) {
                // On failure the login still goes ahead, with only the configured parameters and
                // any flow value.
                Log.e(TAG, "failed to add Adobe parameters: " + adobeError.getErrorName());

                // Code flow with scope openid and prompt=login, so the provider is asked to show
                // its login screen and return a code that can be traded for an ID token.
                AuthorizationRequest authorizationRequest = new AuthorizationRequest.Builder(
                        serviceConfig,
                        AuthenticationBridge.this.clientId,
                        ResponseTypeValues.CODE,
                        Uri.parse(AuthenticationBridge.this.redirectUri))
                        .setScope("openid")
                        .setPrompt("login")
                        .setAdditionalParameters(params)
                        .build();

                Intent authorizationRequestIntent = AuthenticationBridge.this.authService.getAuthorizationRequestIntent(authorizationRequest);

                Activity unityActivity = AuthenticationBridge.this.mainApp.getCurrentActivity();

                // The browser result returns as an activity result with REQUEST_CODE and is picked
                // up in onActivityResult.
                unityActivity.startActivityForResult(authorizationRequestIntent, REQUEST_CODE);
            }

            @Override
            public void call(String queryString) {
                // Adobe variables are merged first and the configured parameters put again after,
                // so on a key clash the configured value is sent; e.g. if both carry x, the
                // configured x wins, and a configured flow key would also replace the flow value
                // set above.
                Map<String, String> adobeParams = extractQueryParameters(queryString);
                params.putAll(adobeParams);
                params.putAll(AuthenticationBridge.this.additionalParameters);

                // Same request as the failure path, differing only in the merged parameters.
                AuthorizationRequest authorizationRequest = new AuthorizationRequest.Builder(
                        serviceConfig,
                        AuthenticationBridge.this.clientId,
                        ResponseTypeValues.CODE,
                        Uri.parse(AuthenticationBridge.this.redirectUri))
                        .setScope("openid")
                        .setPrompt("login")
                        .setAdditionalParameters(params)
                        .build();

                Intent authorizationRequestIntent = AuthenticationBridge.this.authService.getAuthorizationRequestIntent(authorizationRequest);

                Activity unityActivity = AuthenticationBridge.this.mainApp.getCurrentActivity();

                unityActivity.startActivityForResult(authorizationRequestIntent, REQUEST_CODE);
            }
        });
    }

    private void handleResult(final int resultCode, final Intent intent)
    {
        // A cancelled activity result is reported as a cancel without reading the intent.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "onActivityResult -> cancelled");
            unity.sendMessage("OnLoginCancel");
            return;
        }

        AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(intent);
        AuthorizationException exception = AuthorizationException.fromIntent(intent);

        // A response carrying a code takes priority over any exception, and only then is the token
        // exchange started.
        if (authResponse != null && authResponse.authorizationCode != null) {
            exchangeAuthorizationCode(authResponse);
        } else if (exception != null) {
            Log.e(TAG, "onActivityResult, exception: " + exception.getMessage());
            unity.sendMessage("OnLoginError", exception.getLocalizedMessage());
        } else {
            Log.e(TAG, "onActivityResult, unknown failure");
            unity.sendMessage("OnLoginCancel");
        }
    }

    private void exchangeAuthorizationCode(AuthorizationResponse authResponse)
    {
        // Trades the code for tokens, authenticating the client with HTTP Basic and the stored
        // secret; the callback below reports the outcome to Unity.
        authService.performTokenRequest(
                authResponse.createTokenExchangeRequest(),
                new ClientSecretBasic(this.clientSecret),
                new AuthorizationService.TokenResponseCallback()
        {
            @Override
            public void onTokenRequestCompleted(@Nullable TokenResponse response, @Nullable AuthorizationException ex)
            {
                if (response != null) {
                    // Only the ID token is passed to Unity; the other tokens in the response are
                    // not kept.
                    String idToken = response.idToken;
                    unity.sendMessage("OnLoginSuccess", idToken);
                } else if (ex != null) {
                    Log.e(TAG, "exchangeAuthorizationCode, exception: " + ex.getMessage());
                    unity.sendMessage("OnLoginError", ex.getLocalizedMessage());
                } else {
                    Log.e(TAG, "exchangeAuthorizationCode, unknown failure");
                    unity.sendMessage("OnLoginCancel");
                }
            }
        });
    }

    // Logout from service

    private void doLogout()
    {
        // A result held for Ready belongs to the login that is ended here, so it is dropped.
        this.pendingResult = null;
    }

    // MARK: Utils

    private static Map<String, String> extractQueryParameters(String queryParams)
    {
        Map<String, String> parameters = new HashMap<String, String>();

        try
        {
            // Splits on & and then on the first = only, URL-decoding both parts; e.g.
            // "a=1&b=x%3Dy&c" gives a→1, b→x=y, c→"", and a repeated key keeps its last value.
            String[] queryParamsArray = queryParams.split("&");

            for (String param : queryParamsArray)
            {
                String[] keyValue = param.split("=", 2);
                String key = URLDecoder.decode(keyValue[0], "UTF-8");
                String value = "";
                if (keyValue.length > 1) {
                    value = URLDecoder.decode(keyValue[1], "UTF-8");
                }
                parameters.put(key, value);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // When this exception is caught, the pairs decoded so far are returned.
            Log.e(TAG, "Extracting query params failed", e);
        }

        return parameters;
    }

}
