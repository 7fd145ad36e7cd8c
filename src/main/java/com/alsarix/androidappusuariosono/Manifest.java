/*
 * Keeps two permission name strings as constants in a nested permission class, for lookup by name.
 */
package com.alsarix.androidappusuariosono;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.remislibre.pasajero.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.remislibre.pasajero.permission.MAPS_RECEIVE";
    }
}
