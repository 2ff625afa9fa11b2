package se.obvonia.android.mobitime.map;

import java.io.Serializable;

/**
 * A named point on the map, such as a stop.
 */
public class LayerPoint implements Serializable {

    private final String name;
    /**
     * Degrees, used as they are for LatLng and GeoPoint.
     */
    public final double latitude;
    public final double longitude;

    public LayerPoint(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }
}
