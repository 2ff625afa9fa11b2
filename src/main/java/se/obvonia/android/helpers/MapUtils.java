package se.obvonia.android.helpers;

import com.google.android.gms.maps.GoogleMap;

public class MapUtils {

    /**
     * Drops the listeners that the map screen and the vehicle service set on the map.
     */
    public static void clearCallbacks(GoogleMap googleMap) {
        // Passing null removes each of these three listeners, and the map's other listeners stay
        // set.
        googleMap.setOnMarkerClickListener(null);
        googleMap.setOnMapClickListener(null);
        googleMap.setOnCameraIdleListener(null);
    }
}
