/*
 * Builds and handles the map's toggle menu item for both map kinds: the Google map with
 * VehicleMapService, and the VTM map fragment with VehicleMapVTMService. The onCreateOptionsMenu
 * overloads add the item only for regions that show vehicles on the map. Each
 * onOptionsItemSelected overload wraps its map's way of showing the overview in a Runnable and
 * hands it to toggle. toggle flips the toggle type and sets the service's selection state. Callers
 * keep the returned type and rebuild the menu when it changes, so the item's title follows the
 * current mode.
 */
package se.obvonia.android.helpers;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.oscim.core.GeoPoint;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.map.BaseVehicleMapService;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.VehicleMapService;
import se.obvonia.android.mobitime.map.VehicleMapVTMService;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment.TOGGLE_TYPE;
import se.obvonia.android.util.ui.DrawUtils;

/**
 * The map's toggle between the overview (the journey's bounds, or the stop area centred) and
 * following the selected vehicle, in regions that show vehicles on the map.
 */
public class MapsOptionsMenuHelper {

    /**
     * For any item other than the toggle, handled stays false and newToggleType equals the type
     * passed in.
     */
    public static class MapsOptionsItemResult {
        public boolean handled;
        public TOGGLE_TYPE newToggleType;
    }

    public static void onCreateOptionsMenu(ActivityX activity, Menu menu, TOGGLE_TYPE toggleType, GoogleMap googleMap, Region region, VehicleMapService vehicleMapService) {
        // On the Google map the item is enabled only when both the map and its vehicle service
        // exist.
        addToggle(menu, activity.getMenuInflater(), toggleType, region, googleMap != null && vehicleMapService != null);
    }

    public static void onCreateOptionsMenu(ActivityX activity, Menu menu, MenuInflater inflater, TOGGLE_TYPE toggleType, Region region, VehicleMapVTMService vehicleMapService) {
        addToggle(menu, inflater, toggleType, region, vehicleMapService != null);
    }

    public static MapsOptionsItemResult onOptionsItemSelected(ActivityX activity, MenuItem item, TOGGLE_TYPE toggleType, final GoogleMap googleMap, VehicleMapService vehicleMapService, final Journey journey, final LayerPoint stopArea) {
        // A vehicle counts as selected only when the service exists and reports one; this decides
        // which state leaving follow mode goes to.
        return toggle(item, toggleType, vehicleMapService, vehicleMapService != null && vehicleMapService.getSelectedVehicleUnWrapped() != null, new Runnable() {
            @Override
            public void run() {
                if (journey != null) {
                    // The journey takes precedence over the stop area; the camera fits every
                    // journey stop, with DrawUtils.getImageSize(48) pixels of padding.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new JourneyMapPath(journey).getBounds(), DrawUtils.getImageSize(48)));
                } else if (stopArea != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(stopArea.latitude, stopArea.longitude)));
                }
            }
        });
    }

    public static MapsOptionsItemResult onOptionsItemSelected(ActivityX activity, MenuItem item, TOGGLE_TYPE toggleType, final MapFragment mapFragment, VehicleMapVTMService vehicleMapService, final Journey journey, final LayerPoint stopArea) {
        return toggle(item, toggleType, vehicleMapService, vehicleMapService != null && vehicleMapService.getSelectedVehicle() != null, new Runnable() {
            @Override
            public void run() {
                if (journey != null) {
                    mapFragment.zoomToBounds(new JourneyMapPath(journey), true);
                } else if (stopArea != null) {
                    mapFragment.setCenter(new GeoPoint(stopArea.latitude, stopArea.longitude));
                }
            }
        });
    }

    private static void addToggle(Menu menu, MenuInflater inflater, TOGGLE_TYPE toggleType, Region region, boolean enabled) {
        // Regions for which MapFragment.hasJourneyVehicleOnMap is false get no toggle item at all.
        if (MapFragment.hasJourneyVehicleOnMap(region)) {
            inflater.inflate(R.menu.map_toggle, menu);
            // The title names the mode that a tap switches to: in FOLLOW_VEHICLE it offers show
            // all, otherwise follow vehicle.
            menu.findItem(R.id.map_toggle)
                    .setTitle(toggleType == TOGGLE_TYPE.FOLLOW_VEHICLE ? R.string.map_show_all : R.string.map_follow_vehicle)
                    .setEnabled(enabled);
        }
    }

    private static MapsOptionsItemResult toggle(MenuItem item, TOGGLE_TYPE toggleType, BaseVehicleMapService vehicleMapService, boolean hasSelectedVehicle, Runnable showOverview) {
        MapsOptionsItemResult result = new MapsOptionsItemResult();
        result.newToggleType = toggleType;
        // Checking the item id first lets both overloads be called for every menu item.
        if (item.getItemId() != R.id.map_toggle) {
            return result;
        }
        result.handled = true;
        // Leaving follow mode: with a vehicle still selected the state becomes SELECTED_NOT_FOLOW,
        // so it stays marked but the camera stops tracking it; with none it becomes NOT_SELECTED.
        if (toggleType == TOGGLE_TYPE.FOLLOW_VEHICLE) {
            if (vehicleMapService != null) {
                vehicleMapService.setVehicleSelectionState(hasSelectedVehicle ? VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW : VehicleMapService.VehicleSelectionState.NOT_SELECTED);
            }
            // The overview runs even without a vehicle service, so the camera still shows the
            // journey or stop area.
            showOverview.run();
            result.newToggleType = TOGGLE_TYPE.SHOW_ALL;
        } else {
            if (vehicleMapService != null) {
                // Setting SELECTED_FOLOW does not move the camera yet: BaseVehicleMapService.apply
                // moves it on each later reply that still holds the selected vehicle. The state is
                // set even when no vehicle is selected.
                vehicleMapService.setVehicleSelectionState(VehicleMapService.VehicleSelectionState.SELECTED_FOLOW);
            }
            result.newToggleType = TOGGLE_TYPE.FOLLOW_VEHICLE;
        }
        return result;
    }
}
