/*
 * Draws vehicles as markers on a VTM map and reports taps on them. setVehicles and
 * setSelectedVehicle store state and call draw, which rebuilds every marker from the stored list
 * and renders. The layer's default symbol is the vehicle image, and only the selected vehicle gets
 * the double-size symbol. Each marker keeps its Vehicle as uid, which is how a tap maps back to a
 * vehicle.
 */
package se.obvonia.android.mobitime.map.vtm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;

/**
 * Draws the vehicles on the VTM map, a marker each, the selected one twice the size.
 */
public class VehicleVTMOverlay implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

    public interface IOnVehicleClick {
        void onVehicleClick(Vehicle vehicle);
    }

    private final Map map;
    private final ItemizedLayer layer;
    private final MarkerSymbol selectedSymbol;
    /**
     * A copy of the last collection handed to setVehicles, so draw can rebuild after a change of
     * selection alone.
     */
    private final List<Vehicle> vehicles = new ArrayList<>();
    private Vehicle selectedVehicle;
    private IOnVehicleClick onVehicleClick;

    public VehicleVTMOverlay(MapView mapView) {
        map = mapView.map();
        Bitmap bitmap = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.vehicle);
        // Double the width and height of the vehicle image, e.g. 20×30 pixels become 40×60,
        // centered on the position.
        selectedSymbol = new MarkerSymbol(new AndroidBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true)), MarkerSymbol.HotspotPlace.CENTER);
        // Passing this makes the overlay its own layer's gesture listener.
        layer = new ItemizedLayer(map, new ArrayList<MarkerInterface>(), new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER), this);
        map.layers().add(layer);
    }

    public void setOnVehicleClickListener(IOnVehicleClick onVehicleClick) {
        this.onVehicleClick = onVehicleClick;
    }

    public void setVehicles(Collection<Vehicle> vehicles, Vehicle selectedVehicle) {
        this.vehicles.clear();
        this.vehicles.addAll(vehicles);
        setSelectedVehicle(selectedVehicle);
    }

    public void setSelectedVehicle(Vehicle vehicle) {
        selectedVehicle = vehicle;
        draw();
    }

    /**
     * Puts the vehicles above the layers added since.
     */
    public void moveToTop() {
        // Removing and then re-adding puts the layer last in the list, so it draws above every
        // layer added before.
        map.layers().remove(layer);
        map.layers().add(layer);
    }

    public void onDestroy() {
        onVehicleClick = null;
        map.layers().remove(layer);
    }

    private void draw() {
        List<MarkerInterface> items = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            MarkerItem item = new MarkerItem(vehicle, vehicle.line, vehicle.deptime, new GeoPoint(vehicle.latitude, vehicle.longitude));
            // Matched by id, so a new Vehicle object for the same vehicle stays enlarged.
            if (selectedVehicle != null && selectedVehicle.id.equals(vehicle.id)) {
                item.setMarker(selectedSymbol);
            }
            items.add(item);
        }
        // All items are replaced at once and the map renders once, rather than once per vehicle.
        layer.removeAllItems(false);
        layer.addItems(items);
        map.render();
    }

    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        // The tap is consumed even when no click listener is set, for example after onDestroy.
        if (onVehicleClick != null) {
            onVehicleClick.onVehicleClick((Vehicle) ((MarkerItem) item).getUid());
        }
        return true;
    }

    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        return false;
    }
}
