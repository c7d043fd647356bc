package com.welnerio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Does Unity's part: launches the game's activity as Android would, and reads what the plug-in
 * sends back to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {

    protected ActivityController<AndroidPlugin> controller;
    protected AndroidPlugin activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(AndroidPlugin.class).setup();
        activity = controller.get();
        UnityPlayer.messages.clear();
    }

    /** What reached the Unity object receiver, as "Method(payload)". */
    protected static List<String> sent(String receiver) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            if (message[0].equals(receiver)) {
                sent.add(message[1] + "(" + message[2] + ")");
            }
        }
        return sent;
    }

    /** Waits up to ten seconds for count answers, from background work, to reach receiver. */
    protected static List<String> await(String receiver, int count) throws InterruptedException {
        for (int i = 0; i < 200 && sent(receiver).size() < count; i++) {
            Thread.sleep(50);
        }
        return sent(receiver);
    }
}
