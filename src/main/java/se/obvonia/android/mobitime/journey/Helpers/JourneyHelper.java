package se.obvonia.android.mobitime.journey.Helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.IntegerMap;

/**
 * Draws a journey on the Google map.
 */
public class JourneyHelper {

    /**
     * Walking links' markers use this title in place of a line name.
     */
    public static final String WALKING_LINK = "Walking link";
    public static final String PART_START = "start";
    public static final String PART_CHANGE = "change";
    public static final String PART_WALK = "walk";
    public static final String PART_END = "end";

    private static final int ROUTE_COLOR = Color.rgb(21, 101, 192);
    private static final int WALK_COLOR = Color.rgb(117, 117, 117);

    /**
     * A polyline per link and a marker per link at its start stop, then an end marker at the last
     * stop, all at alpha/255. Slot 0 holds the polylines, slot 1 the markers in link order with the
     * end marker last.
     */
    public static IntegerMap addRoute(Journey journey, GoogleMap googleMap, Bitmap imageStart, Bitmap imageWalk, Bitmap imageEnd, int alpha) {
        List<Polyline> polylines = new ArrayList<>();
        List<Marker> markers = new ArrayList<>();
        // One polyline and one marker per link, in link order, so marker i belongs to link i.
        for (JourneyLink link : journey.links) {
            boolean walking = link.journeyLine.isWalkingLink();
            polylines.add(googleMap.addPolyline(new PolylineOptions().add(toLatLng(link.from), toLatLng(link.to))
                    .color(walking ? WALK_COLOR : ROUTE_COLOR)));
            // alpha runs from 0 to 255; for example, 128 gives 128/255, which is about 0.5
            // opacity.
            markers.add(googleMap.addMarker(new MarkerOptions().position(toLatLng(link.from))
                    .icon(BitmapDescriptorFactory.fromBitmap(walking ? imageWalk : imageStart))
                    .alpha(alpha / 255f)
                    .title(walking ? WALKING_LINK : link.journeyLine.name)
                    .snippet(link.from.getName() + " " + link.getDeptime())));
        }
        // Needs at least one link, because with none the index is -1 and throws.
        JourneyLink last = journey.links[journey.links.length - 1];
        markers.add(googleMap.addMarker(new MarkerOptions().position(toLatLng(last.to))
                .icon(BitmapDescriptorFactory.fromBitmap(imageEnd))
                .alpha(alpha / 255f)
                .title(last.to.getName())
                .snippet(last.to.getName() + " " + last.getArrtime())));
        IntegerMap mapObjects = new IntegerMap();
        mapObjects.put(0, polylines);
        mapObjects.put(1, markers);
        return mapObjects;
    }

    /**
     * Removes what addRoute drew; nothing where no route was drawn.
     */
    public static void clear(IntegerMap mapObjects) {
        if (mapObjects == null) {
            return;
        }
        // The casts rely on the slots that addRoute fills: 0 holds the polylines and 1 the
        // markers.
        for (Polyline polyline : (List<Polyline>) mapObjects.get(0)) {
            polyline.remove();
        }
        for (Marker marker : (List<Marker>) mapObjects.get(1)) {
            marker.remove();
        }
    }

    /**
     * The part of the journey that marker linkIndex stands for: the end marker (linkIndex ==
     * links.length), a walk, the first ride or a change.
     */
    public static String getPartType(int linkIndex, Journey journey) {
        // A linkIndex equal to links.length is the end marker, which addRoute adds last.
        if (linkIndex == journey.links.length) {
            return PART_END;
        }
        if (journey.links[linkIndex].journeyLine.isWalkingLink()) {
            return PART_WALK;
        }
        // A ride at index 0 is the start, and any later ride is a change, whatever came before it.
        return linkIndex == 0 ? PART_START : PART_CHANGE;
    }

    private static LatLng toLatLng(LayerPoint point) {
        return new LatLng(point.latitude, point.longitude);
    }
}
