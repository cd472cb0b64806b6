/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant under Manifest.permission.
 */
package com.belvazo.ludo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belvazo.ludo.permission.C2D_MESSAGE";
    }
}
