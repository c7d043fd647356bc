/*
 * Constant permission string for this package's C2D messaging.
 */
package com.mibeno.stickeralbum.android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mibeno.stickeralbum.android.permission.C2D_MESSAGE";
    }
}
