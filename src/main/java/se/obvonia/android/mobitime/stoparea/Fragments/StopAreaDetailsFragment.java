package se.obvonia.android.mobitime.stoparea.Fragments;

public class StopAreaDetailsFragment {

    /**
     * What the map shows: the whole journey or stop area, or the selected vehicle followed.
     */
    public enum TOGGLE_TYPE {
        /**
         * There are two values, so a toggle always switches to the other one.
         */
        SHOW_ALL, FOLLOW_VEHICLE
    }
}
