package se.obvonia.android.mobitime.journey.Models;

import se.obvonia.android.mobitime.map.LayerPoint;

/**
 * The selected part of a journey: its link, the stop and time shown for it, and the index of its
 * marker on the map (the end marker follows the last link's).
 */
public class JourneyLinkData {

    public final int linkIndex;
    public final LayerPoint stop;
    public final String time;
    public final String partType;
    /**
     * The end's markerIndex is links.length, one past the last link's marker.
     */
    public final int markerIndex;
    public final JourneyLink link;
    public final boolean isEnd;

    public JourneyLinkData(int linkIndex, LayerPoint stop, String time, String partType, int markerIndex, JourneyLink link, boolean isEnd) {
        this.linkIndex = linkIndex;
        this.stop = stop;
        this.time = time;
        this.partType = partType;
        this.markerIndex = markerIndex;
        this.link = link;
        this.isEnd = isEnd;
    }
}
