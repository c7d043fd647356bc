package com.welnerio.mobile.plugin;

import android.app.Activity;
import android.content.Context;

/**
 * What the game's activity offers to its plugins.
 */
public interface Main {

    Context getCurrentContext();

    Activity getCurrentActivity();
}
