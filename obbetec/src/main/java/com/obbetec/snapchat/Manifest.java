/*
 * Holds the constant string for this package's C2D_MESSAGE permission.
 */
package com.obbetec.snapchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obbetec.snapchat.permission.C2D_MESSAGE";
    }
}
