/*
 * Lazily creates a single IntentInfo plugin; it overrides no callback, so every activity callback
 * stays a no-op.
 */
package com.welnerio.appinfo;

import com.welnerio.mobile.plugin.PluginWrapper;

public class IntentInfo extends PluginWrapper {

    private static IntentInfo instance;

    public static IntentInfo getInstance() {
        if (instance == null) {
            instance = new IntentInfo();
        }
        return instance;
    }

    private IntentInfo() {}
}
