package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;
import java.util.TimeZone;

import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.StringUtils;

/**
 * One part of a journey, from one stop to the next; its times are instants in milliseconds.
 */
public class JourneyLink implements Serializable {

    public LayerPoint from;
    public LayerPoint to;
    public JourneyLine journeyLine;
    public long deptime;
    public long arrtime;

    public JourneyLink(LayerPoint from, LayerPoint to, JourneyLine journeyLine, long deptime, long arrtime) {
        this.from = from;
        this.to = to;
        this.journeyLine = journeyLine;
        this.deptime = deptime;
        this.arrtime = arrtime;
    }

    /**
     * The departure as "HH:mm" in the device's time zone.
     */
    public String getDeptime() {
        // Uses the device's zone, not the region's; pass RegionTimeZone's zone to show the
        // region's clock.
        return getDeptime(TimeZone.getDefault());
    }

    public String getArrtime() {
        return getArrtime(TimeZone.getDefault());
    }

    /**
     * deptime is in epoch milliseconds, and the zone only decides the hour shown: 0 ms in
     * Europe/Stockholm shows as "01:00".
     */
    public String getDeptime(TimeZone timeZone) {
        return StringUtils.dateToText(deptime, StringUtils.FORMAT_HH_MM, timeZone);
    }

    public String getArrtime(TimeZone timeZone) {
        return StringUtils.dateToText(arrtime, StringUtils.FORMAT_HH_MM, timeZone);
    }
}
