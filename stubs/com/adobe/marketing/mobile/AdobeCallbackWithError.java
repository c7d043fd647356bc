/*
 * Part of the stand-in for the Adobe Experience Platform SDK (a marketing service, not served
 * here); MobileCore keeps what it is told.
 */
package com.adobe.marketing.mobile;

public interface AdobeCallbackWithError<T> extends AdobeCallback<T> {

    void fail(AdobeError error);
}
