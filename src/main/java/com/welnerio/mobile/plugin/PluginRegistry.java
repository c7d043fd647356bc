/*
 * Holds the plugins in a list and passes each activity callback to every one of them in
 * registration order. registerPlugin initializes a plugin with the shared Main before adding it,
 * so no callback reaches an uninitialized plugin.
 */
package com.welnerio.mobile.plugin;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered plugins and hands each activity callback on to all of them, in the order
 * they were registered.
 */
public class PluginRegistry {

    private final Main mainApp;
    /**
     * Duplicates aren't checked: a plugin registered twice is initialized twice and gets each
     * callback twice.
     */
    private final List<PluginWrapper> plugins = new ArrayList<>();

    public PluginRegistry(Main mainApp) {
        this.mainApp = mainApp;
    }

    public void registerPlugin(PluginWrapper plugin) {
        plugin.initialize(mainApp);
        plugins.add(plugin);
    }

    public void onCreate() {
        // Registering a plugin while a loop like this runs makes ArrayList's iterator throw
        // ConcurrentModificationException, so registration belongs before the callbacks start.
        for (PluginWrapper plugin : plugins) plugin.onCreate();
    }

    public void onStart() {
        for (PluginWrapper plugin : plugins) plugin.onStart();
    }

    public void onResume() {
        for (PluginWrapper plugin : plugins) plugin.onResume();
    }

    public void onPause() {
        for (PluginWrapper plugin : plugins) plugin.onPause();
    }

    public void onStop() {
        for (PluginWrapper plugin : plugins) plugin.onStop();
    }

    public void onDestroy() {
        for (PluginWrapper plugin : plugins) plugin.onDestroy();
    }

    public void onWindowFocusChanged(boolean focused) {
        for (PluginWrapper plugin : plugins) plugin.onWindowFocusChanged(focused);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginWrapper plugin : plugins) plugin.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginWrapper plugin : plugins) plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
