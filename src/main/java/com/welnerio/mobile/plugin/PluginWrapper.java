package com.welnerio.mobile.plugin;

import android.content.Intent;

/**
 * Base of every plugin: it is initialized with the game's activity, then receives the activity's
 * callbacks; each callback does nothing unless the plugin overrides it.
 */
public abstract class PluginWrapper {

    public void initialize(Main mainApp) {}

    public void onCreate() {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onWindowFocusChanged(boolean focused) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
