/*
 * Shows one chosen stop on the VTM map as a tinted symbol whose layer is switched on or off by
 * zoom. The constructor builds the layer and binds a map listener, so every map event re-checks
 * visibility. setSelectedLayerpoint and setShouldAlwaysDrawSelected change the state that
 * updateVisibility reads.
 */
package se.obvonia.android.mobitime.map.vtm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.IntegerMap;

/**
 * Draws the selected stop area with the stop bitmap in its colour. The stop shows from zoom level
 * MIN_ZOOM on, or at every zoom level when it should always be drawn. Its layer is slot 0 of the
 * map objects.
 */
public class StopAreaVTMOverlay {

    static final int MIN_ZOOM = 14;

    private final Map map;
    private final ItemizedLayer layer;
    private LayerPoint selected;
    private boolean alwaysDrawSelected;

    public StopAreaVTMOverlay(MapView mapView, ActivityX activity, Bitmap bitmap, int color, IntegerMap mapObjects) {
        map = mapView.map();
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps the bitmap's shape from its alpha but fills every visible pixel with color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        layer = new ItemizedLayer(map, new MarkerSymbol(new AndroidBitmap(tinted), MarkerSymbol.HotspotPlace.CENTER));
        map.layers().add(layer);
        map.events.bind(new Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition mapPosition) {
                updateVisibility(mapPosition);
            }
        });
        // Overwrites whatever the caller stored in slot 0 of mapObjects.
        mapObjects.put(0, layer);
    }

    public void setSelectedLayerpoint(LayerPoint point) {
        selected = point;
        // At most one item is kept: the old stop is cleared first, and null leaves the layer empty
        // and disabled.
        layer.removeAllItems();
        if (point != null) {
            layer.addItem(new MarkerItem(point.getName(), null, JourneyVTMOverlay.toGeoPoint(point)));
        }
        updateVisibility(map.getMapPosition());
    }

    public void setShouldAlwaysDrawSelected(boolean alwaysDrawSelected) {
        this.alwaysDrawSelected = alwaysDrawSelected;
        updateVisibility(map.getMapPosition());
    }

    private void updateVisibility(MapPosition mapPosition) {
        // The stop shows only when one is chosen and either alwaysDrawSelected is set or the zoom
        // is at least MIN_ZOOM; e.g. zoom 13 hides it and 14 shows it.
        layer.setEnabled(selected != null && (alwaysDrawSelected || mapPosition.getZoomLevel() >= MIN_ZOOM));
        // Renders on every call, which includes every map event.
        map.render();
    }
}
