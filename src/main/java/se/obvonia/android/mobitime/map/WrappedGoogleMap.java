package se.obvonia.android.mobitime.map;

import com.google.android.gms.maps.GoogleMap;

/**
 * A GoogleMap with the listener told when its camera comes to rest (none where null).
 */
public class WrappedGoogleMap {

    private final GoogleMap googleMap;

    public WrappedGoogleMap(GoogleMap.OnCameraIdleListener onCameraIdle, GoogleMap googleMap) {
        this.googleMap = googleMap;
        // With null, setOnCameraIdleListener is not called, so any listener already on the map
        // stays.
        if (onCameraIdle != null) {
            googleMap.setOnCameraIdleListener(onCameraIdle);
        }
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }
}
