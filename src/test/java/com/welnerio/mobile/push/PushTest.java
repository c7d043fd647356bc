/*
 * Tests the push plug-in under Robolectric in three parts: registration, incoming messages
 * becoming a notification, and clearing notifications. GcmBridge.Register keeps SENDER_ID and
 * TOKEN in the activity's preferences and reports OnRegistered to the GCMReceiver object. An
 * incoming RECEIVE intent is handed to NeoGcmListenerService. The tests read the started services,
 * the preferences, the posted notifications and the sent messages to check each step.
 */
package com.welnerio.mobile.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mibeno.stickeralbum.android.R;
import com.welnerio.mobile.AndroidPlugin;
import com.welnerio.mobile.PluginTest;
import com.welnerio.mobile.push.registration.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

public class PushTest extends PluginTest {

    private static final String RECEIVER = "GCMReceiver";

    private void receive(String title, String text) {
        // The action is the one the listener service accepts, and "from" is taken as the sender;
        // title, text and ticker are the extras that the notification assertions read back.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("content_title", title).putExtra("content_text", text).putExtra("ticker", "New stickers");
        // The intent is delivered once, with flags 0 and start id 1.
        Robolectric.buildService(NeoGcmListenerService.class, push).create().startCommand(0, 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registerSendsTheStoredTokenOrFetchesOne() {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // An empty sender id starts no service and stores nothing.
        GcmBridge.Register("");
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(preferences.contains("SENDER_ID"));

        GcmBridge.Register("1234");
        assertEquals("1234", preferences.getString("SENDER_ID", ""));
        // Nothing is sent until a token exists.
        assertEquals(Collections.emptyList(), sent(RECEIVER));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the registration on this thread, so TOKEN is stored and OnRegistered
        // is sent before the next line.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        String token = preferences.getString("TOKEN", "");
        assertFalse(token.isEmpty());
        assertEquals(Arrays.asList("OnRegistered(" + token + ")"), sent(RECEIVER));

        // With a token already stored, no service starts and the same token is sent again, so the
        // list grows to two equal entries.
        GcmBridge.Register("1234");
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(Arrays.asList("OnRegistered(" + token + ")", "OnRegistered(" + token + ")"), sent(RECEIVER));
    }

    @Test
    public void aMessageBecomesOneNotificationThatOpensTheGame() {
        // Three messages still leave one notification, which holds the second message's title and
        // text: the third has a null text and does not replace it.
        receive("Swap", "Someone wants your sticker");
        receive("Album", "A new page is out");
        receive("Album", null);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Album", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new page is out", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New stickers", notification.tickerText);
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The tap intent must resolve to the game's AndroidPlugin activity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AndroidPlugin.class.getName(),
                activity.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void clearAllNotificationsRemovesThem() {
        receive("Swap", "Someone wants your sticker");
        NeoNotificationManager.clearAllNotifications();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }
}
