package com.welnerio.mobile.video;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public final class PlayerUtils {

    private PlayerUtils() {}

    /**
     * Loads http and https URLs through DefaultHttpDataSource, and local ones as DefaultDataSource
     * does.
     */
    public static DataSource.Factory getDataSourceFactory(Context context) {
        return new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory());
    }
}
