package br.com.fendenor.mksac.geofences;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class Constants {
    public static final float GEOFENCE_RADIUS_IN_METERS = 100;

    /**
     * The Wi-Fi and ad zones by ID, refilled from the server's zone list.
     */
    public static final HashMap<String, LatLng> BAY_AREA_LANDMARKS = new HashMap<String, LatLng>();
}
