/*
 * Shows a journey route or a stop area on one of two map engines, Google Maps or VTM, chosen once
 * by MAP_TYPE when the fragment is built. Each public method switches on mMapType and forwards to
 * the inner wrapper for that engine. Failures are logged or dropped, and getters then return 0,
 * null, "" or false. Each wrapper draws markers and binds to its own vehicle service when the
 * region allows live vehicles. It turns marker taps, map taps and vehicle events into calls on the
 * IOnAction callbacks. initWithType must set journey, region, callbacks and type before
 * onCreateView, since every lifecycle method switches on the type.
 */
package se.obvonia.android.mobitime.map.Wrappers;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.map.Map;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.mapfile.Projection;
import org.oscim.utils.animation.Easing;

import se.obvonia.android.helpers.CompatHelper;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.MapUtils;
import se.obvonia.android.helpers.MapsOptionsMenuHelper;
import se.obvonia.android.helpers.PermissionHelper;
import se.obvonia.android.helpers.VtmTileProviderHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.baseFragments.XFragment;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Helpers.JourneyHelper;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.JourneyLinkData;
import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.VehicleMapService;
import se.obvonia.android.mobitime.map.VehicleMapVTMService;
import se.obvonia.android.mobitime.map.WrappedGoogleMap;
import se.obvonia.android.mobitime.map.vtm.JourneyVTMOverlay;
import se.obvonia.android.mobitime.map.vtm.Marker;
import se.obvonia.android.mobitime.map.vtm.StopAreaVTMOverlay;
import se.obvonia.android.mobitime.map.vtm.ThunderForestTileSource;
import se.obvonia.android.mobitime.map.vtm.VehicleVTMOverlay;
import se.obvonia.android.mobitime.stoparea.Fragments.StopAreaDetailsFragment;
import se.obvonia.android.mobitime.stoparea.Helpers.StopAreaHelper;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.IntegerMap;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Create instances only through initWithType. With the no-argument constructor mMapType stays
 * null, so each switch on it throws a NullPointerException. The catch blocks log it, and no map is
 * ever built.
 */
public  class MapFragment extends XFragment {

    /**
     * Google Maps wrapper. It owns the Google MapView and the route marker objects, and it listens
     * to VehicleMapService for vehicle selection and update events.
     */
    private class XGoogleMap implements VehicleMapService.IVehicleMapListener {

        /**
         * Set to true by unBindToService and false by bindToService. A service connection that
         * arrives after onPause then does not register this wrapper as a listener.
         */
        private boolean dontRegister;
        com.google.android.gms.maps.MapView mMapView;
        private GoogleMap googleMap;
        private VehicleMapService vehicleMapService;
        /**
         * Filled by JourneyHelper.addRoute. Entry 1 is read as the list of route markers by
         * onMarkerClick, onMapClick and setSelectedLink, so it must hold Google Marker objects in
         * route order.
         */
        private IntegerMap mapObjects;
        private LayerPoint mStopArea;
        private StopAreaHelper stopAreaHelper;
        private WrappedGoogleMap wrappedGoogleMap;
        /**
         * The link chosen by the last route-marker click; the same object is also pushed to
         * upDateSelectedLink.
         */
        private JourneyLinkData mSelectedLink;


        /**
         * Builds the map at once, so the view passed in must already contain R.id.google_map.
         */
        private XGoogleMap(View v, Bundle savedInstanceState) {
            onCreate(v,savedInstanceState);
        }

        /**
         * Drives the MapView lifecycle by hand: onCreate with the saved state, then an immediate
         * onResume so it starts loading. The GoogleMap arrives later through getMapAsync, so
         * googleMap stays null until onMapReady runs. Every method that dereferences it depends on
         * that callback having fired. Location is switched on and onMapLoaded is reported only
         * from inside that callback.
         */
        private void onCreate(View v, Bundle savedInstanceState) {
            LogUtils.print_trace();
            mMapView = v.findViewById(R.id.google_map);
            mMapView.setVisibility(View.VISIBLE);
            mMapView.onCreate(savedInstanceState);

            mMapView.onResume();
            try {

            // Errors from MapsInitializer are only printed, so map creation goes on even if
            // initialization throws.
            MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    onMapRecived(googleMap);
                    tryEnableLocation();
                    mCallbacks.onMapLoaded();
                }
            });
        }

        public void onLocationPermissionGranted() {
            tryEnableLocation();

        }

        /**
         * Returns early when neither fine nor coarse location is granted. An exception from the
         * permission check is swallowed and falls through to the googleMap test. Before onMapReady
         * googleMap is null and nothing happens. onMapReady calls this method again, so a grant
         * that came earlier still takes effect.
         */
        private void tryEnableLocation() {
            try {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } catch (Exception e) {
            }
            if (googleMap != null) {

                googleMap.setMyLocationEnabled(true);
            }
        }

        /**
         * When the service connects and no unbind has happened since, takes the service from its
         * local binder and registers this wrapper with the vehicle parameters and the MapView. The
         * vehicle service also gets marker and map click listeners, which route into the same
         * handlers as onMapRecived.
         */
        private ServiceConnection serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                if (!dontRegister) {
                    VehicleMapService.LocalBinder binder = (VehicleMapService.LocalBinder) service;
                    vehicleMapService = binder.getService();

                    vehicleMapService.registerListener(XGoogleMap.this, getVehicleParams(), mMapView, new Runnable() {
                        // Passed to registerListener. On a journey map it selects the vehicle
                        // whose departure time matches getBestDepartureTime and sends that vehicle
                        // to the callbacks as if it had been updated.
                        @Override
                        public void run() {
                            if (journey != null) {
                                String bestTime = getBestDepartureTime();
                                vehicleMapService.selectByDepartureTime(bestTime, false);
                                onVehicleInformationUpdated(vehicleMapService.getSelectedVehicleUnWrapped());
                            }
                        }
                    }, true, new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                                    return XGoogleMap.this.onMarkerClick(marker);
                                }
                            }, new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            XGoogleMap.this.onMapClick();
                        }
                    }
                    );

                }
            }

            public void onServiceDisconnected(ComponentName className) {
            }

        };

        /**
         * Binds before resuming the map, so vehicle registration can begin while the map view
         * comes back.
         */
        void onResume() {

            bindToService();
            mMapView.onResume();
        }

        /**
         * Unbinding comes first so dontRegister is already true if a connection is still in flight
         * when the map pauses.
         */
        public void onPause() {
            unBindToService();
            mMapView.onPause();
        }


        /**
         * Each step is null-guarded because the map may never have become ready. Marker callbacks
         * are cleared before googleMap.clear(). The service is told to stop because bindToService
         * also started it, and a started service keeps running after unbind.
         */
        void onDestroy() {
            if (mMapView != null) {
                mMapView.onDestroy();
            }
            JourneyHelper.clear(mapObjects);
            if (googleMap != null) {
                MapUtils.clearCallbacks(googleMap);
            }
            if (googleMap != null) {
                googleMap.clear();
            }

            if (vehicleMapService != null) {
                vehicleMapService.stop();
            }

        }

        void onLowMemory() {
            mMapView.onLowMemory();
        }

        /**
         * Needs googleMap, so it must come after onMapReady. Every marker starts at
         * ALPHA_UNSELECTED, and the result replaces mapObjects.
         */
        void addRoute(Journey journey, Bitmap imageStart, Bitmap imageWalk, Bitmap imageEnd) {
            mapObjects = JourneyHelper.addRoute(journey, googleMap, imageStart, imageWalk, imageEnd, ALPHA_UNSELECTED);
        }

        void animateTo(GeoPoint point) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(point.getLatitude(), point.getLongitude())));
        }

        /**
         * Always moves the camera without animation. It fits the path's bounds with padding of
         * DrawUtils.getImageSize(48) pixels on each side.
         */
        void zoomToBounds(JourneyMapPath mapPath, boolean animate) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    mapPath.getBounds(), DrawUtils.getImageSize(48)));
        }

        void setZoom(int zoom) {
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }

        /**
         * Returns the camera's fractional zoom; the fragment truncates it to an int.
         */
        float getZoomLevel() {
            return googleMap.getCameraPosition().zoom;
        }


        public void setCenter(GeoPoint point) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(point.getLatitude(), point.getLongitude())));
        }

        /**
         * Does nothing if the fragment is no longer attached. Only a map without a journey, i.e. a
         * stop-area map, gets a WrappedGoogleMap, which addStopArea later needs, and has its
         * toolbar hidden. Both kinds of map route marker and map clicks into this wrapper's
         * handlers. The map is stored last, so googleMap stays null if the fragment was detached.
         */
        @Override
        public void onMapRecived(GoogleMap integrated) {
            if (!MapFragment.this.isAdded()) {
                return;
            }
            if (journey == null) {
                wrappedGoogleMap = new WrappedGoogleMap(null, integrated);
                integrated.getUiSettings().setMapToolbarEnabled(false);
                integrated.getUiSettings().setMyLocationButtonEnabled(false);
            }
            integrated.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                    LogUtils.print_trace();
                    return XGoogleMap.this.onMarkerClick(marker);
                }
            });
            integrated.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    LogUtils.print_trace();
                    XGoogleMap.this.onMapClick();
                }
            });
            googleMap = integrated;
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        @Override
        public void onVehicleSelectionChanged(Vehicle oldVehicle, Vehicle newVehicl, boolean forceShow) {
            LogUtils.print_trace();
            mCallbacks.onVehicleSelectionChanged(oldVehicle, newVehicl, forceShow);
        }

        @Override
        public void onVehicleInformationUpdated(Vehicle vehicle) {
            LogUtils.print_trace();
            mCallbacks.onVehicleUpdated(vehicle);
            mCallbacks.onVehicleInformationUpdated(vehicle);
        }

        /**
         * On a journey map, picks a replacement vehicle by the best departure time with forceShow
         * true before telling the callbacks which vehicle was removed.
         */
        @Override
        public void onSelectedVehicleRemoved(VehicleContainerObject vehicle) {
            LogUtils.print_trace();
            if (journey != null) {
                vehicleMapService.selectByDepartureTime(getBestDepartureTime(), true);
            }
            mCallbacks.onSelectedVehicleRemoved(vehicle.vehicle);

        }


        /**
         * Markers titled "Walking link" return false, so the map's default marker handling runs.
         * For route markers on a journey, every non-walking marker is dimmed to 127/255 ≈ 0.498,
         * and the clicked one is found by title and snippet and set to full alpha. linkIndex
         * counts the non-walking markers before it. For markers [A, Walking link, B], clicking B
         * gives linkIndex 1. The matching link is sent to the callbacks, and the vehicle service
         * selects by that link's departure time. Returning true consumes the click. Other markers
         * go to the vehicle service and return false.
         */
        private boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
            if(marker != null && "Walking link".equals(marker.getTitle())) {
                return false;
            }
            if (marker != null && marker.getTitle() != null && journey != null && mapObjects != null) {
                List<com.google.android.gms.maps.model.Marker> markers = (List<com.google.android.gms.maps.model.Marker>) mapObjects.get(1);
                LogUtils.d(marker.getTitle());
                for (com.google.android.gms.maps.model.Marker listMarker : markers) {
                    if (!listMarker.getTitle().equals("Walking link"))
                        listMarker.setAlpha((float) ALPHA_UNSELECTED / (float) 255);
                }

                int linkIndex = 0;
                for (com.google.android.gms.maps.model.Marker listMarker : markers) {
                    if (listMarker.getTitle().equals(marker.getTitle()) && listMarker.getSnippet().equals(marker.getSnippet())) {
                        marker.setAlpha((float) ALPHA_SELECTED / (float) 255);
                        break;
                    }
                    if (!listMarker.getTitle().equals("Walking link")) {
                        linkIndex++;
                    }

                }
                // When no marker matched and the list holds no walking markers, the loop counts
                // every marker and ends at markers.size(). For example, 4 markers with no match
                // give 4, which becomes -1 and skips link selection.
                if (linkIndex == markers.size()) {
                    linkIndex = -1;
                }
                if (linkIndex >= 0) {
                   String partType = JourneyHelper.getPartType(linkIndex, journey);
                    // Times shown and used for vehicle matching are rendered in the region's time
                    // zone, while the JourneyLinkData keeps the time from getDeptime() without a
                    // zone.
                    TimeZone regiontimezone = RegionTimeZone.getTimeZoneForRegion(region);
                    //markers are always startmarkers unless it is the last link on the journey
                    String departureTime = null;
                    String stop = null;
                    String arrivalTime = null;
                    // An index inside the link array is a start marker: the stop is the link's
                    // origin and the shown time is its departure. An index past the end is the
                    // destination marker. For 3 links and linkIndex 3, links[2].to and its arrival
                    // time are used, and the data gets index 2 with the last-stop flag true.
                    if (linkIndex < journey.links.length) {
                        JourneyLink link = journey.links[linkIndex];

                        departureTime = link.getDeptime(regiontimezone);
                        stop = link.from.getName();
                        arrivalTime= departureTime;
                        mSelectedLink = new JourneyLinkData(linkIndex, link.from, link.getDeptime(), partType, linkIndex, link,false);
                        mCallbacks.upDateSelectedLink(mSelectedLink);


                    } else {
                        JourneyLink link = journey.links[journey.links.length - 1];
                        departureTime = link.getDeptime(regiontimezone);
                        stop = link.to.getName();
                        arrivalTime = link.getArrtime();
                        mSelectedLink = new JourneyLinkData(linkIndex - 1, link.to, link.getArrtime(), partType, linkIndex, link,true);
                        mCallbacks.upDateSelectedLink(mSelectedLink);
                    }
                    if (vehicleMapService != null)
                        vehicleMapService.selectByDepartureTime(departureTime, false);
                    mCallbacks.onSelectLink(stop, arrivalTime, mSelectedLink,new GeoPoint(marker.getPosition().latitude,marker.getPosition().longitude));
                    if (vehicleMapService != null) {
                        // After a selection the map never follows a vehicle. The state is
                        // SELECTED_NOT_FOLOW if the service has a selected vehicle, else
                        // NOT_SELECTED.
                        VehicleMapService.VehicleSelectionState state = vehicleMapService.getSelectedVehicleUnWrapped() != null ? VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW : VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                        vehicleMapService.setVehicleSelectionState(state);
                    }
                   }
                requestInvalidateOptionMenu();
                return true;
            } else if (vehicleMapService != null) {
                // Markers that are not route markers are passed on to the vehicle service, once it is connected.
                vehicleMapService.onMarkerClick(marker,true);
            }
            return false;
        }

        /**
         * Clears the link selection on the callbacks by passing nulls and dims all non-walking
         * route markers. It only stops following the vehicle; the selected vehicle itself is kept.
         */
        public void onMapClick() {
            LogUtils.print_trace();
            mCallbacks.upDateSelectedLink(null);
            mCallbacks.onSelectLink(null, null, null,null);
            if (mapObjects != null) {
                List<com.google.android.gms.maps.model.Marker> linksStarts = (List<com.google.android.gms.maps.model.Marker>) mapObjects.get(1);
                for (com.google.android.gms.maps.model.Marker entry : linksStarts) {
                    if (!entry.getTitle().equals("Walking link"))
                        entry.setAlpha((float) ALPHA_UNSELECTED / (float) 255);
                }

            }
            if (vehicleMapService != null) {
                VehicleMapService.VehicleSelectionState state = vehicleMapService.getSelectedVehicleUnWrapped() != null ? VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW : VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                vehicleMapService.setVehicleSelectionState(state);
            }
        }

        /**
         * Binds only when the region's vehicle-map flag is set. The service is started as well as
         * bound, so it keeps running between unbind and rebind until onDestroy calls stop().
         */
        private void bindToService() {
            dontRegister = false;
            if (hasVehicleOnMap()) {
                ActivityX activityX = getActivityX();
                Intent intent = new Intent(activityX, VehicleMapService.class);
                activityX.startService(intent);
                activityX.bindService(intent, serviceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
            }
        }

        /**
         * Uses the same hasVehicleOnMap test as bindToService, so unbind is only attempted when a
         * bind was made. dontRegister is set first so a late onServiceConnected does nothing.
         */
        private void unBindToService() {
            dontRegister = true;
            if (hasVehicleOnMap()) {
                if (vehicleMapService != null) {
                    vehicleMapService.unregisterListener(this);
                }
                getActivityX().unbindService(serviceConnection);
            }

        }

        /**
         * These delegates dereference vehicleMapService directly. Before the service connects they
         * throw NullPointerException, which the fragment's forwarding methods catch, returning
         * their default value.
         */
        byte getMinuteRoundingType() {
            return vehicleMapService.getMinuteRoundingType();
        }

        String getSpeedText(short speed) {
            return vehicleMapService.getSpeedText(speed);
        }

        void addStopArea(LayerPoint point, Bitmap bitmap, int color) {
            mStopArea = point;
            stopAreaHelper = new StopAreaHelper(CompatHelper.getContext(MapFragment.this), color, googleMap, 72f, true, true, true, false);
            stopAreaHelper.setRegionBitmap(bitmap);
            stopAreaHelper.defaultInit(wrappedGoogleMap);
            stopAreaHelper.setStopArea(point);
        }


        Vehicle getSelectedVehicle() {
            return vehicleMapService.getSelectedVehicleUnWrapped();
        }

        String[] getVehicleDepartureTimes(String departureTime, String arrivalTime) {
            return vehicleMapService.getVehicleDepartureTimes(departureTime, arrivalTime);
        }

        void selectByDepartureTime(String departureTimeOfLink, String
                departureTimeOfStop, boolean forceShowDialogForAllVehicles) {


            vehicleMapService.selectByDepartureTime(departureTimeOfLink, departureTimeOfStop,
                    forceShowDialogForAllVehicles);

        }

        void toggleSelectedWithDepartureTime(String departureTime)
        {
            vehicleMapService.toggleSelectedWithDepartureTime(departureTime);
        }
        boolean selectByDepartureTime(String departureTime,boolean forceShowDialogForAllVehicles)
        {
            return vehicleMapService.selectByDepartureTime(departureTime,forceShowDialogForAllVehicles);

        }


        /**
         * Gives the menu helper the live GoogleMap and vehicle service, which may still be null
         * before the map is ready and the service connects.
         */
        public void onCreateOptionsMenu(ActivityX activity, Menu menu,StopAreaDetailsFragment.TOGGLE_TYPE toggle_type, Region region) {
            MapsOptionsMenuHelper.onCreateOptionsMenu(activity, menu, toggle_type, googleMap, region, vehicleMapService);

        }

        /**
         * Before the map is ready, and for items the helper does not handle, the toggle type comes
         * back unchanged.
         */
        public StopAreaDetailsFragment.TOGGLE_TYPE onOptionsItemSelected(MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE toggle_type) {
            if (googleMap != null) {
                MapsOptionsMenuHelper.MapsOptionsItemResult result = MapsOptionsMenuHelper.onOptionsItemSelected(getActivityX(), item, toggle_type, googleMap, vehicleMapService, journey, mStopArea);
                if (result.handled) {
                    return result.newToggleType;
                }
            }
            return toggle_type;
        }

        /**
         * Looks up the route marker at selectedData.markerIndex and replays onMarkerClick on it,
         * so dimming, link callbacks and vehicle selection match a real tap. The index must be
         * valid for the marker list in mapObjects.
         */
        public void setSelectedLink(JourneyLinkData selectedData) {
           if(mapObjects!=null && selectedData!=null) {
                com.google.android.gms.maps.model.Marker marker = (com.google.android.gms.maps.model.Marker) ((List) mapObjects.get(1)).get(selectedData.markerIndex);
                onMarkerClick(marker);
            }
        }
    }

    /**
     * VTM wrapper. It draws bitmap tiles, a location layer and vehicle and journey overlays on a
     * VTM MapView. It also tracks the device position itself through LocationManager, since VTM
     * has no built-in location source here.
     */
    private class VtmMap  implements VehicleMapVTMService.IVehicleMapVTMListener,JourneyVTMOverlay.IOnLinkMarkerClick,LocationListener {

        UrlTileSource mTileSource;
        static final boolean USE_CACHE = true;
        private TileCache mCache;
        private boolean dontRegister;
        private MapView mMapView;
        private IntegerMap mapObjects;
        private LayerPoint mStopArea;
        /**
         * The journey marker currently shown at full alpha. onLinkClick dims it before
         * highlighting another, and onMapClick dims it and clears it.
         */
        private Marker selectedMarker;
        /**
         * Cleared by onVehicleClicked and by a direct link tap so the pending delayed tap check
         * does not also clear the selection. The check resets it to true after it runs.
         */
        private boolean shouldClick=true;
        /**
         * Lets onVehiclesLoaded pick the first ridden link only once per resume; onPause resets
         * it.
         */
        boolean hasSelectedVehicle = false;
        private VehicleMapVTMService vehicleMapService;

        VehicleVTMOverlay vehicleOverlay;
        Map mMap;
        private boolean firstLoad=true;
        LocationLayer mLocationLayer;
        LocationManager mLocationManager;
        VtmMap(View v,Bundle savedInstanceState)
        {
            onCreate(v,savedInstanceState);
        }
        /**
         * Builds the map in this order: tile size, tile source with its disk cache, bitmap tile
         * layer, hidden location layer, touch listener, vehicle overlay. Layers are drawn in the
         * order added, so tiles sit under the location marker.
         */
        private void onCreate(View v,Bundle savedInstanceState) {
            // Tile.SIZE is a static field shared by every VTM map, so it is set before any layer
            // is created here.
            Tile.SIZE = Tile.calculateTileSize();
            mMapView = v.findViewById(R.id.vtm_map);
            mMapView.setVisibility(View.VISIBLE);
            mMap = mMapView.map();
            VtmTileProviderHelper.addContributor(v.findViewById(R.id.mapContainer));
            // The tile path asks for double-size tiles and appends the API key read from string
            // resources; OkHttp performs the requests.
            mTileSource =ThunderForestTileSource.builder().tilePath("/{Z}/{X}/{Y}@2x.png?apikey="+getString(R.string.thunderforest_map_api_key)).httpFactory(new OkHttpEngine.OkHttpFactory())
                    .build();
            // The cache is named after the tile source url
            String name = mTileSource.getUrl().toString().replaceFirst("https?://","").replaceAll("/","-");

            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            mCache = new TileCache(getActivityX(),null,name);
            // 512 * 1024 = 524288.
            mCache.setCacheSize(512*(1<<10));
            mTileSource.setCache(mCache);
            BitmapTileLayer tileLayer = new BitmapTileLayer(mMap,mTileSource);

            mMap.layers().add(tileLayer);
            mLocationLayer = new LocationLayer(mMap);
            mLocationLayer.locationRenderer.setShader("location_1_reverse");
            // Kept hidden until onLocationChanged gets a first fix, so no stale position is drawn.
            mLocationLayer.setEnabled(false);
            mMap.layers().add(mLocationLayer);

            // Tells taps from drags by how far the pointer moved between down and up. Each tap
            // bumps clickCount and posts a check 700 ms later. Only a check that sees exactly one
            // tap with shouldClick still true clears the selection. With two quick taps, the first
            // check sees 2 and only resets the count, and the second sees 0, so a double tap keeps
            // the selection.
            mMapView.map().input.bind(new Map.InputListener() {


                private int CLICK_ACTION_THRESHHOLD = 50;
                private float startX;
                private float startY;
                private int clickCount= 0;

                @Override
                public void onInputEvent(Event e, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:{
                            startX = motionEvent.getX();
                            startY = motionEvent.getY();
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            float endX = motionEvent.getX();
                            float endY = motionEvent.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                clickCount++;
                                // new Handler() posts to the looper of the thread that delivers
                                // this input event.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.d("onMapView clicked");
                                        if (clickCount==1&&shouldClick) {
                                            onMapClick();
                                        }
                                        if(clickCount>=1)
                                        {
                                            clickCount=0;
                                        }
                                        if(!shouldClick)
                                        {
                                            shouldClick=true;
                                        }

                                    }
                                }, 700);


                            }
                            else {
                                LogUtils.d("onMapView drag");
                                if(vehicleMapService!=null) {
                                    Vehicle vehicle = vehicleMapService.getSelectedVehicle();
                                    VehicleMapService.VehicleSelectionState state = vehicle != null ? VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW : VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                                    vehicleMapService.setVehicleSelectionState(state);
                                   if(journey!=null) {
                                       if (selectedMarker != null && vehicle != null) {
                                           onLinkClick(selectedMarker.getJourneyLink(), selectedMarker, true);
                                       }
                                   }
                                   else
                                   {
                                       mCallbacks.onSelectLink(null,null,null,null);
                                   }
                                   requestInvalidateOptionMenu();
                                }
                            }
                        }
                        break;
                    }
                }
                // A click when neither axis moved more than 50. From (100,100) to (130,160), y
                // moves 60, so it is a drag.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    if (differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD) {
                        return false;
                    }
                    return true;
                }
            });
            vehicleOverlay = new VehicleVTMOverlay(mMapView);

            // Turns off two-finger tilt so the map stays flat.
            mMap.getEventLayer().enableTilt(false);
        }

        public void onLocationPermissionGranted() {
            LogUtils.d("onLocationPermissionGranted");
            enableAvailableProviders();

        }

        /**
         * Keeps the current centre and sets scale to 2^zoom; zoom 14 gives 16384.
         */
        void setZoom(int zoom)
        {
            MapPosition pos = new MapPosition();
            mMap.getMapPosition(pos);
            mMap.setMapPosition(pos.getLatitude(),pos.getLongitude(),Math.pow(2, zoom));
        }

        /**
         * The usable area is the map size less getImageSize(20) in width and getImageSize(55) in
         * height. Nothing happens while either is zero or less, as before layout. It first centres
         * on the bounds' midpoint, then raises z from 0 while the bounds at z+1 still fit,
         * stopping at 20. It then places the map at the bounds' centre with scale 2^z. If the
         * bounds span 900 px at zoom 15 and 1800 px at 16 in a 1000 px width, z is 15.
         */
        void zoomToBoundingBox(JourneyMapPath mapPath, boolean animate)
        {

            MapPosition pos = new MapPosition();
            mMap.getMapPosition(pos);
            LatLng ne= mapPath.getBounds().northeast;
            LatLng sw= mapPath.getBounds().southwest;
            int width = mMap.getWidth()- DrawUtils.getImageSize(20);
            int height = mMap.getHeight()- DrawUtils.getImageSize(55);
            if(width>0&&height>0) {
                // Midpoint of the corners, e.g. latitudes 59.0 and 60.0 give 59.5.
                double centerLat = (ne.latitude + sw.latitude) / 2.0;
                double centerLng = (ne.longitude + sw.longitude) / 2.0;
                if(animate) {
                    animateTo(new GeoPoint(centerLat,centerLng));
                }
                else
                {
                    setCenter(new GeoPoint(centerLat,centerLng));
                }
                GeoPoint swgeo = new GeoPoint(sw.latitude, sw.longitude);
                GeoPoint negeo = new GeoPoint(ne.latitude, ne.longitude);

                // Find the highest zoom level at which the bounds still fit
                byte z = 0;
                while (z < 20) {
                    byte next = (byte) (z + 1);
                    double latS = Projection.latitudeToPixelY(swgeo.getLatitude(), next);
                    double latN = Projection.latitudeToPixelY(negeo.getLatitude(), next);
                    double lngW = Projection.longitudeToPixelX(swgeo.getLongitude(), next);
                    double lngE = Projection.longitudeToPixelX(negeo.getLongitude(), next);

                    if (lngE - lngW > width)
                        break;

                    // Pixel Y grows southward, so the south latitude has the larger value and latS
                    // - latN is the height in pixels.
                    if (latS - latN > height)
                        break;
                    z = next;
                }

                mMap.setMapPosition(mapPath.getBounds().getCenter().latitude, mapPath.getBounds().getCenter().longitude, Math.pow(2, z));
            }
        }
        int getZoomLevel()
        {
            MapPosition pos = new MapPosition();
            mMap.getMapPosition(pos);
            // The scale is stored as 2^zoom by setZoom and zoomToBoundingBox; its log2 is the zoom
            // level, so the value round-trips through setZoom.
            return pos.getZoomLevel();
        }


        /**
         * Keeps the current scale and ignores a null point.
         */
        void setCenter(GeoPoint point)
        {
            if(point!=null) {
                MapPosition pos = new MapPosition();
                mMap.getMapPosition(pos);
                mMap.setMapPosition(point.getLatitude(), point.getLongitude(), pos.getScale());
            }
        }
        /**
         * Glides to the point over 200 ms with linear easing at the current scale; a null point is
         * ignored.
         */
        void animateTo(GeoPoint point)
        {
            if(point!=null) {
                MapPosition pos = new MapPosition();
                mMap.getMapPosition(pos);
                MapPosition end = new MapPosition(point.getLatitude(), point.getLongitude(), pos.getScale());
                mMap.animator().animateTo(200, end, Easing.Type.LINEAR);
            }
        }
        /**
         * This wrapper is passed as the marker click listener. If the service is already connected
         * it gets the new map objects now. Otherwise serviceConnection hands them over on connect,
         * so route and connection may come in either order.
         */
        void addRoute(Context context, Journey journey, Bitmap imageStart, Bitmap imageWalk, Bitmap imageEnd) {
            mapObjects = JourneyVTMOverlay.addJourney(context, mMapView, journey, imageStart, imageWalk, imageEnd, this);
            if(vehicleMapService!=null) {
                vehicleMapService.setMapObjects(mapObjects);
            }
        }
        /**
         * Replaces mapObjects with a new IntegerMap given to the stop-area overlay. The service
         * only receives it when it next connects.
         */
        void addStopArea(LayerPoint point, Bitmap bitmap, int color) {
            mStopArea = point;
            mapObjects = new IntegerMap();
            StopAreaVTMOverlay stopAreaOverlay =new StopAreaVTMOverlay(mMapView, getActivityX(), bitmap, color,mapObjects);
            stopAreaOverlay.setSelectedLayerpoint(point);
            stopAreaOverlay.setShouldAlwaysDrawSelected(true);
        }

        /**
         * When a vehicle becomes selected and no marker is highlighted yet, highlights the first
         * non-walking link of the journey before passing the change on.
         */
        @Override
        public void onVehicleSelectionChanged(Vehicle oldVehicle, Vehicle newVehicle, boolean forceShow) {
            LogUtils.print_trace();
            if(newVehicle!=null && selectedMarker==null) {
                if (journey != null && journey.links != null && journey.links.length > 0) {
                    int index = getFirstIndexOfStopArea();
                    setSelectedLink(new JourneyLinkData(index,
                            journey.links[index].from,
                            journey.links[index].getDeptime(),
                            JourneyHelper.getPartType(index, journey),
                            index,
                            journey.links[index],false));
                }
            }
            mCallbacks.onVehicleSelectionChanged(oldVehicle,newVehicle,forceShow);
        }

        /**
         * Returns the first link not on foot, or 0 when all are walking. [walk, bus, walk] gives
         * 1. journey and its links must be non-null.
         */
        private int getFirstIndexOfStopArea() {
            int index=0;
            for(int i=0;i<journey.links.length;i++)
            {
                if(!journey.links[i].journeyLine.isWalkingLink())
                {
                    index=i;
                    break;
                }
            }
            return index;
        }

        /**
         * A vehicle tap also reaches the map's touch listener; clearing shouldClick stops the
         * pending tap check from clearing the selection.
         */
        @Override
        public void onVehicleClicked() {
            shouldClick = false;
        }

        /**
         * Runs the initial link selection only on the first load after each resume, guarded by
         * hasSelectedVehicle.
         */
        @Override
        public void onVehiclesLoaded() {
            if (!hasSelectedVehicle && journey != null && journey.links != null && journey.links.length > 0) {
                int index = getFirstIndexOfStopArea();
                setSelectedLink(new JourneyLinkData(index,
                        journey.links[index].from,
                        journey.links[index].getDeptime(),
                        JourneyHelper.getPartType(index,journey),
                        index,
                        journey.links[index],false));
                hasSelectedVehicle = true;
            }
        }

        /**
         * While nothing is selected, a newly added vehicle whose departure time equals the best
         * departure time becomes the selection, and the listener is passed that vehicle.
         */
        @Override
        public void onVehicleInformationAdded(Vehicle vehicle) {
            if (journey!=null && vehicle!=null) {
                Vehicle selectedVehicle =vehicleMapService.getSelectedVehicle();
                 if(selectedVehicle == null) {
                     String bestDepartureTime = getBestDepartureTime();
                     if(bestDepartureTime!=null && bestDepartureTime.equals(vehicle.deptime)){
                         vehicleMapService.setSelectedVehicle(vehicle, false);
                         onVehicleInformationUpdated(vehicle);
                     }
                }
            }
        }

        @Override
        public void onVehicleInformationUpdated(Vehicle vehicle) {
            mCallbacks.onVehicleUpdated(vehicle);
            mCallbacks.onVehicleInformationUpdated(vehicle);
        }

        /**
         * Clears the overlay's highlight and, on a journey map, selects a replacement by the best
         * departure time without forcing a dialog.
         */
        @Override
        public void onSelectedVehicleRemoved(Vehicle vehicle) {
            vehicleOverlay.setSelectedVehicle(null);
            if(journey!=null) {
                vehicleMapService.selectByDepartureTime(getBestDepartureTime(),false);
            }
            mCallbacks.onSelectedVehicleRemoved(vehicle);
        }
        @Override
        public void onMoveCamera(GeoPoint position) {
            animateTo(position);
        }

        /**
         * Stops tiles and location updates and unbinds. Resetting hasSelectedVehicle makes the
         * next vehicle load after resume pick the first link again.
         */
        void onPause() {

            mMapView.onPause();
            unBindToService();
            disableAvailableProviders();
            hasSelectedVehicle =false;
        }

        /**
         * The fragment's onResume already asks for location before this, but
         * enableAvailableProviders removes earlier registrations first, so the second request adds
         * no duplicate listener.
         */
        void onResume() {
            bindToService();
            mMapView.onResume();

            if (PermissionHelper.canAccessLocation(getActivityX())) {
                onLocationPermissionGranted();
            }
        }

        /**
         * Stops location updates before tearing down the map, the overlay and the tile cache.
         */
        public void onDestroy() {

            LogUtils.d("OnDestroy was called.");

            disableAvailableProviders();
            mMapView.onDestroy();
            vehicleOverlay.onDestroy();
            if(mCache!=null) {
                mCache.dispose();
            }

        }

        /**
         * Bound with BIND_AUTO_CREATE and never started, so the service lives only while bound.
         */
        private void bindToService() {

            dontRegister =false;
            if(hasVehicleOnMap()) {
                ActivityX activityX = getActivityX();
                activityX.bindService(new Intent(activityX, VehicleMapVTMService.class),serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        /**
         * dontRegister is false only between a bind and its unbind, so unbindService runs at most
         * once per bind. Android throws IllegalArgumentException when unbinding a connection that
         * is not bound.
         */
        private void unBindToService() {

            if(hasVehicleOnMap()) {
                if (vehicleMapService != null) {
                    vehicleMapService.unregisterListener(this);
                }
                if (!dontRegister) {
                    getActivityX().unbindService(serviceConnection);
                    dontRegister = true;
                }
            }
        }
        /**
         * On connect, and unless an unbind came first, registers with the region ID, the vehicle
         * overlay, this wrapper and the vehicle parameters. It also hands over any route or
         * stop-area objects added before the connection.
         */
        private ServiceConnection serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogUtils.d("OnConnected");

                if (!dontRegister) {
                    VehicleMapVTMService.LocalBinder binder = (VehicleMapVTMService.LocalBinder) service;
                    vehicleMapService = binder.getService();
                    vehicleMapService.registerListener(getRegionID(),vehicleOverlay ,VtmMap.this, getVehicleParams(), true);
                    if(mapObjects!=null) {
                        vehicleMapService.setMapObjects(mapObjects);
                    }

                }
            }

            public void onServiceDisconnected(ComponentName className) {
            }

            @Override
            public void onBindingDied(ComponentName name) {

            }
        };




        /**
         * These calls go straight to vehicleMapService, which is null until the service connects;
         * the fragment's forwarding methods catch the resulting exception.
         */
        byte getMinuteRoundingType() {
            return vehicleMapService.getMinuteRoundingType();
        }

        String getSpeedText(short speed) {
            return vehicleMapService.getSpeedText(speed);
        }

        Vehicle getSelectedVehicle() {
            return vehicleMapService.getSelectedVehicle();
        }

        String[] getVehicleDepartureTimes(String departureTime, String arrivalTime) {
            return vehicleMapService.getVehicleDepartureTimes(departureTime, arrivalTime);
        }

        void selectByDepartureTime(String departureTimeOfLink, String
                departureTimeOfStop, boolean forceShowDialogForAllVehicles) {


            vehicleMapService.selectByDepartureTime(departureTimeOfLink, departureTimeOfStop,
                    forceShowDialogForAllVehicles);

        }

        void toggleSelectedWithDepartureTime(String departureTime)
        {
            vehicleMapService.toggleSelectedWithDepartureTime(departureTime);
        }
        boolean selectByDepartureTime(String departureTime,boolean forceShowDialogForAllVehicles)
        {
            return vehicleMapService.selectByDepartureTime(departureTime,forceShowDialogForAllVehicles);

        }
        /**
         * A link marker was tapped, or a tap is replayed with forceToggleVehicle true. The old
         * marker is dimmed and the new one set to alpha 1, then the map is redrawn. linkIndex
         * counts the list's markers that carry a journey link before the tapped one, compared with
         * equals. Inside the link array it stands for that link's origin; past the end, for the
         * destination with the last-stop flag set. If no vehicle is selected yet, one is picked by
         * the link's departure time in the region zone.
         */
        @Override
        public void onLinkClick(JourneyLink journeyLink, Marker marker,boolean forceToggleVehicle) {
            if(journeyLink != null) {
                // A real tap also reaches the map's touch listener; clearing shouldClick stops
                // that tap from clearing the new selection.
                if(!forceToggleVehicle)
                    shouldClick=false;
                //Set the selected marker to an transparent version of itself.
                ItemizedLayer itemizedLayer = (ItemizedLayer) mapObjects.get(0);
                if (itemizedLayer != null) {
                    if (selectedMarker != null) {
                        // A marker's look is changed by removing it, changing alpha, and re-adding
                        // it to the layer.
                        itemizedLayer.removeItem(selectedMarker);
                        selectedMarker.setAlpha((float) ALPHA_UNSELECTED / (float) 255, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                        itemizedLayer.addItem(selectedMarker);
                    }
                    //Set the new selected marker to its standard look.
                    itemizedLayer.removeItem(marker);
                    marker.setAlpha(1, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                    itemizedLayer.addItem(marker);
                }
                mMap.render();
                    selectedMarker = marker;
                    int linkIndex = 0;
                    for (Marker listMarker : (List<Marker>) mapObjects.get(1)) {
                        if (listMarker.equals(marker)) {
                            break;
                        }
                        if (listMarker.getJourneyLink() != null) {
                            linkIndex++;
                        }
                    }


                    String partType = JourneyHelper.getPartType(linkIndex, journey);
                    TimeZone regiontimezone = RegionTimeZone.getTimeZoneForRegion(region);
                    String departureTime = journeyLink.getDeptime(regiontimezone);
                    // The region-zone time is used for display and vehicle matching, while the
                    // plain getDeptime() value is stored in the JourneyLinkData.
                    String departureTimeToStop = journeyLink.getDeptime();
                    String stop;
                    String arrivalTime;
                    JourneyLinkData selectedLink;
                    // Example: with 4 links, linkIndex 4 is the end marker; the data then gets
                    // index 3, the link's destination stop and its arrival time.
                    if (linkIndex < journey.links.length) {
                        stop = journeyLink.from.getName();
                        arrivalTime = departureTime;
                        selectedLink = new JourneyLinkData(linkIndex, journeyLink.from,
                                departureTimeToStop, partType, linkIndex, journeyLink,false);
                        mCallbacks.upDateSelectedLink(selectedLink);

                    } else {
                        stop = journeyLink.to.getName();
                        arrivalTime = journeyLink.getArrtime();
                        selectedLink = new JourneyLinkData(linkIndex - 1, journeyLink.to,
                                journeyLink.getArrtime(), partType, linkIndex, journeyLink,true);
                        mCallbacks.upDateSelectedLink(selectedLink);
                    }

                     mCallbacks.onSelectLink(stop, arrivalTime, selectedLink, new GeoPoint(marker.getPoint().getLatitude(), marker.getPoint().getLongitude()));

                if (vehicleMapService != null){
                    Vehicle vehicle = vehicleMapService.getSelectedVehicle();
                    if (vehicle == null) {
                        vehicleMapService.selectByDepartureTime(departureTime, false);
                        vehicle = vehicleMapService.getSelectedVehicle();
                    }
                    VehicleMapService.VehicleSelectionState state = vehicle != null ? VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW : VehicleMapService.VehicleSelectionState.NOT_SELECTED;
                    vehicleMapService.setVehicleSelectionState(state);
                    }

                requestInvalidateOptionMenu();
            }
        }

        /**
         * Clears the link info on the callbacks, and on a journey map dims the highlighted marker
         * and forgets it. It also clears the service's selected vehicle, so the vehicle highlight
         * goes as well.
         */
        @Override
        public void onMapClick() {
            LogUtils.print_trace();
            mCallbacks.upDateSelectedLink(null);
            mCallbacks.onSelectLink(null, null, null, null);
            if (journey==null || mapObjects==null){
            }
            else if (selectedMarker != null) {
                ItemizedLayer itemizedLayer = (ItemizedLayer) mapObjects.get(0);
                itemizedLayer.removeItem(selectedMarker);
                selectedMarker.setAlpha((float) ALPHA_UNSELECTED / (float) 255, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                itemizedLayer.addItem(selectedMarker);
                    selectedMarker = null;

                }
            mMap.render();
            if (vehicleMapService != null) {
                vehicleMapService.setSelectedVehicle(null, false);
            }
        }




        public void onCreateOptionsMenu(ActivityX activity, Menu menu,MenuInflater inflater,StopAreaDetailsFragment.TOGGLE_TYPE toggle_type, Region region) {
            MapsOptionsMenuHelper.onCreateOptionsMenu( activity,menu,inflater,toggle_type,region,vehicleMapService);

        }

        /**
         * Hands the fragment itself, not a map object, to the menu helper, with the current
         * journey and stop area. Unhandled items keep the toggle type.
         */
        public StopAreaDetailsFragment.TOGGLE_TYPE onOptionsItemSelected(MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE toggle_type) {

                MapsOptionsMenuHelper.MapsOptionsItemResult result = MapsOptionsMenuHelper.onOptionsItemSelected(getActivityX(),item, toggle_type,MapFragment.this, vehicleMapService, journey, mStopArea);
                if (result.handled) {
                    return result.newToggleType;
                }
            return toggle_type;
        }

        /**
         * Replays a link tap on the marker at markerIndex with forceToggleVehicle true, so
         * shouldClick is kept. The index must be valid for the marker list.
         */
        public void setSelectedLink(JourneyLinkData selectedLink) {
               if(mapObjects==null||selectedLink==null){
                     return;
                 } else{
                    Marker marker = (Marker) ((List) mapObjects.get(1)).get(selectedLink.markerIndex);
                    onLinkClick(selectedLink.link,marker,true);
                 }
        }

        public void showMap() {
            mMapView.setVisibility(View.VISIBLE);
        }
        /**
         * GONE also removes the view from layout.
         */
        public void hideMap() {
            mMapView.setVisibility(View.GONE);
        }


        /**
         * The first fix reveals the location layer; later fixes only move it. The accuracy radius
         * is in metres.
         */
        @Override
        public void onLocationChanged(Location location) {
            mLocationLayer.setEnabled(true);
            mLocationLayer.setPosition(location.getLatitude(),location.getLongitude(),location.getAccuracy());
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        /**
         * Needs fine or coarse permission. Earlier registrations are removed first so repeated
         * calls leave one listener per provider. Only enabled GPS and network providers are used,
         * with no minimum time or distance, so every fix is delivered. Exceptions are dropped.
         */
        private void enableAvailableProviders() {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {

                mLocationManager.removeUpdates(this);
                List<String> providers = mLocationManager.getProviders(true);
                for (String providerString : providers) {
                    if (LocationManager.GPS_PROVIDER.equals(providerString) || LocationManager.NETWORK_PROVIDER.equals(providerString)) {
                        mLocationManager.requestLocationUpdates(providerString, 0, 0, this);
                    }
                }
            } catch (Exception e) {
            }
        }
        /**
         * Same permission test as enableAvailableProviders; the removal error is ignored.
         */
        private void disableAvailableProviders() {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {
                mLocationManager.removeUpdates(this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }



    }

    /**
     * Alphas are on a 0-255 scale and divided by 255 before use. 127 gives about 0.498.
     */
    public final static int ALPHA_SELECTED = 255;
    public final static int ALPHA_UNSELECTED = 127;

    /**
     * Null on a stop-area map; many branches test it. Only initWithType sets it: addRoute draws
     * the journey it is given without storing it here.
     */
    private Journey journey;
    /**
     * Used for the region's time zone and for the vehicle-map flag in hasVehicleOnMap, which
     * dereferences it.
     */
    private Region region;
    private IOnAction mCallbacks;
    /**
     * Shown by makeWhite on VTM maps only.
     */
    private LinearLayout whiteOverlay;



    /**
     * Events this fragment reports to its host. onSelectLink and upDateSelectedLink get nulls when
     * a map tap clears the selection.
     */
    public interface IOnAction {
         void onVehicleSelectionChanged(Vehicle oldVehicle, Vehicle newVehicl, boolean forceShow);
         void onVehicleUpdated(Vehicle mVehicle);
         void onVehicleInformationUpdated(Vehicle mVehicle);
         void onSelectedVehicleRemoved(Vehicle vehicle);
         void onSelectLink(String name, String time, JourneyLinkData selectedLink,GeoPoint point);
         void upDateSelectedLink(JourneyLinkData journeyLinkData);
         void onMapLoaded();
    }
    private VtmMap vtmMap;
    private XGoogleMap googleMap;



    /**
     * The arguments key holding the vehicle parameters. getVehicleParams reads getArguments()
     * without a null check when a vehicle service connects, so the fragment needs an arguments
     * Bundle before then.
     */
    public static final String KEY_VEHICLE_PARAMS = "key_vehicle_params";
    private MAP_TYPE mMapType;

    /**
     * The values are set as plain fields, not saved as arguments, so a fragment the system
     * rebuilds through the no-argument constructor starts with them null.
     */
    public static MapFragment initWithType(MAP_TYPE type, Journey journey,Region r, IOnAction callbacks)
    {
        MapFragment fragment = new MapFragment();
        fragment.journey = journey;
        fragment.region = r;
        fragment.mCallbacks = callbacks;
        fragment.mMapType =type;
        return fragment;
    }
    /**
     * getString returns the same text as the constant's name().
     */
    public enum MAP_TYPE {
        VTM{
            public String getString()
            {
                return "VTM";
            }
        },GOOGLE{
            public String getString()
            {
                return "GOOGLE";
            }
        };
        public abstract String getString();
    }
    public MapFragment() {
    }
    /**
     * Inflates a layout holding both map views and builds only the chosen one. VTM reports
     * onMapLoaded at once, while Google reports it later from its map-ready callback. Errors are
     * logged, other Throwables dropped, and the view is returned either way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtils.print_trace();
        View v = inflater.inflate(R.layout.map, container, false);
        whiteOverlay = v.findViewById(R.id.whiteOverlay);
        try {
                switch (mMapType) {
                    case VTM:
                        vtmMap = new VtmMap(v, savedInstanceState);
                        mCallbacks.onMapLoaded();
                        break;
                    case GOOGLE:
                        googleMap = new XGoogleMap(v,savedInstanceState);
                        break;
                }
        }
        catch (Exception e)
        {
            LogUtils.print_stacktrace(e);
        }
        catch (Throwable t)
        {

        }

        return v;

    }

    /**
     * Location is started before the wrapper resumes and binds its vehicle service.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.print_trace();

        if (PermissionHelper.canAccessLocation(CompatHelper.getContext(this))) {
            onLocationPermissionGranted();
        }
        try {
                switch (mMapType) {
                    case VTM:
                        vtmMap.onResume();
                        break;
                    case GOOGLE:
                        googleMap.onResume();
                        break;
                }

        } catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.print_trace();
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.onPause();
                    break;
                case GOOGLE:
                    googleMap.onPause();
                    break;
            }
        }
           catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try
        {
        LogUtils.print_trace();
        switch (mMapType)
        {
            case VTM:
                vtmMap.onDestroy();
                break;
            case GOOGLE:
                googleMap.onDestroy();
                break;
        }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }

    /**
     * Only the Google MapView gets a low-memory callback; the VTM case does nothing.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.print_trace();
        try {
        switch (mMapType)
        {
            case VTM:
                break;
            case GOOGLE:
                googleMap.onLowMemory();
                break;
        }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }
    /**
     * Only VTM has the white overlay; for Google this does nothing.
     */
    public void makeWhite() {
        try {
        switch (mMapType)
        {
            case VTM:
                whiteOverlay.setVisibility(View.VISIBLE);
                break;
            case GOOGLE:
                break;
        }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }

    /**
     * Only the VTM map is hidden; for Google this does nothing.
     */
    public void hideMap() {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.hideMap();
                    break;
                case GOOGLE:
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }

    /**
     * Only the VTM map is shown again; for Google this does nothing.
     */
    public void showMap() {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.showMap();
                    break;
                case GOOGLE:
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }






    public void setZoom(int zoom)
    {
        try {
            switch (mMapType)
            {
                case VTM:
                    vtmMap.setZoom(zoom);
                    break;
                case GOOGLE:
                    googleMap.setZoom(zoom);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }




    public void zoomToBounds(JourneyMapPath mapPath, boolean animate)
    {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.zoomToBoundingBox(mapPath, animate);
                    break;
                case GOOGLE:
                    googleMap.zoomToBounds(mapPath, animate);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }
    /**
     * Google's fractional zoom is truncated, so 14.7 gives 14; an error gives 0.
     */
    public int getZoomLevel()
    {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getZoomLevel();
                case GOOGLE:
                    return (int)googleMap.getZoomLevel();
                default:
                    return 0;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
            return 0;
        }
    }
    public void setCenter(GeoPoint point)
    {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.setCenter(point);
                    break;
                case GOOGLE:
                    googleMap.setCenter(point);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }
    /**
     * The null checks let this run before onCreateView has built a wrapper, in which case it does
     * nothing.
     */
    public void onLocationPermissionGranted() {
        try {
            switch (mMapType) {
                case VTM:
                    if(vtmMap!=null)
                        vtmMap.onLocationPermissionGranted();
                    break;
                case GOOGLE:
                    if(googleMap!=null)
                        googleMap.onLocationPermissionGranted();
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }

    public void animateTo(GeoPoint point)
    {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.animateTo(point);
                    break;
                case GOOGLE:
                    googleMap.animateTo(point);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }
    /**
     * context is only needed by the VTM overlay; the Google path ignores it.
     */
    public void addRoute(Context context,Journey journey,Bitmap imageStart, Bitmap imageWalk, Bitmap imageEnd)
    {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.addRoute(context,journey, imageStart, imageWalk, imageEnd);
                    break;
                case GOOGLE:
                    googleMap.addRoute(journey, imageStart, imageWalk, imageEnd);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }
    public void addStopArea(LayerPoint point, Bitmap bitmap, int color)
    {
        try {

        switch (mMapType)
        {
            case VTM:
                vtmMap.addStopArea(point, bitmap, color);
                break;
            case GOOGLE:
                googleMap.addStopArea(point, bitmap, color);
                break;
        }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns null on an unknown type or any failure, including a service that has not connected
     * yet.
     */
    public Vehicle getSelectedVehicle()
    {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getSelectedVehicle();
                case GOOGLE:
                    return googleMap.getSelectedVehicle();
                default:
                    return null;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public String[] getVehicleDepartureTimes(String departureTime, String arrivalTime)
    {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getVehicleDepartureTimes(departureTime, arrivalTime);
                case GOOGLE:
                    return googleMap.getVehicleDepartureTimes(departureTime, arrivalTime);
                default:
                    return null;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
            return null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * b is passed on as the force-dialog flag, and arrivalTime as the stop's departure time.
     */
    public void selectByDepartureTime(String departureTime, String arrivalTime,boolean b) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.selectByDepartureTime(departureTime, arrivalTime, b);
                    break;
                case GOOGLE:
                    googleMap.selectByDepartureTime(departureTime, arrivalTime, b);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        }
        catch (Throwable t) {
        }
    }
    public void toggleSelectedWithDepartureTime(String departureTime) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.toggleSelectedWithDepartureTime(departureTime);
                    break;
                case GOOGLE:
                    googleMap.toggleSelectedWithDepartureTime(departureTime);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {
        }
    }
    public boolean selectByDepartureTime(String departureTime,boolean forceShowDialogForAllVehicles)
    {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.selectByDepartureTime(departureTime, forceShowDialogForAllVehicles);
                case GOOGLE:
                    return googleMap.selectByDepartureTime(departureTime, forceShowDialogForAllVehicles);
                default:
                    return false;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
            return false;
        } catch (Throwable t) {
            return false;
        }
    }
    public void onCreateOptionsMenu(ActivityX activity, Menu menu,MenuInflater inflater,StopAreaDetailsFragment.TOGGLE_TYPE toggle_type, Region region) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.onCreateOptionsMenu(activity, menu,inflater,toggle_type, region);
                    break;
                case GOOGLE:
                    googleMap.onCreateOptionsMenu(activity,menu,toggle_type,region);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }
    }
    /**
     * Returns the incoming toggle type when the item is not handled or any step fails, including a
     * null type.
     */
    public  StopAreaDetailsFragment.TOGGLE_TYPE onOptionsItemSelected(MenuItem item, StopAreaDetailsFragment.TOGGLE_TYPE toggle_type)
    {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.onOptionsItemSelected(item,toggle_type);
                case GOOGLE:
                    return googleMap.onOptionsItemSelected(item,toggle_type);
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);

        } catch (Throwable t) {

        }
        return toggle_type;
    }

    public void setSelectedLink(JourneyLinkData journeyLinkData) {
        try {
            switch (mMapType) {
                case VTM:
                    vtmMap.setSelectedLink(journeyLinkData);
                    break;
                case GOOGLE:
                    googleMap.setSelectedLink(journeyLinkData);
                    break;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
        } catch (Throwable t) {

        }

    }

    private String getVehicleParams() {
        return getArguments().getString(KEY_VEHICLE_PARAMS);
    }


    /**
     * Picks the vehicle departure to follow. Now is formatted as HH:mm in the region's zone and
     * parsed back, so it is compared as a time of day, like each arrival. Walking links are
     * skipped. It returns the departure of the first ride not yet arrived. Arrivals 08:10 and
     * 08:40 at 08:20 give the second ride. If every ride has arrived, it returns the last ride's
     * departure. It returns null when there is no ride, or a parse fails before one is seen.
     * journey must be non-null.
     */
    private String getBestDepartureTime()
    {
        long current = XUtils.getTime();
        TimeZone regiontimezone = RegionTimeZone.getTimeZoneForRegion(region);
        String currentTime = StringUtils.dateToText(current, StringUtils.FORMAT_HH_MM, regiontimezone);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(regiontimezone);
        String departureTime = null;
        try {
            Date currentDate = dateFormat.parse(currentTime);
            for(JourneyLink link : journey.links)
            {
                if(!link.journeyLine.isWalkingLink()) {
                    Date arrTime = dateFormat.parse(link.getArrtime(regiontimezone));
                    departureTime = link.getDeptime(regiontimezone);
                    if (!arrTime.before(currentDate))
                         return departureTime;
                   }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return departureTime;
    }
    /**
     * Returns 0 when the type is unknown or the call fails.
     */
    public byte getMinuteRoundingType() {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getMinuteRoundingType();
                case GOOGLE:
                    return googleMap.getMinuteRoundingType();
                default:
                    return 0;
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns an empty string when the type is unknown or the call fails.
     */
    public String getSpeedText(short speedVal) {
        try {
            switch (mMapType) {
                case VTM:
                    return vtmMap.getSpeedText(speedVal);
                case GOOGLE:
                    return googleMap.getSpeedText(speedVal);
                default:
                    return "";
            }
        }
        catch (Exception e) {
            LogUtils.print_stacktrace(e);
            return "";
        } catch (Throwable t) {
            return "";
        }
    }
    /**
     * Decides whether the wrappers bind to a vehicle service; needs a non-null region.
     */
    public boolean hasVehicleOnMap() {
        return hasJourneyVehicleOnMap(region);
    }
    /**
     * Tests the bit of value 4 in featuresVehicleMap: 5 gives true, 2 gives false.
     */
    public static boolean hasJourneyVehicleOnMap(Region r) {
        return (r.featuresVehicleMap & 4) != 0;
    }
}
