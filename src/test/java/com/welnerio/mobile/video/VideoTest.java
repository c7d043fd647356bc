/*
 * Tests the video plug-in. Bridge.PlayVideo starts VideoPlayerActivity with the URL as an extra,
 * and the activity plays it full screen in a StyledPlayerView. It reports OnVideoOpen, errors and
 * OnVideoClose to the VideoPlayer receiver. Before each test a local HTTP server serves the HLS
 * files from test resources, and after each test it is stopped, so playback needs no network. play
 * starts the activity through the bridge, and playFor drives the main looper until the activity
 * finishes.
 */
package com.welnerio.mobile.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.sun.net.httpserver.HttpServer;
import com.welnerio.mobile.PluginTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

public class VideoTest extends PluginTest {

    private static final String RECEIVER = "VideoPlayer";
    private HttpServer server;
    private String url;

    /** Serves the HLS stream in test resources/hls: a 0.2 s VOD whose tracks this device can't decode. */
    @Before
    public void serveStream() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = VideoTest.class.getResourceAsStream("/hls" + exchange.getRequestURI().getPath());
                 OutputStream out = exchange.getResponseBody()) {
                byte[] body = in.readAllBytes();
                // The length is sent before the body, so the player gets a complete, sized
                // response.
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/master.m3u8";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ActivityController<VideoPlayerActivity> play(String videoUrl) {
        Bridge.PlayVideo(videoUrl);
        // setup drives the activity from creation to resumed, using the intent that PlayVideo
        // started.
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private static void playFor(VideoPlayerActivity video, int seconds) throws InterruptedException {
        // This runs at most seconds × 20 rounds; for example, 10 seconds gives 200 rounds. Each
        // round moves the main looper 100 ms and then sleeps 50 ms so the player's background
        // threads can progress. The loop stops early once the activity is finishing.
        for (int i = 0; i < seconds * 20 && !video.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void playVideoStartsThePlayerOverTheGame() {
        // A null or empty URL starts no activity.
        Bridge.PlayVideo(null);
        Bridge.PlayVideo("");
        assertNull(shadowOf(activity).getNextStartedActivity());

        Bridge.PlayVideo(url);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra(VideoPlayerActivity.EXTRA_VIDEO_URL));
    }

    @Test
    public void theStreamPlaysFullScreenThenTheActivityCloses() throws Exception {
        ActivityController<VideoPlayerActivity> controller = play(url);
        VideoPlayerActivity video = controller.get();
        // The content view's first child is the layout that holds the player view.
        ConstraintLayout layout = (ConstraintLayout) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) layout.getBackground()).getColor());
        assertSame(video.playerView, layout.getChildAt(0));
        assertFalse(video.playerView.getUseController());
        assertSame(video.player, video.playerView.getPlayer());
        assertEquals(url, video.player.getCurrentMediaItem().localConfiguration.uri.toString());

        // The device cannot decode the stream's tracks, so the player reports both errors and the
        // activity closes within the bound.
        playFor(video, 10);
        assertTrue(video.isFinishing());
        // Pausing and stopping are what send OnVideoClose, after the open and the two errors.
        controller.pause().stop();
        assertEquals(Arrays.asList("OnVideoOpen()", "OnVideoError(Unsupported video)", "OnVideoError(Unsupported audio)",
                "OnVideoClose()"), sent(RECEIVER));
    }

    @Test
    public void aNewIntentPlaysTheNewUrl() {
        // The first URL is never fetched successfully; only the player made for it matters.
        ActivityController<VideoPlayerActivity> controller = play("https://127.0.0.1:1/old.m3u8");
        Object oldPlayer = controller.get().player;
        // As Android delivers it to a resumed activity: paused, the new intent, resumed.
        controller.pause().newIntent(new Intent().putExtra(VideoPlayerActivity.EXTRA_VIDEO_URL, url)).resume();
        // A new intent makes a new player for the new URL rather than reusing the old one.
        assertNotSame(oldPlayer, controller.get().player);
        assertEquals(url, controller.get().player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void cleartextThatTheAppMayNotLoadIsAnError() {
        // The policy is process-wide, so the finally block restores it for the other tests.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        try {
            VideoPlayerActivity video = play(url).get();
            assertTrue(video.isFinishing());
            assertNull(video.player);
            assertTrue(sent(RECEIVER).contains("OnVideoError(Cleartext HTTP traffic not permitted.)"));
        } finally {
            NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        }
    }

    @Test
    public void aDeniedStoragePermissionIsAnError() {
        // A file URL needs the storage permission, so no player is made until the request is
        // answered.
        VideoPlayerActivity video = play("file:///sdcard/video/master.m3u8").get();
        assertNull(video.player);
        String permission = shadowOf(video).getLastRequestedPermission().requestedPermissions[0];
        // An empty result, as for a cancelled request, does not finish the activity; only an
        // explicit denial does.
        video.onRequestPermissionsResult(0, new String[] {permission}, new int[0]);
        assertFalse(video.isFinishing());
        video.onRequestPermissionsResult(0, new String[] {permission}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(video.isFinishing());
        assertEquals(Arrays.asList("OnVideoOpen()", "OnVideoError(Permission denied)"), sent(RECEIVER));
    }
}
