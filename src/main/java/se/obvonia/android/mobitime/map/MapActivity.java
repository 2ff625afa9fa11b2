/*
 * Creates a MapFragment for the intent's map type, or VTM when none is given, with the journey and
 * the region. It passes the vehicle parameters as the fragment's arguments and asks for location
 * permission when neither grant is held. Once the fragment reports its map loaded, the screen
 * draws the journey and zooms to it after layout, or else draws the stop area. The toggle state
 * lives here: the fragment builds and handles the menu item, and a changed type rebuilds the menu.
 * The link and vehicle callbacks each set one half of the title.
 */
package se.obvonia.android.mobitime.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;

/**
 * The screen that shows a journey (KEY_JOURNEY) or a stop area (KEY_STOP_AREA) on the map of
 * KEY_MAP_TYPE, in its region (KEY_REGION), with the vehicles that MapFragment.KEY_VEHICLE_PARAMS
 * asks for. Its title tells the selected link and vehicle.
 */
public class MapActivity extends ActivityX implements MapFragment.IOnAction {

    public static final String KEY_MAP_TYPE = "key_map_type";
    public static final String KEY_JOURNEY = "key_journey";
    public static final String KEY_STOP_AREA = "key_stop_area";
    private static final int REQUEST_LOCATION = 1;
    private static final int STOP_AREA_COLOR = Color.rgb(21, 101, 192);

    private MapFragment mapFragment;
    private Journey journey;
    /**
     * The map starts in the overview, so the toggle first offers to follow a vehicle.
     */
    private StopAreaDetailsFragment.TOGGLE_TYPE toggleType = StopAreaDetailsFragment.TOGGLE_TYPE.SHOW_ALL;
    private String linkText;
    private String vehicleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        journey = (Journey) getIntent().getSerializableExtra(KEY_JOURNEY);
        String mapType = getIntent().getStringExtra(KEY_MAP_TYPE);
        // A map type string that names no MAP_TYPE constant makes valueOf throw.
        mapFragment = MapFragment.initWithType(mapType == null ? MapFragment.MAP_TYPE.VTM : MapFragment.MAP_TYPE.valueOf(mapType), journey, getRegion(), this);
        Bundle arguments = new Bundle();
        // Passed through as given; it is null when the intent has no such extra.
        arguments.putString(MapFragment.KEY_VEHICLE_PARAMS, getIntent().getStringExtra(MapFragment.KEY_VEHICLE_PARAMS));
        mapFragment.setArguments(arguments);
        // Placed over the whole content area. The fragment reports back through this screen's
        // IOnAction methods.
        getFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commit();
        if (!PermissionHelper.canAccessLocation(this)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One granted entry is enough, and the fragment is told only once. An empty result, as
        // when the request is cancelled, tells it nothing.
        for (int result : grantResults) {
            if (requestCode == REQUEST_LOCATION && result == PackageManager.PERMISSION_GRANTED) {
                mapFragment.onLocationPermissionGranted();
                return;
            }
        }
    }

    @Override
    public void onMapLoaded() {
        if (journey != null) {
            mapFragment.addRoute(this, journey, BitmapFactory.decodeResource(getResources(), R.drawable.route_start),
                    BitmapFactory.decodeResource(getResources(), R.drawable.route_walk),
                    BitmapFactory.decodeResource(getResources(), R.drawable.route_end));
            // The map has its size once it is laid out.
            final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mapFragment.zoomToBounds(new JourneyMapPath(journey), false);
                }
            });
        } else if (getIntent().hasExtra(KEY_STOP_AREA)) {
            // A journey takes precedence; with neither extra, nothing is drawn.
            mapFragment.addStopArea((LayerPoint) getIntent().getSerializableExtra(KEY_STOP_AREA),
                    BitmapFactory.decodeResource(getResources(), R.drawable.stop_area), STOP_AREA_COLOR);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after every invalidateOptionsMenu, so the item's title follows toggleType.
        mapFragment.onCreateOptionsMenu(this, menu, getMenuInflater(), toggleType, getRegion());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StopAreaDetailsFragment.TOGGLE_TYPE newToggleType = mapFragment.onOptionsItemSelected(item, toggleType);
        // An unchanged type counts as not handled here, and the item goes to the default handling.
        if (newToggleType == toggleType) {
            return super.onOptionsItemSelected(item);
        }
        toggleType = newToggleType;
        // Rebuilds the menu so the toggle's title matches the new mode.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onSelectLink(String name, String time, JourneyLinkData selectedLink, GeoPoint point) {
        linkText = name == null ? null : name + " " + time;
        showTexts();
    }

    @Override
    public void upDateSelectedLink(JourneyLinkData journeyLinkData) {
        // The link's stop and time come with onSelectLink.
    }

    @Override
    public void onVehicleSelectionChanged(Vehicle oldVehicle, Vehicle newVehicle, boolean forceShow) {
        // A null newVehicle clears the vehicle half of the title.
        showVehicle(newVehicle);
    }

    @Override
    public void onVehicleUpdated(Vehicle vehicle) {
        showVehicle(vehicle);
    }

    @Override
    public void onVehicleInformationUpdated(Vehicle vehicle) {
        showVehicle(vehicle);
    }

    @Override
    public void onSelectedVehicleRemoved(Vehicle vehicle) {
        // Only the vehicle half is cleared; the link text stays.
        showVehicle(null);
    }

    private void showVehicle(Vehicle vehicle) {
        // For example, line "4" and departure "08:15" give "4 08:15, " followed by mapFragment's
        // speed text.
        vehicleText = vehicle == null ? null : vehicle.line + " " + vehicle.deptime + ", " + mapFragment.getSpeedText(vehicle.speed);
        showTexts();
    }

    private void showTexts() {
        if (linkText == null && vehicleText == null) {
            setTitle(R.string.app_name);
        } else {
            // Both halves give "link | vehicle", one gives just that half, and with neither the
            // title falls back to the app name.
            setTitle(linkText == null ? vehicleText : vehicleText == null ? linkText : linkText + " | " + vehicleText);
        }
    }
}
