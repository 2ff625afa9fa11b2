/*
 * Exercises MapActivity's MapFragment under Robolectric with native graphics, mostly on the VTM
 * map and once on the Google map. Each test starts StandInServer holding two Bus 4 vehicles for
 * region 1 and PARAMS, opens the activity with a journey or a stop area, then inspects layers,
 * camera position, title and menu, advancing the main looper to drive vehicle updates, taps and
 * animations. The region's vehicle map value decides whether vehicles load: 0 binds no vehicle
 * service, 4 loads and selects one.
 */
package se.obvonia.android.mobitime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLine;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.MapActivity;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.map.vtm.Marker;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.stubs.Host;
import se.obvonia.stubs.StandInServer;

/**
 * The map screen with MapFragment on the VTM map (and once on the Google map), its journey, stop
 * area, camera, location, menu and live vehicles, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    /**
     * The same parameters go into the intent and into putVehicles, so the fragment's requests
     * match what the server holds.
     */
    private static final String PARAMS = "lines=4";
    // 2026-01-01 08:00 in Stockholm: the journey's one ride departs at 08:00 and arrives at 08:10.
    private static final long EIGHT = 1767250800000L;
    /**
     * Link times are EIGHT plus whole minutes: the bus link runs from EIGHT to EIGHT + 10 minutes,
     * the second link on to EIGHT + 15.
     */
    private static final long MINUTE = 60_000;

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The three stops span latitudes 59.3303 to 59.3430, Vasaparken lying between, so the
     * whole-journey view centres near 59.33665, the value the tests check to 0.001.
     */
    private final LayerPoint centralen = new LayerPoint("Centralen", 59.3303, 18.0586);
    private final LayerPoint odenplan = new LayerPoint("Odenplan", 59.3430, 18.0499);
    private final LayerPoint vasaparken = new LayerPoint("Vasaparken", 59.3416, 18.0437);
    private final Journey journey = new Journey(
            new JourneyLink(centralen, odenplan, new JourneyLine("Bus 4", false), EIGHT, EIGHT + 10 * MINUTE),
            new JourneyLink(odenplan, vasaparken, new JourneyLine("", true), EIGHT + 10 * MINUTE, EIGHT + 15 * MINUTE));
    /**
     * v1 departs at 08:00, the bus link's own departure, and is the vehicle the tests find
     * selected; v2 departs at 08:10.
     */
    private final Vehicle onTime = new Vehicle("v1", "Bus 4", "08:00", 59.3350, 18.0550, (short) 32);
    private final Vehicle later = new Vehicle("v2", "Bus 4", "08:10", 59.3400, 18.0520, (short) 20);
    private StandInServer server;
    private ActivityController<MapActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(application);
        // Vehicles are on the server before any screen opens, so the first vehicle request already
        // returns both.
        server.putVehicles(1, PARAMS, 2, onTime, later);
        Host.bindVehicleServices(application);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MapActivity open(MapFragment.MAP_TYPE type, int featuresVehicleMap, String key, Serializable shown) {
        Intent intent = new Intent(application, MapActivity.class)
                .putExtra(MapActivity.KEY_MAP_TYPE, type.name())
                .putExtra(ActivityX.KEY_REGION, new Region(1, featuresVehicleMap, "Europe/Stockholm"))
                .putExtra(key, shown)
                .putExtra(MapFragment.KEY_VEHICLE_PARAMS, PARAMS);
        // setup() runs create, start and resume, so the map and its layers exist when open
        // returns.
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        return controller.get();
    }

    private MapActivity openJourney(int featuresVehicleMap) throws InterruptedException {
        MapActivity activity = open(MapFragment.MAP_TYPE.VTM, featuresVehicleMap, MapActivity.KEY_JOURNEY, journey);
        // A nonzero value turns on live vehicles; the wait ends once the first reply has selected
        // one.
        if (featuresVehicleMap != 0) {
            Host.idleUntil(() -> fragment(activity).getSelectedVehicle() != null);
        }
        return activity;
    }

    private static MapFragment fragment(MapActivity activity) {
        // The activity places its MapFragment in the content view, so it is found under
        // android.R.id.content.
        return (MapFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Map map(MapActivity activity) {
        return ((MapView) activity.findViewById(R.id.vtm_map)).map();
    }

    /**
     * The layer added last: the route or stop, or the vehicles, which stay on top of them.
     */
    private static ItemizedLayer topLayer(MapActivity activity) {
        ItemizedLayer top = null;
        for (Layer layer : map(activity).layers()) {
            if (layer instanceof ItemizedLayer) {
                top = (ItemizedLayer) layer;
            }
        }
        return top;
    }

    private static String toggleTitle(MapActivity activity) {
        // A fresh menu is built on each call, so the title reflects the fragment's state at that
        // moment.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.map_toggle).getTitle().toString();
    }

    private static int alpha(Marker marker) {
        android.graphics.Bitmap bitmap = AndroidGraphics.getBitmap(marker.getMarker().getBitmap());
        // The centre pixel's alpha: >>> 24 keeps the top byte of the ARGB value, 255 for the
        // selected marker and 127 for the others.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) >>> 24;
    }

    private static MapPosition position(MapActivity activity) {
        MapPosition position = new MapPosition();
        map(activity).getMapPosition(position);
        return position;
    }

    private static void finishAnimation(MapActivity activity) {
        // A frame time far past any animation's end makes the next frame complete running
        // animations; idling then runs what the frame posted.
        MapRenderer.frametime = Long.MAX_VALUE / 2;
        map(activity).doneFrame(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 800 ms of main-looper time lets delayed tap handling run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    @Test
    public void routeLinkSelectionAndMapTap() {
        MapActivity activity = open(MapFragment.MAP_TYPE.VTM, 0, MapActivity.KEY_JOURNEY, journey);
        MapFragment fragment = fragment(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vtm_map).getVisibility());
        // Layer 1 is the bitmap tiles and layer 2 the location layer; the route markers come after
        // them.
        assertTrue(map(activity).layers().get(1) instanceof BitmapTileLayer);
        assertTrue(map(activity).layers().get(2) instanceof LocationLayer);
        ItemizedLayer routeLayer = topLayer(activity);
        // One marker per stop: Centralen, Odenplan and Vasaparken.
        assertEquals(3, routeLayer.size());
        GeoPoint center = position(activity).getGeoPoint();
        assertEquals((59.3303 + 59.3430) / 2, center.getLatitude(), 1e-3);
        assertTrue(fragment.getZoomLevel() >= 12);

        List<Marker> markers = new ArrayList<>();
        for (Object item : routeLayer.getItemList()) {
            markers.add((Marker) item);
        }
        // Selecting the first link titles the screen with its stop and time and makes its start
        // marker opaque.
        fragment.setSelectedLink(new JourneyLinkData(0, centralen, "08:00", "start", 0, journey.links[0], false));
        assertEquals("Centralen 08:00", activity.getTitle().toString());
        assertEquals(255, alpha(markers.get(0)));
        // For the last link the title shows Vasaparken and the link's arrival time, though the
        // data names Odenplan; the first marker fades to 127 and the third becomes opaque.
        fragment.setSelectedLink(new JourneyLinkData(1, odenplan, "08:15", "end", 2, journey.links[1], true));
        assertEquals("Vasaparken " + journey.links[1].getArrtime(), activity.getTitle().toString());
        assertEquals(127, alpha(markers.get(0)));
        assertEquals(255, alpha(markers.get(2)));

        // A tap at (5, 5), away from every marker, clears the selection: the default title returns
        // and the third marker fades.
        tap(activity.findViewById(R.id.vtm_map), 5, 5);
        assertEquals("Mobitime", activity.getTitle().toString());
        assertEquals(127, alpha(markers.get(2)));
    }

    @Test
    public void stopAreaIsDrawnAtItsStop() {
        MapActivity activity = open(MapFragment.MAP_TYPE.VTM, 0, MapActivity.KEY_STOP_AREA, odenplan);
        ItemizedLayer stopLayer = topLayer(activity);
        // A stop area is a single marker at the stop's own latitude.
        assertEquals(1, stopLayer.size());
        assertTrue(stopLayer.isEnabled());
        assertEquals(59.3430, stopLayer.getItemList().get(0).getPoint().getLatitude(), 1e-6);
    }

    @Test
    public void cameraMovesAndReadsBack() {
        MapActivity activity = open(MapFragment.MAP_TYPE.VTM, 0, MapActivity.KEY_JOURNEY, journey);
        MapFragment fragment = fragment(activity);
        fragment.setZoom(14);
        assertEquals(14, fragment.getZoomLevel());
        // Moving the centre keeps the zoom set just before.
        fragment.setCenter(new GeoPoint(59.30, 18.10));
        assertEquals(59.30, position(activity).getLatitude(), 1e-6);
        assertEquals(14, fragment.getZoomLevel());
        // animateTo only reaches its target once finishAnimation ends the animation.
        fragment.animateTo(new GeoPoint(59.35, 18.00));
        finishAnimation(activity);
        assertEquals(18.00, position(activity).getLongitude(), 1e-6);
        fragment.hideMap();
        assertEquals(View.GONE, activity.findViewById(R.id.vtm_map).getVisibility());
        fragment.showMap();
        fragment.makeWhite();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.whiteOverlay).getVisibility());
    }

    @Test
    public void locationFixShowsTheLocationLayerUntilPaused() {
        // Permission is granted before open, so the fragment can ask for location updates from the
        // start.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity activity = open(MapFragment.MAP_TYPE.VTM, 0, MapActivity.KEY_JOURNEY, journey);
        LocationLayer locationLayer = (LocationLayer) map(activity).layers().get(2);
        // The location layer stays off until a first fix arrives.
        assertFalse(locationLayer.isEnabled());
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.33);
        location.setLongitude(18.06);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locationLayer.isEnabled());

        controller.pause();
        // Pausing removes every location listener the screen registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void optionsMenuTogglesFollowingTheVehicle() throws Exception {
        MapActivity activity = openJourney(4);
        // The menu starts in show-all; clicking switches to following, and the item then offers
        // Show all.
        assertEquals("Follow vehicle", toggleTitle(activity));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.map_toggle));
        assertEquals("Show all", toggleTitle(activity));

        // While following, the next update moves the camera to the selected vehicle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The condition never holds, so this only lets background work run for as long as
        // idleUntil waits, giving the vehicle reply time to arrive.
        Host.idleUntil(() -> false);
        finishAnimation(activity);
        // Following moved the camera to v1's latitude 59.3350.
        assertEquals(onTime.latitude, position(activity).getLatitude(), 1e-6);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.map_toggle));
        assertEquals("Follow vehicle", toggleTitle(activity));
        // Back in show-all the camera is at the journey centre again, checked with no
        // finishAnimation.
        assertEquals((59.3303 + 59.3430) / 2, position(activity).getLatitude(), 1e-3);
    }

    @Test
    public void vehiclesLoadAndTheBestOneIsSelected() throws Exception {
        MapActivity activity = openJourney(4);
        // The title joins the link text and the vehicle text with " | ", the speed formatted as
        // getSpeedText gives it.
        assertEquals("v1", fragment(activity).getSelectedVehicle().id);
        assertEquals("Centralen 08:00 | Bus 4 08:00, 32 km/h", activity.getTitle().toString());
        // Both vehicles get markers on a layer above the route.
        assertEquals(2, topLayer(activity).size());
    }

    @Test
    public void selectAndToggleByDepartureTime() throws Exception {
        MapFragment fragment = fragment(openJourney(4));
        // An exact departure time selects that vehicle.
        assertTrue(fragment.selectByDepartureTime("08:10", false));
        assertEquals("v2", fragment.getSelectedVehicle().id);
        // No vehicle leaves at 09:00, so nothing matches.
        assertFalse(fragment.selectByDepartureTime("09:00", false));
        // When the first time matches none, the second, 08:00, selects v1.
        fragment.selectByDepartureTime("09:00", "08:00", false);
        assertEquals("v1", fragment.getSelectedVehicle().id);
        // Toggling the selected vehicle's time deselects it; toggling another vehicle's time
        // selects that one.
        fragment.toggleSelectedWithDepartureTime("08:00");
        assertNull(fragment.getSelectedVehicle());
        fragment.toggleSelectedWithDepartureTime("08:10");
        assertEquals("v2", fragment.getSelectedVehicle().id);
        // Departure times inside the window, in order: both for 07:00 to 08:30, only 08:10 once
        // the window starts at 08:05.
        assertArrayEquals(new String[]{"08:00", "08:10"}, fragment.getVehicleDepartureTimes("07:00", "08:30"));
        assertArrayEquals(new String[]{"08:10"}, fragment.getVehicleDepartureTimes("08:05", "08:30"));
        assertEquals(2, fragment.getMinuteRoundingType());
        assertEquals("32 km/h", fragment.getSpeedText((short) 32));
    }

    @Test
    public void aVehicleGoneFromTheReplyIsReportedRemoved() throws Exception {
        MapActivity activity = openJourney(4);
        // The next reply lacks v1, the selected vehicle.
        server.putVehicles(1, PARAMS, 2, later);
        // Six seconds of looper time lets the next vehicle update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.idleUntil(() -> fragment(activity).getSelectedVehicle() == null);
        assertNull(fragment(activity).getSelectedVehicle());
        // With no vehicle selected the title falls back to the link alone, and one marker remains.
        assertEquals("Centralen 08:00", activity.getTitle().toString());
        assertEquals(1, topLayer(activity).size());
    }

    @Test
    public void aRegionWithoutVehiclesBindsNoService() throws Exception {
        MapActivity activity = openJourney(0);
        Host.idleUntil(() -> false);
        // With vehicle map value 0 no service was ever bound and nothing is selected.
        assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());
        assertNull(fragment(activity).getSelectedVehicle());
    }

    @Test
    public void googleMapSurvivesItsLifecycleWithoutPlayServices() {
        MapActivity activity = open(MapFragment.MAP_TYPE.GOOGLE, 0, MapActivity.KEY_JOURNEY, journey);
        MapFragment fragment = fragment(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.google_map).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vtm_map).getVisibility());
        // Without Play Services the Google map is never built, so the lifecycle and every call
        // below run as no-ops: zoom reads 0 after setZoom(10), no vehicle can be selected and the
        // speed text is empty.
        controller.pause().resume();
        fragment.onLowMemory();
        fragment.setZoom(10);
        assertEquals(0, fragment.getZoomLevel());
        assertNull(fragment.getSelectedVehicle());
        assertFalse(fragment.selectByDepartureTime("08:00", false));
        assertEquals("", fragment.getSpeedText((short) 1));
        // Tearing the activity down after those calls must not throw either.
        controller.pause().stop().destroy();
        // A fragment whose map was never built gets low memory like its other calls: no throw.
        MapFragment.initWithType(MapFragment.MAP_TYPE.GOOGLE, journey, new Region(1, 0, "UTC"), activity).onLowMemory();
    }
}
