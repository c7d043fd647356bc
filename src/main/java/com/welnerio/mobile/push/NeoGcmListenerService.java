/*
 * Receives push messages from Google Cloud Messaging, logs the sender and payload, and passes the
 * payload bundle to NeoNotificationManager.sendNotification, which turns it into a system
 * notification.
 */
package com.welnerio.mobile.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.welnerio.common.DebugLogger;

public class NeoGcmListenerService extends GcmListenerService {

    private static DebugLogger logger = new DebugLogger (NeoGcmListenerService.class.getSimpleName());

    @Override
    public void onMessageReceived(String from, Bundle data) {
        logger.Log("Message Received: from=" + from + " data=" + data.toString());

        NeoNotificationManager.sendNotification(this, data);
    }
}
