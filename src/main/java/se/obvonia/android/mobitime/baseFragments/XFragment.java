/*
 * Base fragment that reaches its ActivityX host for the region id and for a menu refresh.
 */
package se.obvonia.android.mobitime.baseFragments;

import android.app.Activity;
import android.app.Fragment;

import se.obvonia.android.mobitime.baseActivities.ActivityX;

public class XFragment extends Fragment {

    public ActivityX getActivityX() {
        return (ActivityX) getActivity();
    }

    public void requestInvalidateOptionMenu() {
        Activity activity = getActivity();
        // getActivity is null while the fragment is detached, and then no refresh is done.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public int getRegionID() {
        // The host must be an ActivityX started with KEY_REGION.
        return getActivityX().getRegion().id;
    }
}
