package se.obvonia.android.util.ui;

import android.content.res.Resources;

public class DrawUtils {

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public static int getImageSize(int dp) {
        // Uses the system resources' density, not a context's. 24 dp at density 3.0 gives 72 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
