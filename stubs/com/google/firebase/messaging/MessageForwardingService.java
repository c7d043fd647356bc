/*
 * Stand-in for the Firebase Unity SDK's MessageForwardingService (not served here): it takes each
 * push intent that the activity forwards and keeps it in received, where the Firebase Unity SDK
 * would hand it to the game's messaging listener.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageForwardingService extends Service {

    public static final List<Intent> received = new CopyOnWriteArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            received.add(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
