/*
 * Forwards each message, a method name and a string payload, to the Unity object named at
 * construction through UnityPlayer.UnitySendMessage; the payload-less form sends an empty string.
 */
package com.welnerio.common;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to one Unity object, the receiver.
 */
public class UnityMessenger {

    private final String receiver;

    public UnityMessenger(String receiver) {
        this.receiver = receiver;
    }

    public void sendMessage(String method) {
        sendMessage(method, "");
    }

    public void sendMessage(String method, String payload) {
        UnityPlayer.UnitySendMessage(receiver, method, payload);
    }
}
