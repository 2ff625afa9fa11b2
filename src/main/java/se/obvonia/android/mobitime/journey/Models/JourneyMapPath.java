package se.obvonia.android.mobitime.journey.Models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The area that a journey covers on the map.
 */
public class JourneyMapPath {

    private final LatLngBounds bounds;

    public JourneyMapPath(Journey journey) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Both ends of every link are included, so walking links are covered too.
        for (JourneyLink link : journey.links) {
            builder.include(new LatLng(link.from.latitude, link.from.longitude));
            builder.include(new LatLng(link.to.latitude, link.to.longitude));
        }
        // build() throws IllegalStateException when no point was included, so the journey needs at
        // least one link.
        bounds = builder.build();
    }

    /**
     * The bounds around every stop of the journey.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
