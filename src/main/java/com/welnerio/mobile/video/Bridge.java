/*
 * Opens a full-screen video player for Unity: the static PlayVideo goes through the lazily created
 * singleton, which starts VideoPlayerActivity from the host's current activity with the URL in the
 * video_url extra.
 */
package com.welnerio.mobile.video;

import android.app.Activity;
import android.content.Intent;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

public class Bridge extends PluginWrapper
{
    private static Bridge instance;

    private Main mainApp;

    // Public

    public static void PlayVideo(final String videoUrl)
    {
        getInstance().doPlayVideo(videoUrl);
    }

    // Plugin Interface

    @Override
    public void initialize(final Main mainApp)
    {
        this.mainApp = mainApp;
    }

    // Singleton

    public static Bridge getInstance()
    {
        if (instance == null) {
            instance = new Bridge();
        }

        return instance;
    }

    private Bridge()
    {
        // singleton
    }

    // Instance

    private void doPlayVideo(final String videoUrl)
    {
        // A null or empty URL is dropped silently, so no player opens and no message reaches
        // Unity.
        if (videoUrl == null || videoUrl.isEmpty()) return;

        Activity activity = this.mainApp.getCurrentActivity();

        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_URL, videoUrl);

        activity.startActivity(intent);
    }
}
