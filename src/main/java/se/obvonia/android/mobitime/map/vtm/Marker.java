package se.obvonia.android.mobitime.map.vtm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

import se.obvonia.android.mobitime.journey.Models.JourneyLink;

/**
 * A journey marker on the VTM map: it carries its link (null where none) and draws its bitmap at
 * the alpha it is given.
 */
public class Marker extends MarkerItem {

    private final JourneyLink journeyLink;
    private final Bitmap bitmap;

    public Marker(JourneyLink journeyLink, String title, GeoPoint point, Bitmap bitmap, float alpha) {
        // No description is shown, only the title.
        super(title, null, point);
        this.journeyLink = journeyLink;
        this.bitmap = bitmap;
        // The alpha is applied at once, so the marker never shows its bitmap unfaded.
        setAlpha(alpha, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
    }

    public JourneyLink getJourneyLink() {
        return journeyLink;
    }

    /**
     * Redraws the symbol from the bitmap at alpha (0 to 1), anchored at hotspot.
     */
    public void setAlpha(float alpha, MarkerSymbol.HotspotPlace hotspot) {
        // A new bitmap is drawn each call and the source bitmap is left as it is, so repeated
        // calls set the alpha and do not compound it.
        Bitmap faded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Scales 0 to 1 up to 0 to 255, e.g. 0.5 gives Math.round(127.5) = 128.
        paint.setAlpha(Math.round(alpha * 255));
        new Canvas(faded).drawBitmap(bitmap, 0, 0, paint);
        setMarker(new MarkerSymbol(new AndroidBitmap(faded), hotspot));
    }
}
