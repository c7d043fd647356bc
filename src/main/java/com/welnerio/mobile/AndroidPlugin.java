/*
 * Hosts the Unity player as the app's activity and passes each Android lifecycle callback on to a
 * registry of plugins. onCreate builds the registry with this activity as its Main, registers the
 * singleton plugins and then calls the registry's onCreate. Each later lifecycle override first
 * runs the Unity superclass method and then forwards to the registry, so plugins get each event
 * after Unity does. Activity results also go to two static handlers outside the registry. New
 * intents that carry a push message id are relayed to the Firebase forwarding service.
 */
package com.welnerio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.welnerio.appinfo.IntentInfo;
import com.welnerio.mobile.adobe.AdobeBridge;
import com.welnerio.mobile.fifa.AuthenticationBridge;
import com.welnerio.mobile.fifa.MSALBridge;
import com.welnerio.mobile.firebase.FirebaseBridge;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginRegistry;
import com.welnerio.mobile.video.Bridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity that offers the extension points needed by plugins.
 */
public class AndroidPlugin extends UnityPlayerActivity implements Main {

    private static final String TAG = AndroidPlugin.class.getCanonicalName();

    /**
     * Created in onCreate, and every other lifecycle override dereferences it, so they rely on
     * onCreate having run first.
     */
    private PluginRegistry pluginRegistry;

    /**
     * The application context, for callers that have no activity at hand.
     */
    public static Context getContext() {

        // Depends on Unity having set currentActivity. It is static so callers without an instance
        // can reach a context.
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // If a Unity player already exists when onCreate runs, it is quit and cleared before
        // super.onCreate sets up the activity, so the old player does not stay live alongside the
        // new one.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        pluginRegistry = new PluginRegistry(this);

        // All plugins are registered before pluginRegistry.onCreate, so each one listed here is
        // already present when the create event is dispatched.
        pluginRegistry.registerPlugin(IntentInfo.getInstance());
        pluginRegistry.registerPlugin(ImmersiveMode.getInstance());
        pluginRegistry.registerPlugin(PlayServices.getInstance());
        pluginRegistry.registerPlugin(AuthenticationBridge.getInstance());
        pluginRegistry.registerPlugin(FirebaseBridge.getInstance());
        pluginRegistry.registerPlugin(Bridge.getInstance());
        pluginRegistry.registerPlugin(AdobeBridge.getInstance());

        pluginRegistry.onCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // If push notification contained data payload, forward them to Firebase Messaging Service

        Bundle extras = intent.getExtras();

        // setIntent also sits inside this block, so an intent without extras does not replace the
        // activity's current intent.
        if (extras != null) {

            String googleMessageId = extras.getString("google.message_id");
            String messageId = extras.getString("google.message_id");

            // Falls back to the plain message_id key when the google-prefixed key is absent.
            if (messageId == null) {
                messageId = extras.getString("message_id");
            }

            if (googleMessageId != null || messageId != null) {

                Intent forwardingServiceIntent = new Intent(this, MessageForwardingService.class);

                // The forwarded intent carries the original extras and data under the RECEIVE
                // action, so the Firebase service can handle it like a delivered message.
                forwardingServiceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                forwardingServiceIntent.putExtras(intent);
                forwardingServiceIntent.setData(intent.getData());

                startService(forwardingServiceIntent);
            }

            // Later getIntent calls return this intent instead of the launch intent.
            setIntent(intent);
        }
    }

    @Override
    public Context getCurrentContext() {

        // Returns the application context, not this activity.
        return getApplicationContext();
    }

    @Override
    public Activity getCurrentActivity() {

        // Returns Unity's static current activity, which is not necessarily this instance.
        return UnityPlayer.currentActivity;
    }

    @Override
    public void onStart() {

        super.onStart();
        pluginRegistry.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();
        pluginRegistry.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        pluginRegistry.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
        pluginRegistry.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        pluginRegistry.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {

        super.onWindowFocusChanged(focused);
        pluginRegistry.onWindowFocusChanged(focused);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        pluginRegistry.onActivityResult(requestCode, resultCode, data);
        // Every result also goes to these static handlers. NativeShare checks the request code
        // itself and ignores any code other than its own share request.
        NativeShare.onActivityResult(requestCode, resultCode, data);
        MSALBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pluginRegistry.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
