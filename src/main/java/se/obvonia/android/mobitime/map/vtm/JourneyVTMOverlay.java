/*
 * Builds a journey's drawing on a VTM map in one call. Each link becomes a straight two-point path
 * plus a faded start marker, and one end marker follows at the last stop. The markers go into a
 * single ItemizedLayer that is added after the paths, so it draws above them, and taps on the
 * markers go to the caller's listener. The returned IntegerMap gives the caller the layer and the
 * markers for later changes.
 */
package se.obvonia.android.mobitime.map.vtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.IntegerMap;

/**
 * Draws a journey on the VTM map: a path per link, a marker per link at its start stop and an end
 * marker at the last stop.
 */
public class JourneyVTMOverlay {

    public interface IOnLinkMarkerClick {
        void onLinkClick(JourneyLink journeyLink, Marker marker, boolean forceToggleVehicle);

        void onMapClick();
    }

    /**
     * Blue for ridden links, grey for walking links.
     */
    private static final int ROUTE_COLOR = Color.rgb(21, 101, 192);
    private static final int WALK_COLOR = Color.rgb(117, 117, 117);

    /**
     * Returns slot 0, the ItemizedLayer of the markers, and slot 1, the List of markers in link
     * order with the end marker last. A tap on a marker is handed to listener.onLinkClick.
     */
    public static IntegerMap addJourney(Context context, MapView mapView, Journey journey, Bitmap imageStart, Bitmap imageWalk, Bitmap imageEnd, final IOnLinkMarkerClick listener) {
        Map map = mapView.map();
        // Converts the 0–255 alpha constant to the 0–1 range that Marker.setAlpha takes; e.g. 128
        // gives about 0.502, which setAlpha rounds back to 128.
        float alpha = MapFragment.ALPHA_UNSELECTED / 255f;
        List<Marker> markers = new ArrayList<>();
        for (JourneyLink link : journey.links) {
            boolean walking = link.journeyLine.isWalkingLink();
            // The path holds only the link's two end stops, so it is a straight line, with its
            // width scaled by DrawUtils from 4.
            PathLayer path = new PathLayer(map, walking ? WALK_COLOR : ROUTE_COLOR, DrawUtils.getImageSize(4));
            path.addPoint(toGeoPoint(link.from));
            path.addPoint(toGeoPoint(link.to));
            map.layers().add(path);
            markers.add(new Marker(link, link.from.getName(), toGeoPoint(link.from), walking ? imageWalk : imageStart, alpha));
        }
        // journey.links must not be empty: with no links this index is -1 and throws. With three
        // links there are four markers, and the last two both carry the link at index 2.
        JourneyLink last = journey.links[journey.links.length - 1];
        markers.add(new Marker(last, last.to.getName(), toGeoPoint(last.to), imageEnd, alpha));

        // The layer's default symbol is the start image, but each Marker has already set its own
        // faded symbol.
        ItemizedLayer itemizedLayer = new ItemizedLayer(map, new ArrayList<MarkerInterface>(),
                new MarkerSymbol(new AndroidBitmap(imageStart), MarkerSymbol.HotspotPlace.BOTTOM_CENTER),
                new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                        Marker marker = (Marker) item;
                        listener.onLinkClick(marker.getJourneyLink(), marker, false);
                        // Returning true consumes the tap, and forceToggleVehicle is always false
                        // from here; a long press returns false, so it passes on.
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, MarkerInterface item) {
                        return false;
                    }
                });
        itemizedLayer.addItems(new ArrayList<MarkerInterface>(markers));
        map.layers().add(itemizedLayer);
        map.render();

        IntegerMap mapObjects = new IntegerMap();
        mapObjects.put(0, itemizedLayer);
        mapObjects.put(1, markers);
        return mapObjects;
    }

    static GeoPoint toGeoPoint(LayerPoint point) {
        return new GeoPoint(point.latitude, point.longitude);
    }
}
