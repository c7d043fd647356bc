/*
 * Part of the stand-in for the Adobe Experience Platform SDK (a marketing service, not served
 * here); MobileCore keeps what it is told.
 */
package com.adobe.marketing.mobile;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Answers from its state: once MobileCore is configured with an app id, with URL variables made
 * from a visitor id that it created and the time; before that, it fails.
 */
public class Identity {

    private static final String VISITOR_ID = UUID.randomUUID().toString().replace("-", "");

    public static void registerExtension() throws InvalidInitException {
        MobileCore.extensions.add("Identity");
    }

    public static void getUrlVariables(AdobeCallbackWithError<String> callback) {
        if (MobileCore.appId == null) {
            callback.fail(new AdobeError("NOT_CONFIGURED"));
            return;
        }
        String variables = "MCMID=" + VISITOR_ID + "|TS=" + System.currentTimeMillis() / 1000;
        callback.call("adobe_mc=" + URLEncoder.encode(variables, StandardCharsets.UTF_8));
    }

    public static void appendVisitorInfoForURL(final String url, final AdobeCallbackWithError<String> callback) {
        getUrlVariables(new AdobeCallbackWithError<String>() {
            @Override
            public void fail(AdobeError error) {
                callback.fail(error);
            }

            @Override
            public void call(String variables) {
                callback.call(url + (url.contains("?") ? "&" : "?") + variables);
            }
        });
    }
}
