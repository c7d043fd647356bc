package com.welnerio.mobile.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welnerio.common.UnityMessenger;
import com.welnerio.mobile.push.registration.RegistrationIntentService;
import com.unity3d.player.UnityPlayer;

/**
 * Bridge called from Unity; results are sent back to the Unity object "GCMReceiver".
 */
public class GcmBridge {
	private static final UnityMessenger unityMessenger = new UnityMessenger("GCMReceiver");
	
	/**
	 * An empty sender ID does nothing. A stored token is reused and sent straight to Unity;
	 * otherwise RegistrationIntentService is started to fetch one.
	 */
	public static void Register(String senderID) {
        // Check if senderId is not empty.
	    if (!senderID.isEmpty()) {
	        // write always the sender ID
            SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
            String prefsSenderId = sharedPreferences.getString("SENDER_ID", "");
            if(!prefsSenderId.equals(senderID)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("SENDER_ID", senderID);
                editor.commit();
            }
	        // check if a token already exists in local storage
            String token = sharedPreferences.getString("TOKEN", "");
            // An empty string is the default when no TOKEN is stored, so it means no token yet.
            if(token.isEmpty()) {
                // Start Android Intent Service to request token
                Intent intent = new Intent(UnityPlayer.currentActivity, RegistrationIntentService.class);
                UnityPlayer.currentActivity.startService(intent); 
            } else {
                // send token to unity
                sendToken(token);
            }
        }
	}

	/**
	 * Passes the token to Unity as "OnRegistered".
	 */
	public static void sendToken(String token) {
		unityMessenger.sendMessage("OnRegistered", token);
	}
}
