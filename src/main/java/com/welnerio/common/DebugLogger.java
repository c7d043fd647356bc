package com.welnerio.common;

import android.util.Log;

/**
 * Writes debug log lines under one name.
 */
public class DebugLogger {

    private final String name;

    public DebugLogger(String name) {
        this.name = name;
    }

    public void Log(String message) {
        Log.d(name, message);
    }
}
