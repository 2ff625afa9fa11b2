/*
 * Shows live vehicles as Google Maps markers and relays vehicle events to one registered listener.
 * registerListener hands the region and parameters to the base's startUpdates and asks the MapView
 * for its GoogleMap. The base's hooks then call onVehiclesChanged, which keeps the markers map
 * (vehicle id to Marker) in step with the base's vehicles map. Binding clients reach the instance
 * through LocalBinder, and stop removes every marker and ends the service.
 */
package se.obvonia.android.mobitime.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.mobitime.stoparea.Models.VehicleContainerObject;

/**
 * The live vehicles of the Google map, as markers on the GoogleMap of the MapView it is handed,
 * in the region of the screen that shows that MapView.
 */
public class VehicleMapService extends BaseVehicleMapService {

    public enum VehicleSelectionState {
        NOT_SELECTED, SELECTED_NOT_FOLOW, SELECTED_FOLOW
    }

    public interface IVehicleMapListener {
        void onVehicleSelectionChanged(Vehicle oldVehicle, Vehicle newVehicl, boolean forceShow);

        void onVehicleInformationUpdated(Vehicle vehicle);

        void onSelectedVehicleRemoved(VehicleContainerObject vehicle);

        void onMapRecived(GoogleMap googleMap);
    }

    public class LocalBinder extends Binder {
        public VehicleMapService getService() {
            return VehicleMapService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Holds one Marker per vehicle id; onVehiclesChanged keeps it in step with the keys of
     * vehicles, and stop empties it.
     */
    private final HashMap<String, Marker> markers = new HashMap<>();
    private IVehicleMapListener listener;
    private Runnable onVehiclesLoaded;
    private GoogleMap googleMap;
    /**
     * Both icons are set in onMapReady, so they are null until the map arrives; onVehiclesChanged
     * never reads them before then, because it returns early while googleMap is null.
     */
    private BitmapDescriptor icon;
    private BitmapDescriptor selectedIcon;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(IVehicleMapListener vehicleListener, String vehicleParams, MapView mapView, Runnable onLoaded, boolean updateNow,
                                 final GoogleMap.OnMarkerClickListener onMarkerClickListener, final GoogleMap.OnMapClickListener onMapClickListener) {
        listener = vehicleListener;
        onVehiclesLoaded = onLoaded;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vehicle);
                icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                // The selected icon is the same bitmap at double width and height, e.g. 20×30
                // pixels become 40×60.
                selectedIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true));
                googleMap = map;
                if (listener != null) {
                    listener.onMapRecived(map);
                }
                map.setOnMarkerClickListener(onMarkerClickListener);
                map.setOnMapClickListener(onMapClickListener);
                // Draws any vehicles that arrived before the map was ready, since
                // onVehiclesChanged skipped them while googleMap was null.
                onVehiclesChanged();
            }
        });
        // The MapView's context must be an ActivityX, or the cast throws; its region id chooses
        // what the base loads. This runs right away, without waiting for onMapReady.
        startUpdates(((ActivityX) mapView.getContext()).getRegion().id, vehicleParams, updateNow);
    }

    public void unregisterListener(IVehicleMapListener vehicleListener) {
        // Only the current listener can unregister; a different one passed in leaves updates
        // running.
        if (listener == vehicleListener) {
            listener = null;
            stopUpdates();
        }
    }

    public void stop() {
        listener = null;
        stopUpdates();
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        markers.clear();
        stopSelf();
    }

    public Vehicle getSelectedVehicleUnWrapped() {
        return selectedVehicle;
    }

    /**
     * A tap on a vehicle's marker selects that vehicle.
     */
    public void onMarkerClick(Marker marker, boolean forceShow) {
        // Compares each stored marker with the tapped one; a marker that is not in the map selects
        // nothing.
        for (Map.Entry<String, Marker> entry : markers.entrySet()) {
            if (entry.getValue().equals(marker)) {
                setSelectedVehicle(vehicles.get(entry.getKey()), forceShow);
            }
        }
    }

    @Override
    protected void onVehiclesChanged() {
        if (googleMap == null) {
            return;
        }
        // Uses the iterator's remove so entries can be dropped during the loop; each marker whose
        // vehicle id has left vehicles is also taken off the map.
        for (Iterator<Map.Entry<String, Marker>> it = markers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Marker> entry = it.next();
            if (!vehicles.containsKey(entry.getKey())) {
                entry.getValue().remove();
                it.remove();
            }
        }
        for (Vehicle vehicle : vehicles.values()) {
            // Selection is matched by id, not by object, so a fresh Vehicle instance for the
            // selected vehicle still gets the large icon.
            boolean selected = selectedVehicle != null && selectedVehicle.id.equals(vehicle.id);
            Marker marker = markers.get(vehicle.id);
            if (marker == null) {
                marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(vehicle.latitude, vehicle.longitude))
                        .title(vehicle.line).snippet(vehicle.deptime));
                markers.put(vehicle.id, marker);
            }
            marker.setPosition(new LatLng(vehicle.latitude, vehicle.longitude));
            marker.setIcon(selected ? selectedIcon : icon);
        }
    }

    @Override
    protected void onVehicleAdded(Vehicle vehicle) {
    }

    @Override
    protected void onVehiclesLoaded() {
        onVehiclesLoaded.run();
    }

    @Override
    protected void onSelectedVehicleUpdated(Vehicle vehicle) {
        listener.onVehicleInformationUpdated(vehicle);
    }

    @Override
    protected void onSelectedVehicleRemoved(Vehicle vehicle) {
        // The marker is looked up by id at this moment; if it is no longer in markers, the object
        // carries null.
        listener.onSelectedVehicleRemoved(new VehicleContainerObject(vehicle, markers.get(vehicle.id)));
    }

    @Override
    protected void onMoveCamera(Vehicle vehicle) {
        // Before the map is ready, the camera move is skipped rather than queued.
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(vehicle.latitude, vehicle.longitude)));
        }
    }

    @Override
    protected void onSelectionChanged(Vehicle oldVehicle, Vehicle newVehicle, boolean forceShow) {
        if (listener != null) {
            listener.onVehicleSelectionChanged(oldVehicle, newVehicle, forceShow);
        }
    }
}
