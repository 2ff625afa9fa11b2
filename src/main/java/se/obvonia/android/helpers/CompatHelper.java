/*
 * Gives a fragment's context as the activity it is attached to.
 */
package se.obvonia.android.helpers;

import android.app.Fragment;
import android.content.Context;

public class CompatHelper {

    public static Context getContext(Fragment fragment) {
        return fragment.getActivity();
    }
}
