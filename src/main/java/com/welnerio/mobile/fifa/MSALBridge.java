/*
 * Connects Unity to MSAL sign-in. Login looks for a cached user that matches the policy and tries
 * a silent token request. If no user matches, or the silent request needs user interaction, it
 * starts the interactive flow instead. Each outcome reaches the Unity object named by
 * UNITY_RECEIVER as OnLoginSuccess with the ID token, OnLoginCancel, or OnLoginError with the
 * error text. A single lazily built PublicClientApplication is shared by every call. The host
 * activity must forward onActivityResult so that the interactive flow can finish.
 */
package com.welnerio.mobile.fifa;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.adobe.mobile.Visitor;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.Logger;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.MsalUiRequiredException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;
import com.welnerio.common.UnityMessenger;
import com.welnerio.mobile.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class MSALBridge {
    /**
     * Filled by getAuthority with the tenant first and the policy second.
     */
    private static final String ENDPOINT = "https://account.auth.example/tfp/%s/%s";
    /**
     * Built on first use by getApplication and reused by Login, Logout and onActivityResult for
     * the life of the process.
     */
    private static PublicClientApplication _application;
    private static final UnityMessenger unity = new UnityMessenger(MSALBridge.UNITY_RECEIVER);
    private static final String TAG = "MSALBridge";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Used twice: in the authority path, and lowercased to pick the matching cached user in
     * getUserByPolicy.
     */
    private static final String POLICY = "B2C_1A_FIFA_SignUpOrSignIn";
    private static final String TENANT_NAME = "tenant.example";
    private static final String CAMPAIGN = "panini";
    /**
     * Treated as a comma-separated list and split into an array before each request.
     */
    private static final String SCOPES = "https://tenant.example/api/read";
    private static final String UNITY_RECEIVER = "MicrosoftAuthenticationBridge";
    /**
     * Keeps setup from resetting the MSAL logger level on every call.
     */
    private static boolean setupDone = false;
    /**
     * The request code under which MSAL starts its interactive flow.
     */
    private static final int MSAL_REQUEST_CODE = 1001;

    /**
     * Locale and country only reach the interactive request's extra parameters. The silent path
     * carries them so its fallback can use them. Exceptions thrown synchronously here go to Unity
     * as OnLoginError, and asynchronous results arrive through the callbacks.
     */
    public static void Login(String locale, String country) {
        setup();
        Log.d(TAG, "Login");
        try {
            List<User> users = getApplication().getUsers();
            // A null result means no cached user matches the policy, so the interactive flow runs.
            User user = getUserByPolicy(users, POLICY);
            if (user != null) {
                startAcquireTokenSilent(locale, country, user);
            } else {
                startAcquireToken(locale, country);
            }
        } catch (Exception ce) {
            onError(ce.toString());
        }
    }

    /**
     * Removes every cached user, whatever its policy. Failures are only logged, and Unity gets no
     * message from this method.
     */
    public static void Logout() {
        setup();
        Log.d(TAG, "Logout");
        try {
            List<User> users = getApplication().getUsers();
            if (users.size() == 0) {
                Log.d(TAG, "No users to logout");
                return;
            }
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                Log.d(TAG, "Logout user: " + user.toString());
                getApplication().remove(user);
            }
            Log.d(TAG, "Logout complete");
        } catch (Exception ce) {
            Log.w(TAG, ce.toString());
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host forwards every result, but MSAL throws on any request code except its own.
        if (requestCode != MSAL_REQUEST_CODE) {
            return;
        }
        PublicClientApplication app = getApplication();
        app.handleInteractiveRequestRedirect(requestCode, resultCode, data);
    }

    private static void setup() {
        if (!setupDone) {
            Logger.getInstance().setLogLevel(Logger.LogLevel.VERBOSE);
            setupDone = true;
        }
    }

    /**
     * Needs UnityPlayer.currentActivity to exist on the first call, because its application
     * context builds the client. Authority validation is switched off for this client.
     */
    private static PublicClientApplication getApplication() {
        if (_application == null) {
            String authority = getAuthority();
            Log.d(TAG, "Build application YOUR_CLIENT_ID, authority: " + authority);
            _application = new PublicClientApplication(UnityPlayer.currentActivity.getApplicationContext(), CLIENT_ID, authority);
            _application.setValidateAuthority(false);
        }
        return _application;
    }

    private static String getAuthority() {
        return String.format(ENDPOINT, TENANT_NAME, POLICY);
    }

    /**
     * Passes an empty login hint and the query built from locale and country. Its callback reports
     * every error straight to Unity, with no further fallback.
     */
    private static void startAcquireToken(String locale, String country) {
        String[] scopes = SCOPES.split(",");
        String extraParameters = buildExtraParameters(locale, country);
        Log.d(TAG, "acquireToken: " + join(scopes) + ", parameters:" + extraParameters);
        PublicClientApplication application = getApplication();
        application.acquireToken(UnityPlayer.currentActivity, scopes, "", null, extraParameters, getAuthInteractiveCallback());
    }

    /**
     * The false argument asks for the cached token without forcing a refresh. An error that
     * requires UI comes back through the callback and switches to startAcquireToken.
     */
    private static void startAcquireTokenSilent(String locale, String country, User user) {
        String authority = getAuthority();
        String[] scopes = SCOPES.split(",");
        Log.d(TAG, "acquireTokenSilentAsync: authority: " + authority + ", scope:" + join(scopes) + ", user: " + user);
        PublicClientApplication application = getApplication();
        application.acquireTokenSilentAsync(scopes, user, authority, false, getAuthSilentCallback(locale, country));
    }

    /**
     * Builds the query string, for example locale "en" and country "US" give
     * "appview=true&ui_locales=en&campaignId=panini&countryCode=US". The appId and Adobe parts
     * follow, each in its own try block, so a failure drops only that part.
     */
    private static String buildExtraParameters(String locale, String country) {
        StringBuilder query = new StringBuilder();
        query.append("appview=true");
        query.append("&ui_locales=" + locale);
        query.append("&campaignId=panini");
        query.append("&countryCode=" + country);
        try {
            Context ctx = AndroidPlugin.getContext();
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
            // getApplicationLabel returns a CharSequence, so it is cast. A null label becomes an
            // empty name.
            String appName = pm.getApplicationLabel(ai) != null ? (String) pm.getApplicationLabel(ai) : "";
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            // Example: label "Album", versionName "1.2", versionCode 12 give "Album 1.2 (12)".
            String ver = appName + " " + pi.versionName + " (" + pi.versionCode + ")";
            query.append("&appId=" + ver);
        } catch (Exception ce) {
            Log.w(TAG, "Couldn't build appID: " + ce.toString());
        }
        try {
            // Let the Adobe SDK append its visitor parameters to a dummy URL, then keep only the appended part.
            String baseUrl = "fifastwc://msal?trick";
            String adobe = Visitor.appendToURL(baseUrl);
            // Only when the returned URL still begins with the base is the remaining suffix
            // appended. Otherwise no visitor parameters are added.
            if (adobe.startsWith(baseUrl)) {
                query.append(adobe.substring(baseUrl.length()));
            }
        } catch (Exception ce) {
            Log.w(TAG, "Couldn't append Adobe Visitor ID: " + ce.toString());
        }
        return query.toString();
    }

    /**
     * Captures locale and country so that the fallback to the interactive flow can rebuild the
     * extra parameters.
     */
    private static AuthenticationCallback getAuthSilentCallback(final String locale, final String country) {
        return new AuthenticationCallback() {
            public void onSuccess(AuthenticationResult authenticationResult) {
                MSALBridge.onSuccess(authenticationResult);
            }

            public void onError(MsalException exception) {
                // A UI-required error means the cached user cannot get a token silently. Every
                // other error is reported to Unity.
                if (exception instanceof MsalUiRequiredException) {
                    MSALBridge.startAcquireToken(locale, country);
                } else {
                    MSALBridge.onError(exception.toString());
                }
            }

            public void onCancel() {
                MSALBridge.onCancel();
            }
        };
    }

    private static AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            public void onSuccess(AuthenticationResult authenticationResult) {
                MSALBridge.onSuccess(authenticationResult);
            }

            public void onError(MsalException exception) {
                MSALBridge.onError(exception.toString());
            }

            public void onCancel() {
                MSALBridge.onCancel();
            }
        };
    }

    /**
     * The scope is only logged. Unity receives the ID token, not the access token.
     */
    private static void onSuccess(AuthenticationResult authenticationResult) {
        String msg = "Authentication successful, scope:" + join(authenticationResult.getScope());
        Log.d(TAG, msg);
        unity.sendMessage("OnLoginSuccess", authenticationResult.getIdToken());
    }

    private static void onCancel() {
        Log.w(TAG, "Authentication cancelled");
        unity.sendMessage("OnLoginCancel");
    }

    private static void onError(String error) {
        Log.e(TAG, "Error: " + error);
        unity.sendMessage("OnLoginError", error);
    }

    /**
     * Splits each user identifier on '.', base64url-decodes the first segment and searches it for
     * the lowercased policy. The first match wins. An empty list or no match returns null.
     */
    private static User getUserByPolicy(List<User> users, String policy) {
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            String base64UrlDecoded = base64UrlDecode(user.getUserIdentifier().split("\\.")[0]);
            if (base64UrlDecoded.contains(policy.toLowerCase())) {
                return user;
            }
        }
        return null;
    }

    /**
     * The bytes are read as UTF-8, and the text stays empty if that encoding is unavailable. A
     * malformed input makes Base64.decode throw, which reaches Login's catch.
     */
    private static String base64UrlDecode(String s) {
        byte[] decoded = Base64.decode(s, Base64.URL_SAFE);
        String text = "";
        try {
            text = new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Joins the parts with commas, so {"a","b"} gives "a,b" and an empty array gives "".
     */
    private static String join(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
