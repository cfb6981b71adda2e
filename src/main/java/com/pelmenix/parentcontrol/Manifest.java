/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package com.pelmenix.parentcontrol;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.pelmenix.parentcontrol.permission.MAPS_RECEIVE";
    }
}
