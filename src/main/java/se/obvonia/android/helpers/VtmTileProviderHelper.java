/*
 * Adds a small attribution label over the map, in the bottom right corner of the RelativeLayout
 * that holds it.
 */
package se.obvonia.android.helpers;

import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.obvonia.android.mobitime.R;

public class VtmTileProviderHelper {

    /**
     * Shows the tiles' attribution in the bottom right corner of the map container.
     */
    public static void addContributor(RelativeLayout mapContainer) {
        TextView contributor = new TextView(mapContainer.getContext());
        contributor.setText(R.string.map_attribution);
        contributor.setTextSize(10);
        contributor.setTextColor(Color.BLACK);
        // ARGB white with alpha 0xB3, which is 179 of 255 or about 70% opaque, so the map shows
        // faintly behind the text.
        contributor.setBackgroundColor(0xB3FFFFFF);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Added last, it draws above the children added earlier, such as the map.
        mapContainer.addView(contributor, params);
    }
}
