/*
 * Reports to the Unity object FirebaseMessagingManager whether the app may show notifications.
 * Unity calls the static PollMessagingStatus, which goes through the lazily created singleton and
 * answers with OnMessagingStatus set to authorized or denied. The context comes from the Main host
 * stored in initialize, so initialize must run first.
 */
package com.welnerio.mobile.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.welnerio.common.UnityMessenger;
import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

import java.util.List;

public class FirebaseBridge extends PluginWrapper
{
    private static final String UNITY_RECEIVER = "FirebaseMessagingManager";

    private static final UnityMessenger unity = new UnityMessenger(UNITY_RECEIVER);

    private static FirebaseBridge instance;

    private Main mainApp;

    // MARK: Public

    public static void PollMessagingStatus()
    {
        getInstance().doPollMessagingStatus();
    }

    // MARK: Plugin Interface

    @Override
    public void initialize(final Main mainApp)
    {
        this.mainApp = mainApp;
    }

    // MARK: Singleton

    public static FirebaseBridge getInstance() {
        if (instance == null) {
            instance = new FirebaseBridge();
        }

        return instance;
    }

    // MARK: Instance

    private void doPollMessagingStatus()
    {
        // Android we only handle the basic case authorized/denied

        boolean enabled = areNotificationsEnabled();

        if (enabled) {
            unity.sendMessage("OnMessagingStatus", "authorized");
        } else {
            unity.sendMessage("OnMessagingStatus", "denied");
        }
    }

    // MARK: Utils

    public boolean areNotificationsEnabled() {

        Context context = this.mainApp.getCurrentContext();

        // From API 26, notifications can also be turned off per channel, so one channel at
        // importance none counts as denied even when app notifications are on; e.g. two channels
        // with one blocked gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (!manager.areNotificationsEnabled()) {
                return false;
            }

            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }

            return true;

        } else {
            // Below API 26 there are no channels, so the app-wide setting is the whole answer.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

}
