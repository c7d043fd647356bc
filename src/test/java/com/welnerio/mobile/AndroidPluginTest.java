/*
 * Launches the game activity through Robolectric and checks its plugin wiring end to end, reading
 * Unity's side through UnityPlayer.messages. Each test starts from PluginTest's launch, which sets
 * the activity up and empties those messages. Some checks read private fields by reflection, some
 * deliver intents, focus changes or activity results through the activity, and some call the
 * static bridge methods that Unity's scripts call and then look at what was started or sent.
 */
package com.welnerio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;
import com.welnerio.appinfo.IntentInfo;
import com.welnerio.mobile.adobe.AdobeBridge;
import com.welnerio.mobile.fifa.AuthenticationBridge;
import com.welnerio.mobile.firebase.FirebaseBridge;
import com.welnerio.mobile.plugin.PluginRegistry;
import com.welnerio.mobile.video.Bridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

public class AndroidPluginTest extends PluginTest {

    /**
     * The six flags ImmersiveMode sets; the focus test masks with this value so that any other
     * bits on the decor view don't matter.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void startMakesThePlayerAndRegistersThePlugins() throws Exception {
        // Launch must have made this activity UnityPlayer.currentActivity and placed a UnityPlayer
        // as the first child of the content view.
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);

        // The registry and its list are private, so reflection reads them; renaming either field
        // breaks this test.
        Field registryField = AndroidPlugin.class.getDeclaredField("pluginRegistry");
        registryField.setAccessible(true);
        Field pluginsField = PluginRegistry.class.getDeclaredField("plugins");
        pluginsField.setAccessible(true);
        // List equality demands each singleton exactly once and in this sequence, which is also
        // the order in which callbacks reach them.
        assertEquals(Arrays.asList(IntentInfo.getInstance(), ImmersiveMode.getInstance(), PlayServices.getInstance(),
                AuthenticationBridge.getInstance(), FirebaseBridge.getInstance(), Bridge.getInstance(),
                AdobeBridge.getInstance()), pluginsField.get(registryField.get(activity)));

        // PlayServices was reached by onResume: Robolectric has no Play services, so Google's dialog shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pushIntentIsForwardedToFirebase() {
        // A push carrying google.message_id: its extras and data must be copied into a RECEIVE
        // intent started toward MessageForwardingService, and the activity must still take the
        // pushed intent as its own.
        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("pansteuro://news"))
                .putExtra("google.message_id", "m1").putExtra("body", "Hello");
        controller.newIntent(push);

        Intent forwarded = shadowOf(activity).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals("Hello", forwarded.getStringExtra("body"));
        assertEquals(push.getData(), forwarded.getData());
        // The activity's intent is replaced by the push, so later getIntent calls see it.
        assertSame(push, activity.getIntent());

        // The plain message id key is forwarded as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("message_id", "m2"));
        assertEquals("m2", shadowOf(activity).getNextStartedService().getStringExtra("message_id"));

        // Extras without a message id are kept but not forwarded; no extras changes nothing.
        Intent plain = new Intent(Intent.ACTION_VIEW).putExtra("body", "Hi");
        controller.newIntent(plain);
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        // Neither intent started a service: the first has neither id key, the second has no
        // extras.
        assertNull(shadowOf(activity).getNextStartedService());
        // plain, not the later extras-less intent, is still the activity's intent, so an intent
        // without extras is not taken.
        assertSame(plain, activity.getIntent());
    }

    @Test
    public void gainingFocusMakesTheGameImmersive() {
        View decor = activity.getWindow().getDecorView();
        // Cleared first so the next assertion shows that losing focus sets nothing.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());

        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void shareOpensTheChooserAndAnswersUnity() {
        // Text "Hi", URL and subject "News": the expected chooser below joins text and URL with a
        // newline and uses the subject as both chooser title and EXTRA_SUBJECT.
        NativeShare.Share("Hi", "https://a.b/c", "News");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("News", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Hi\nhttps://a.b/c", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A result for the started chooser makes the plugin send OnShare with an empty payload to
        // NativeShareBridge.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("OnShare()"), sent("NativeShareBridge"));

        // A second result, delivered straight with request code 1, must not send another OnShare;
        // the count stays at one.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(1, sent("NativeShareBridge").size());

        // Without a subject the text is the title; without text the URL alone is shared.
        NativeShare.Share("Hi", null, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Hi", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertFalse(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_SUBJECT));
        NativeShare.Share(null, "https://a.b/c", null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://a.b/c", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playServicesAreCheckedOnEveryResume() {
        // Launch's resume already showed the Play services dialog; dismissing it and resetting
        // ShadowDialog makes the next assertion see only a dialog shown by the new resume.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A cancelled result with request code 9000 must make PlayServices log its unsupported
        // message under the PlayServices tag.
        activity.onActivityResult(9000, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowLog.getLogsForTag("PlayServices").stream()
                .anyMatch(log -> log.msg.equals("PlayServices are not supported on this device.")));
    }

    @Test
    public void notificationStatusIsAuthorizedUnlessNotificationsAreOff() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are enabled by default, so the first poll answers authorized.
        FirebaseBridge.PollMessagingStatus();
        shadowOf(manager).setNotificationsEnabled(false);
        // With the app's notifications off the poll answers denied.
        FirebaseBridge.PollMessagingStatus();
        shadowOf(manager).setNotificationsEnabled(true);
        // Notifications are back on, yet a single channel with IMPORTANCE_NONE is enough for
        // denied.
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_NONE));
        FirebaseBridge.PollMessagingStatus();
        // Each poll answers FirebaseMessagingManager once, in call order.
        assertEquals(Arrays.asList("OnMessagingStatus(authorized)", "OnMessagingStatus(denied)", "OnMessagingStatus(denied)"),
                sent("FirebaseMessagingManager"));
    }
}
