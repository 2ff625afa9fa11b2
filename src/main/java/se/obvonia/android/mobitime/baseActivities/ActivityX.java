package se.obvonia.android.mobitime.baseActivities;

import android.app.Activity;

import se.obvonia.android.mobitime.changeregion.Models.Region;

/**
 * The app's base screen: it works in the region that it was started with (KEY_REGION).
 */
public class ActivityX extends Activity {

    public static final String KEY_REGION = "key_region";

    public Region getRegion() {
        // Null when the screen was started without KEY_REGION.
        return (Region) getIntent().getSerializableExtra(KEY_REGION);
    }
}
