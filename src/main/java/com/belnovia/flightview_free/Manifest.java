/*
 * Holds the app's custom permission name strings as constants in a nested permission class.
 */
package com.belnovia.flightview_free;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belnovia.flightview_free.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.belnovia.flightview_free.permission.MAPS_RECEIVE";
    }
}
