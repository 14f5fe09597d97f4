/*
 * Constant holder for the app-specific C2D_MESSAGE permission name.
 */
package com.cybenex.prace;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cybenex.prace.permission.C2D_MESSAGE";
    }
}
