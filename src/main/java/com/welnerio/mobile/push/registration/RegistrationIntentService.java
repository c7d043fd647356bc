package com.welnerio.mobile.push.registration;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;
import com.welnerio.common.DebugLogger;
import com.welnerio.mobile.push.GcmBridge;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Gets a GCM token for the sender ID that GcmBridge stored, stores it as TOKEN beside it and sends
 * it to Unity.
 */
public class RegistrationIntentService extends IntentService {

    private static DebugLogger logger = new DebugLogger(RegistrationIntentService.class.getSimpleName());

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same preferences that GcmBridge.Register writes.
        SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
        String senderID = sharedPreferences.getString("SENDER_ID", "");
        try {
            String token = InstanceID.getInstance(this).getToken(senderID, "GCM");
            sharedPreferences.edit().putString("TOKEN", token).commit();
            GcmBridge.sendToken(token);
        } catch (IOException e) {
            logger.Log("Registration failed: " + e);
        }
    }
}
