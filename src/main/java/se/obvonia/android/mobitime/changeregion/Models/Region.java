package se.obvonia.android.mobitime.changeregion.Models;

import java.io.Serializable;

/**
 * Serializable so that it can travel in an Intent extra under ActivityX.KEY_REGION.
 */
public class Region implements Serializable {

    public int id;
    /**
     * Bit value 4: the region shows its vehicles on the map.
     */
    public int featuresVehicleMap;
    /**
     * The region's time zone id, such as "Europe/Stockholm".
     */
    public String timeZone;

    public Region(int id, int featuresVehicleMap, String timeZone) {
        this.id = id;
        this.featuresVehicleMap = featuresVehicleMap;
        this.timeZone = timeZone;
    }
}
