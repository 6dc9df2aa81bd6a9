/*
 * Holds the application's C2D_MESSAGE permission name as a string constant.
 */
package com.zentefen.texasholdem.en.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.zentefen.texasholdem.en.android.permission.C2D_MESSAGE";
    }
}
