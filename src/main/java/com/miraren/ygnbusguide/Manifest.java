/*
 * Holds permission name strings as public constants, so Java code can refer to them by field name.
 */
package com.miraren.ygnbusguide;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.miraren.ygnbusguide.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.miraren.android.mapme.permission.MAPS_RECEIVE";
    }
}
