/*
 * Stand-in for Unity's UnityPlayer (the engine, which is not rebuilt here). The activity that
 * creates a player becomes currentActivity. UnitySendMessage logs each message for the game and
 * keeps it in messages, so a run or a test can read what the plug-in sent to Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {

    public static volatile Activity currentActivity;

    /** Each message as {receiver, method, payload}, in the order sent. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public void quit() {
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }

    public static void UnitySendMessage(String receiver, String method, String payload) {
        Log.i("Unity", receiver + "." + method + "(" + payload + ")");
        messages.add(new String[] {receiver, method, payload});
    }
}
