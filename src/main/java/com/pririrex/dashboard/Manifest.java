/*
 * Holds one permission name string as a constant, nested under a class named permission.
 */
package com.pririrex.dashboard;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST = "com.pririrex.moonshinepro.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }
}
