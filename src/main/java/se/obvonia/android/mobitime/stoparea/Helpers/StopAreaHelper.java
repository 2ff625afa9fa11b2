/*
 * Puts one tinted marker for a stop area on a GoogleMap and can move the camera to it. The
 * constructor fixes colour, size and four behaviour flags; setRegionBitmap has to supply the shape
 * before setStopArea draws with it. Each setStopArea call removes the marker of the previous call
 * before adding its own, so the helper shows at most one stop at a time. defaultInit configures
 * the map held by a WrappedGoogleMap, not the googleMap field.
 */
package se.obvonia.android.mobitime.stoparea.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.WrappedGoogleMap;

/**
 * Draws a stop area on the Google map: the region bitmap in the stop's colour, sizeDp wide. The
 * flags: move the camera to the stop, zoom in to STOP_ZOOM there, title the marker with the stop's
 * name, and animate the camera rather than jump.
 */
public class StopAreaHelper {

    static final float STOP_ZOOM = 16;

    private final Context context;
    private final int color;
    private final GoogleMap googleMap;
    private final float sizeDp;
    private final boolean moveCamera;
    private final boolean zoomIn;
    private final boolean showTitle;
    private final boolean animate;
    private Bitmap regionBitmap;
    /**
     * The marker from the last setStopArea call, kept only so the next call can remove it.
     */
    private Marker marker;

    public StopAreaHelper(Context context, int color, GoogleMap googleMap, float sizeDp, boolean moveCamera, boolean zoomIn, boolean showTitle, boolean animate) {
        this.context = context;
        this.color = color;
        this.googleMap = googleMap;
        this.sizeDp = sizeDp;
        this.moveCamera = moveCamera;
        this.zoomIn = zoomIn;
        this.showTitle = showTitle;
        this.animate = animate;
    }

    public void setRegionBitmap(Bitmap bitmap) {
        regionBitmap = bitmap;
    }

    /**
     * Sets up the map for a stop area: no toolbar, no location button, no tilt.
     */
    public void defaultInit(WrappedGoogleMap wrappedGoogleMap) {
        GoogleMap map = wrappedGoogleMap.getGoogleMap();
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
    }

    public void setStopArea(LayerPoint point) {
        if (marker != null) {
            marker.remove();
        }
        // Dp to pixels at the screen density: sizeDp 24 at density 2.0 gives a 48 by 48 icon.
        int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the region bitmap's alpha shape but paints it in the stop colour;
        // FILTER_BITMAP_FLAG smooths the scaled image.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(icon).drawBitmap(Bitmap.createScaledBitmap(regionBitmap, size, size, true), 0, 0, paint);
        LatLng position = new LatLng(point.latitude, point.longitude);
        // With showTitle false the title is null, so the marker carries no name.
        marker = googleMap.addMarker(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .title(showTitle ? point.getName() : null));
        if (moveCamera) {
            // zoomIn goes to STOP_ZOOM at the stop; otherwise only the centre moves and the
            // current zoom is kept.
            CameraUpdate update = zoomIn ? CameraUpdateFactory.newLatLngZoom(position, STOP_ZOOM) : CameraUpdateFactory.newLatLng(position);
            if (animate) {
                googleMap.animateCamera(update);
            } else {
                googleMap.moveCamera(update);
            }
        }
    }
}
