package com.welnerio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welnerio.mobile.adobe.AdobeBridge;
import com.welnerio.mobile.firebase.FirebaseBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part once: launches the game's activity as Android would, makes a few of the calls
 * that Unity's scripts make, and prints what the plug-in sends back to Unity. Not a test; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        Robolectric.buildActivity(AndroidPlugin.class).setup();

        FirebaseBridge.PollMessagingStatus();
        AdobeBridge.Init();
        AdobeBridge.Start("album-app");
        AdobeBridge.EnrichUrl("https://shop.example/stickers");
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] message : UnityPlayer.messages) {
            System.out.println("to Unity: " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }
}
