/*
 * Part of the stand-in for the Adobe Experience Platform SDK (a marketing service, not served
 * here); MobileCore keeps what it is told.
 */
package com.adobe.marketing.mobile;

public class AdobeError {

    private final String errorName;

    public AdobeError(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorName() {
        return errorName;
    }

    @Override
    public String toString() {
        return errorName;
    }
}
