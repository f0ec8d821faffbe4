package com.misaria.pub;

/**
 * Permission names declared by the app.
 */
public final class Manifest {
    /**
     * Mirrors the shape of Manifest.permission, so callers write Manifest.permission.C2D_MESSAGE.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.misaria.im.permission.C2D_MESSAGE";
    }
}
