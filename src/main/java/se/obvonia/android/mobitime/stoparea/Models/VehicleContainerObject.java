package se.obvonia.android.mobitime.stoparea.Models;

import com.google.android.gms.maps.model.Marker;

/**
 * A vehicle with the marker that shows it on the Google map.
 */
public class VehicleContainerObject {

    public Vehicle vehicle;
    /**
     * Both fields are public and can be replaced. Nothing here keeps the marker at the vehicle's
     * coordinates.
     */
    public Marker marker;

    public VehicleContainerObject(Vehicle vehicle, Marker marker) {
        this.vehicle = vehicle;
        this.marker = marker;
    }
}
