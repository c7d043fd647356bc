/*
 * Part of the stand-in for the Adobe Experience Platform SDK (a marketing service, not served
 * here); MobileCore keeps what it is told.
 */
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
}
