/*
 * Feeds live vehicles to a VehicleVTMOverlay and relays vehicle events to one registered listener.
 * registerListener stores the overlay and listener, routes taps on the overlay into the base's
 * selection with forceShow true, and starts the base's updates for the given region. The base's
 * hooks then push the whole vehicle set into the overlay. Binding clients reach the instance
 * through LocalBinder.
 */
package se.obvonia.android.mobitime.map;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.oscim.core.GeoPoint;

import se.obvonia.android.mobitime.map.vtm.VehicleVTMOverlay;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.util.IntegerMap;

/**
 * The live vehicles of the VTM map, drawn on its VehicleVTMOverlay.
 */
public class VehicleMapVTMService extends BaseVehicleMapService {

    public interface IVehicleMapVTMListener {
        void onVehicleSelectionChanged(Vehicle oldVehicle, Vehicle newVehicle, boolean forceShow);

        void onVehicleClicked();

        void onVehiclesLoaded();

        void onVehicleInformationAdded(Vehicle vehicle);

        void onVehicleInformationUpdated(Vehicle vehicle);

        void onSelectedVehicleRemoved(Vehicle vehicle);

        void onMoveCamera(GeoPoint position);
    }

    public class LocalBinder extends Binder {
        public VehicleMapVTMService getService() {
            return VehicleMapVTMService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private IVehicleMapVTMListener listener;
    private VehicleVTMOverlay overlay;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * vehicleOverlay must be non-null, because its click listener is set at once. Unlike the
     * Google variant, the region id is passed in rather than read from the view's context.
     */
    public void registerListener(int regionId, VehicleVTMOverlay vehicleOverlay, final IVehicleMapVTMListener vehicleListener, String vehicleParams, boolean updateNow) {
        listener = vehicleListener;
        overlay = vehicleOverlay;
        overlay.setOnVehicleClickListener(new VehicleVTMOverlay.IOnVehicleClick() {
            @Override
            public void onVehicleClick(Vehicle vehicle) {
                // The listener hears of the tap before setSelectedVehicle runs.
                vehicleListener.onVehicleClicked();
                setSelectedVehicle(vehicle, true);
            }
        });
        startUpdates(regionId, vehicleParams, updateNow);
    }

    public void unregisterListener(IVehicleMapVTMListener vehicleListener) {
        if (listener == vehicleListener) {
            listener = null;
            stopUpdates();
        }
    }

    /**
     * Keeps the journey's layers, added with mapObjects, below the vehicles.
     */
    public void setMapObjects(IntegerMap mapObjects) {
        // mapObjects itself is not read; the overlay is only lifted above the layers added since,
        // such as a journey's paths and markers. With no overlay registered, nothing happens.
        if (overlay != null) {
            overlay.moveToTop();
        }
    }

    public Vehicle getSelectedVehicle() {
        return selectedVehicle;
    }

    @Override
    protected void onVehiclesChanged() {
        if (overlay != null) {
            // The overlay rebuilds every marker from this collection on each call and enlarges the
            // selected one.
            overlay.setVehicles(vehicles.values(), selectedVehicle);
        }
    }

    @Override
    protected void onVehicleAdded(Vehicle vehicle) {
        listener.onVehicleInformationAdded(vehicle);
    }

    @Override
    protected void onVehiclesLoaded() {
        listener.onVehiclesLoaded();
    }

    @Override
    protected void onSelectedVehicleUpdated(Vehicle vehicle) {
        listener.onVehicleInformationUpdated(vehicle);
    }

    @Override
    protected void onSelectedVehicleRemoved(Vehicle vehicle) {
        listener.onSelectedVehicleRemoved(vehicle);
    }

    @Override
    protected void onMoveCamera(Vehicle vehicle) {
        // Instead of moving a camera itself, this turns the vehicle's position into a GeoPoint for
        // the listener to act on.
        listener.onMoveCamera(new GeoPoint(vehicle.latitude, vehicle.longitude));
    }

    @Override
    protected void onSelectionChanged(Vehicle oldVehicle, Vehicle newVehicle, boolean forceShow) {
        if (listener != null) {
            listener.onVehicleSelectionChanged(oldVehicle, newVehicle, forceShow);
        }
    }
}
