/*
 * Turns a push payload bundle into a system notification, and clears all notifications for the
 * current Unity activity. sendNotification reads "content_title" and "content_text" from the
 * bundle and drops the message if either is missing or empty. Tapping the notification opens a
 * view intent for the configured start URI. Icons are looked up by resource name at runtime, so
 * the drawables must exist in the app package.
 */
package com.welnerio.mobile.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.welnerio.common.DebugLogger;
import com.welnerio.mobile.AppConfig;
import com.unity3d.player.UnityPlayer;

public class NeoNotificationManager {

    /**
     * Because every notification uses this same request code with FLAG_UPDATE_CURRENT, they all
     * share one PendingIntent, which is updated rather than duplicated.
     */
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;
    private static DebugLogger logger = new DebugLogger (NeoNotificationManager.class.getName());

    public static void clearAllNotifications() {
        logger.Log("clearAllNotifications");
        // Depends on UnityPlayer.currentActivity, so it needs a live Unity activity, unlike
        // sendNotification, which works with any passed context.
        NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public static void sendNotification(Context context, Bundle data) {

        logger.Log("Entered sendNotification");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.START_ACTIVITY_URI_FROM_PUSH_NOTIFICATION));
        // If the target activity is already in the task, the activities above it are closed and it
        // is brought forward, so no second instance is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle = data.getString("content_title");
        String contentText = data.getString("content_text");

        //In Case we do not get both parameters exit here:
        if((contentTitle == null) || (contentTitle.isEmpty()) || (contentText == null) || (contentText.isEmpty())) {
            // For example, a payload with title "Hi" and no text returns here: nothing is posted,
            // and only the entry log line is written.
            return;
        }

        Resources resources = context.getResources();
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The ticker falls back to an empty string when the payload has no "ticker" key.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setTicker(data.getString("ticker", ""))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLargeIcon(buildLargeIcon(resources, context))
                .setColor(Color.RED)
                .setSmallIcon(buildSmallIcon(resources, context));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        logger.Log("Notification send");
        // The fixed id 0 means each new notification replaces the one already shown, so at most
        // one is visible at a time.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private static Bitmap buildLargeIcon(Resources resources, Context context) {
        final String ICON_RESOURCE_NAME = "app_icon";
        String DRAWABLE_RESOURCE = "drawable";
        String packageName = context.getPackageName();

        // getIdentifier returns 0 when no drawable named "app_icon" exists in this package.
        int icon = resources.getIdentifier(ICON_RESOURCE_NAME, DRAWABLE_RESOURCE, packageName);
        return BitmapFactory.decodeResource(resources, icon);
    }

    private static int buildSmallIcon(Resources resources, Context context) {
        final String ICON_RESOURCE_NAME = "app_icon";
        final String ICON_RESOURCE_NAME_LOLLIPOP = "notification_icon";
        String DRAWABLE_RESOURCE = "drawable";
        String packageName = context.getPackageName();

        // Starts with "app_icon" and keeps it only below API 21; in both cases the result is 0 if
        // the drawable is missing.
        int icon = resources.getIdentifier(ICON_RESOURCE_NAME, DRAWABLE_RESOURCE, packageName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop and later use a dedicated notification icon
            icon = resources.getIdentifier(ICON_RESOURCE_NAME_LOLLIPOP, DRAWABLE_RESOURCE, packageName);
        }
        return icon;
    }
}
