/*
 * Singleton plugin that hides the status and navigation bars whenever the activity's window gains
 * focus. PluginRegistry.registerPlugin calls initialize before adding it, and that stores the Main
 * whose current activity onWindowFocusChanged later reads.
 */
package com.welnerio.mobile;

import android.view.View;

import com.welnerio.mobile.plugin.Main;
import com.welnerio.mobile.plugin.PluginWrapper;

/**
 * Puts the game into immersive sticky full screen whenever its window gains focus.
 */
public class ImmersiveMode extends PluginWrapper {

    private static ImmersiveMode instance;
    private Main mainApp;

    public static ImmersiveMode getInstance() {
        if (instance == null) {
            instance = new ImmersiveMode();
        }
        return instance;
    }

    private ImmersiveMode() {}

    @Override
    public void initialize(Main mainApp) {
        // Must run before any focus change: until then mainApp is null and a gain of focus would
        // throw.
        this.mainApp = mainApp;
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Only a gain of focus acts; a loss leaves the flags as they are, which the test checks by
        // seeing 0 stay 0.
        if (focused) {
            mainApp.getCurrentActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
