/*
 * Full-screen activity that plays one HLS stream from the URL in its video_url extra with
 * ExoPlayer and reports open, close and error events to the Unity object VideoPlayer. onCreate
 * builds a black layout around a controller-less player view and hides the system bars. The player
 * is created in onStart or onResume and released in onStop or onPause, depending on whether the
 * API level is above 23. initializePlayer reads the intent, may pause to ask for storage
 * permission and continue from onRequestPermissionsResult, then prepares the stream. The player
 * listener finishes the activity when playback ends, and messages to Unity are posted through a
 * Handler rather than sent inline.
 */
package com.welnerio.mobile.video;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An activity that plays media using {@link ExoPlayer}.
 */
public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener, StyledPlayerView.ControllerVisibilityListener {

    private static final String UNITY_RECEIVER = "VideoPlayer";

    /**
     * Key Bridge uses to pass the URL; createMediaItems reads it back from the current intent.
     */
    public static final String EXTRA_VIDEO_URL = "video_url";

    protected StyledPlayerView playerView;
    protected ExoPlayer player;

    /**
     * Holds at most one item built from the extra; emptied on release so the next initialize reads
     * the intent again.
     */
    private List<MediaItem> mediaItems;

    /**
     * Last Tracks object the listener checked, so the same object is not checked twice.
     */
    private Tracks lastSeenTracks;

    /**
     * Created with the activity, so it runs posted messages on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    // Android lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.hideSystemBars();
        this.keepScreenOn();

        // Create layout

        ConstraintLayout outerView = new ConstraintLayout(this);
        outerView.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        outerView.setBackgroundColor(Color.BLACK);


        this.playerView = new StyledPlayerView(this);
        // No on-screen controls; the stream plays until it ends, fails or the activity stops.
        this.playerView.setUseController(false);
        outerView.addView(playerView, new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.setContentView(outerView);

        this.playerView.setControllerVisibilityListener(this);
        this.playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        this.playerView.requestFocus();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Drops the current player so the next initializePlayer reads the new intent's URL instead
        // of reusing the old item.
        this.releasePlayer();

        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Above API 23 the player lives from onStart to onStop, so it keeps playing while visible
        // but not focused; at 23 and below it lives from onResume to onPause.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            this.initializePlayer();
            if (this.playerView != null) {
                this.playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, including returns from the background, not only the first open.
        this.sendToUnity("OnVideoOpen", "");

        // On later API levels this also builds the player when onStart could not, e.g. while a
        // permission request was pending.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || this.player == null) {
            this.initializePlayer();
            if (this.playerView != null) {
                this.playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (this.playerView != null) {
                this.playerView.onPause();
            }
            this.releasePlayer();
        }
    }

    @Override
    public void onStop()
    {
        // Sent on every stop, before the player is released, so each trip to the background gives
        // Unity a close and, on return, another open.
        this.sendToUnity("OnVideoClose", "");

        super.onStop();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (this.playerView != null) {
                this.playerView.onPause();
            }
            this.releasePlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // With no results the player stays unbuilt until the next resume tries again.
        if (grantResults.length == 0) {
            // Empty results are ignored.
            return;
        }

        // Only the first result decides: a grant rebuilds the player, anything else reports the
        // denial to Unity and closes the activity.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.initializePlayer();
        } else {
            this.sendToUnity("OnVideoError", "Permission denied");
            this.finish();
        }
    }

    // Fullscreen immersive

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time focus returns, so bars revealed while focus was elsewhere are hidden
        // again; sticky mode shows swiped bars only briefly.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();

            int options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(options);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets key events first; only the ones it does not handle fall through to
        // the activity's default handling, such as Back.
        return this.playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    private void hideSystemBars()
    {
        // With no controller the status bar is left alone here; onWindowFocusChanged still applies
        // the immersive flags later.
        WindowInsetsControllerCompat insetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (insetsController == null) {
            return;
        }

        // Bars swiped into view appear transiently and hide again on their own.
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.statusBars());
    }

    private void keepScreenOn()
    {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Internal methods

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    protected boolean initializePlayer()
    {
        // A player is built only when none exists; later calls set and prepare the source again on
        // the existing player.
        if (this.player == null) {
            Intent intent = getIntent();
            mediaItems = createMediaItems(intent);
            // An empty list means no URL, a blocked cleartext URL (the activity is already
            // finishing) or a pending permission request, so nothing is built.
            if (mediaItems.isEmpty()) {
                return false;
            }

            this.player = new ExoPlayer.Builder(this).build();
            this.player.addListener(new PlayerEventListener());
            this.player.addAnalyticsListener(new EventLogger());
            // True lets the player request and manage audio focus for media playback.
            this.player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            this.player.setPlayWhenReady(true);

            this.playerView.setPlayer(this.player);
        }

        // The source is always built as HLS, and only the first item is played.
        MediaSource mediaSource = new HlsMediaSource.Factory(PlayerUtils.getDataSourceFactory(this)).createMediaSource(mediaItems.get(0));

        this.player.setMediaSource(mediaSource);
        this.player.prepare();

        return true;
    }

    private List<MediaItem> createMediaItems(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();

        // Reads the activity's current intent, which onNewIntent replaces.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String videoUrl = bundle.getString(EXTRA_VIDEO_URL);
            if (videoUrl != null) {
                MediaItem mediaItem = MediaItem.fromUri(videoUrl);
                mediaItems.add(mediaItem);
            }
        }

        for (int i = 0; i < mediaItems.size(); i++) {
            MediaItem mediaItem = mediaItems.get(i);

            // A plain http URL that the app's network security settings forbid is reported to
            // Unity and closes the activity.
            if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
                this.sendToUnity("OnVideoError", "Cleartext HTTP traffic not permitted.");
                finish();
                return Collections.emptyList();
            }
            // The empty list makes initializePlayer stop without building a player until
            // onRequestPermissionsResult calls it again.
            if (Util.maybeRequestReadExternalStoragePermission(/* activity= */ this, mediaItem)) {
                // The player will be reinitialized if the permission is granted.
                return Collections.emptyList();
            }
        }

        return mediaItems;
    }

    protected void releasePlayer() {
        if (this.player != null) {
            // The field is nulled so initializePlayer builds a new player, and mediaItems is
            // cleared so the intent is read again.
            this.player.release();
            this.player = null;
            this.playerView.setPlayer(null);
            this.mediaItems = Collections.emptyList();
        }

        // Clears the ad overlay even when there was no player to release.
        this.playerView.getAdViewGroup().removeAllViews();
    }

    // Player listener

    private class PlayerEventListener implements Player.Listener
    {

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            // Reaching the end closes the activity, which sends OnVideoClose from onStop.
            if (playbackState == Player.STATE_ENDED) {
                finish();
            }
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            // For a live stream whose position fell behind the live window, it jumps to the
            // default live position and prepares again; other errors send nothing to Unity.
            if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                player.seekToDefaultPosition();
                player.prepare();
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Identity check only: the same Tracks object is skipped, while an equal but new
            // object is checked again.
            if (tracks == lastSeenTracks)
                return;

            // Passing true counts tracks beyond the device's reported capabilities as supported,
            // so only outright unsupported types are reported; playback is not stopped here.
            if (tracks.containsType(C.TRACK_TYPE_VIDEO)
                    && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, /* allowExceedsCapabilities= */ true)) {
                sendToUnity("OnVideoError", "Unsupported video");
            }
            if (tracks.containsType(C.TRACK_TYPE_AUDIO)
                    && !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO, /* allowExceedsCapabilities= */ true)) {
                sendToUnity("OnVideoError", "Unsupported audio");
            }

            lastSeenTracks = tracks;
        }
    }

    // Custom messages

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(PlaybackException e) {
            // Used for any failure that is not a decoder initialization problem.
            String errorString = "Unknown media error";

            Throwable cause = e.getCause();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // No codecInfo means no decoder was picked; the cause then tells whether the
                // decoder query failed, a secure decoder was needed, or none exists.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = "Unable to query device decoders";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = "This device does not provide a secure decoder";
                    } else {
                        errorString = "This device does not provide a decoder";
                    }
                } else {
                    errorString = "Unable to instantiate decoder";
                }
            }

            return Pair.create(0, errorString);
        }
    }

    // Android --> Unity

    private void sendToUnity(final String method, final String payload)
    {
        // Posted rather than sent inline, so callers such as onStop return before the message is
        // delivered.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("VideoPlayerActivity", "Send to Unity: msg: " + method + ", payload: " + payload);
                UnityPlayer.UnitySendMessage(VideoPlayerActivity.UNITY_RECEIVER, method, payload);
            }
        });
    }
}
