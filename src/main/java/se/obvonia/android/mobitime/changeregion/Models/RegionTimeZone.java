/*
 * Resolves a region's time zone id; an unknown id falls back to GMT.
 */
package se.obvonia.android.mobitime.changeregion.Models;

import java.util.TimeZone;

public class RegionTimeZone {

    public static TimeZone getTimeZoneForRegion(Region region) {
        return TimeZone.getTimeZone(region.timeZone);
    }
}
