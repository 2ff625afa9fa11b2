/*
 * Runs a polling loop on the main thread's handler. startUpdates schedules update. fetch sends the
 * request on a background thread and posts the reply back to the main thread. There apply rebuilds
 * the vehicles and calls the subclass hooks in a fixed order, and then the next poll is scheduled.
 * A generation counter, raised by every stopUpdates, makes replies from an earlier loop drop out.
 * selectedVehicle and selectionState are shared between apply and the public selection methods,
 * which redraw through onVehiclesChanged and report a new selection through onSelectionChanged.
 */
package se.obvonia.android.mobitime.map;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;
import se.obvonia.android.net.ServerCall;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * What both vehicle services share. While updates run, the region's vehicles are fetched from the
 * app's server ("vehicles": 2 region, 3 vehicle parameters; reply: 1 a vehicle each, with 1 id,
 * 2 line, 3 departure "HH:mm", 4 latitude and 5 longitude in microdegrees, 6 speed in km/h; 2 the
 * minute rounding type) at once or after UPDATE_INTERVAL, and then every UPDATE_INTERVAL. Each
 * reply is compared with the one before, and the subclass is told what changed. The selection rules,
 * departure times and speed text work on the vehicles of the last reply.
 */
public abstract class BaseVehicleMapService extends Service {

    /**
     * In milliseconds. It is the delay before the first fetch when updateNow is false, and the
     * pause after each handled reply.
     */
    static final long UPDATE_INTERVAL = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by vehicle id, in reply order. If one reply holds the same id twice, the later vehicle
     * replaces the earlier one but keeps the earlier one's position.
     */
    protected final LinkedHashMap<String, Vehicle> vehicles = new LinkedHashMap<>();
    /**
     * After each reply this points to the new reply's instance with the same id, or it becomes
     * null.
     */
    protected Vehicle selectedVehicle;
    protected VehicleMapService.VehicleSelectionState selectionState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;
    /**
     * Stays 0 until a reply arrives; a reply without field 2 also sets 0.
     */
    private byte minuteRoundingType;
    private int regionId;
    private String vehicleParams;
    /**
     * Reset by each startUpdates, so onVehiclesLoaded fires once per loop, on its first reply that
     * is applied.
     */
    private boolean loaded;
    /**
     * Each fetch carries the value it started with, and its reply is used only while that value is
     * still current.
     */
    private int generation;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // Reads generation on the main thread when the poll runs, which ties this fetch to the
            // loop that scheduled it.
            fetch(generation);
        }
    };

    protected void startUpdates(int regionId, String vehicleParams, boolean updateNow) {
        // Stopping first cancels the old loop's pending poll and makes its in-flight reply stale,
        // so two loops never poll at the same time.
        stopUpdates();
        this.regionId = regionId;
        this.vehicleParams = vehicleParams;
        loaded = false;
        // With updateNow false, the first fetch happens after 5000 ms.
        handler.postDelayed(update, updateNow ? 0 : UPDATE_INTERVAL);
    }

    protected void stopUpdates() {
        // removeCallbacks cannot reach a fetch already running on the background thread; raising
        // the generation makes that fetch's reply drop on arrival.
        generation++;
        handler.removeCallbacks(update);
    }

    private void fetch(final int fetchGeneration) {
        // Built on the main thread before the hand-off, so a later startUpdates cannot change a
        // request already in flight.
        final ProtocolBufferOutput request = new ProtocolBufferOutput();
        request.write(2, regionId);
        request.write(3, vehicleParams);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                ProtocolBufferInput reply = null;
                // Any failure leaves reply null. Vehicles and selection then stay as they were,
                // and polling still continues.
                try {
                    reply = new ServerCall(BaseVehicleMapService.this, "vehicles").send(request);
                } catch (Exception e) {
                    LogUtils.print_stacktrace(e);
                }
                final ProtocolBufferInput result = reply;
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale reply returns before scheduling, so the stopped loop ends here.
                        if (fetchGeneration != generation) {
                            return;
                        }
                        if (result != null) {
                            apply(result);
                        }
                        // The next poll is scheduled only after a reply is handled, so polls never
                        // overlap. The gap is UPDATE_INTERVAL plus the time the request takes.
                        handler.postDelayed(update, UPDATE_INTERVAL);
                    }
                });
            }
        });
    }

    private void apply(ProtocolBufferInput reply) {
        // The cast keeps only the low 8 bits of the value.
        minuteRoundingType = (byte) reply.getLong(2, 0);
        // A copy of the previous reply's vehicles, used below to tell which ids are new.
        LinkedHashMap<String, Vehicle> before = new LinkedHashMap<>(vehicles);
        vehicles.clear();
        for (ProtocolBufferInput in : reply.getMessages(1)) {
            // Microdegrees become degrees, for example 59329300 / 1e6 = 59.3293. Fields 4 to 6
            // default to 0 when missing, and the speed is narrowed to a short.
            Vehicle vehicle = new Vehicle(in.getString(1), in.getString(2), in.getString(3),
                    in.getLong(4, 0) / 1e6, in.getLong(5, 0) / 1e6, (short) in.getLong(6, 0));
            vehicles.put(vehicle.id, vehicle);
        }
        Vehicle oldSelection = selectedVehicle;
        if (oldSelection != null) {
            // Looked up by id, because the reply brings new Vehicle objects. The result is null
            // when the vehicle left the reply.
            selectedVehicle = vehicles.get(oldSelection.id);
        }
        // Told before the redraw, while the removed vehicle's marker is still drawn.
        if (oldSelection != null && selectedVehicle == null) {
            // Reset before the hook runs, so the hook already sees NOT_SELECTED.
            selectionState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;
            onSelectedVehicleRemoved(oldSelection);
        }
        // Called on every applied reply, even when nothing changed.
        onVehiclesChanged();
        // Iterates over a copy, so onVehicleAdded may change vehicles without breaking the loop.
        for (Vehicle vehicle : new ArrayList<>(vehicles.values())) {
            if (!before.containsKey(vehicle.id)) {
                onVehicleAdded(vehicle);
            }
        }
        // The first applied reply since startUpdates.
        if (!loaded) {
            loaded = true;
            onVehiclesLoaded();
        }
        // selectedVehicle was looked up by oldSelection.id, so this holds exactly when the
        // selected vehicle is still in the reply.
        if (oldSelection != null && selectedVehicle != null && oldSelection.id.equals(selectedVehicle.id)) {
            onSelectedVehicleUpdated(selectedVehicle);
            if (selectionState == VehicleMapService.VehicleSelectionState.SELECTED_FOLOW) {
                // The camera moves once per reply, and only while following.
                onMoveCamera(selectedVehicle);
            }
        }
    }

    protected abstract void onVehiclesChanged();

    protected abstract void onVehicleAdded(Vehicle vehicle);

    protected abstract void onVehiclesLoaded();

    protected abstract void onSelectedVehicleUpdated(Vehicle vehicle);

    protected abstract void onSelectedVehicleRemoved(Vehicle vehicle);

    protected abstract void onMoveCamera(Vehicle vehicle);

    protected abstract void onSelectionChanged(Vehicle oldVehicle, Vehicle newVehicle, boolean forceShow);

    /**
     * Selecting while NOT_SELECTED moves the state to SELECTED_NOT_FOLOW, while an existing follow
     * state is kept when switching vehicles; clearing resets it. onVehiclesChanged always runs, so
     * the redraw shows the new selection.
     */
    public void setSelectedVehicle(Vehicle vehicle, boolean forceShow) {
        Vehicle oldVehicle = selectedVehicle;
        selectedVehicle = vehicle;
        if (vehicle == null) {
            selectionState = VehicleMapService.VehicleSelectionState.NOT_SELECTED;
        } else if (selectionState == VehicleMapService.VehicleSelectionState.NOT_SELECTED) {
            selectionState = VehicleMapService.VehicleSelectionState.SELECTED_NOT_FOLOW;
        }
        onVehiclesChanged();
        // Fires only when the selected id changes: null to a vehicle, a vehicle to null, or two
        // different ids. Reselecting the same id redraws but does not report a change.
        if (oldVehicle == null ? vehicle != null : vehicle == null || !oldVehicle.id.equals(vehicle.id)) {
            onSelectionChanged(oldVehicle, vehicle, forceShow);
        }
    }

    /**
     * Only stores the state; nothing is redrawn and the camera waits for the next reply.
     */
    public void setVehicleSelectionState(VehicleMapService.VehicleSelectionState state) {
        selectionState = state;
    }

    /**
     * Selects the vehicle that departs at departureTime; false when there is none.
     */
    public boolean selectByDepartureTime(String departureTime, boolean forceShowDialogForAllVehicles) {
        // When several vehicles share a departure time, the first in reply order wins.
        Vehicle vehicle = findByDepartureTime(departureTime);
        if (vehicle != null) {
            setSelectedVehicle(vehicle, forceShowDialogForAllVehicles);
        }
        return vehicle != null;
    }

    /**
     * Selects by the link's departure time, or else by the stop's.
     */
    public void selectByDepartureTime(String departureTimeOfLink, String departureTimeOfStop, boolean forceShowDialogForAllVehicles) {
        // The stop's time is tried only when no vehicle departs at the link's time.
        if (!selectByDepartureTime(departureTimeOfLink, forceShowDialogForAllVehicles)) {
            selectByDepartureTime(departureTimeOfStop, forceShowDialogForAllVehicles);
        }
    }

    /**
     * Selects the vehicle that departs at departureTime, or clears the selection when it is that
     * vehicle already.
     */
    public void toggleSelectedWithDepartureTime(String departureTime) {
        Vehicle vehicle = findByDepartureTime(departureTime);
        // Choosing the selected vehicle's time again clears the selection; a time that no vehicle
        // has changes nothing.
        if (vehicle != null && selectedVehicle != null && vehicle.id.equals(selectedVehicle.id)) {
            setSelectedVehicle(null, false);
        } else if (vehicle != null) {
            setSelectedVehicle(vehicle, false);
        }
    }

    /**
     * The departure times, sorted, of the vehicles that depart from departureTime to arrivalTime.
     */
    public String[] getVehicleDepartureTimes(String departureTime, String arrivalTime) {
        TreeSet<String> times = new TreeSet<>();
        for (Vehicle vehicle : vehicles.values()) {
            // Compares as strings, which orders zero-padded "HH:mm" times: from "08:00" to "08:30"
            // includes both ends. The TreeSet drops duplicate times and sorts them.
            if (vehicle.deptime.compareTo(departureTime) >= 0 && vehicle.deptime.compareTo(arrivalTime) <= 0) {
                times.add(vehicle.deptime);
            }
        }
        return times.toArray(new String[0]);
    }

    public byte getMinuteRoundingType() {
        return minuteRoundingType;
    }

    public String getSpeedText(short speed) {
        // For example, 42 gives "42 km/h".
        return speed + " km/h";
    }

    private Vehicle findByDepartureTime(String departureTime) {
        for (Vehicle vehicle : vehicles.values()) {
            if (vehicle.deptime.equals(departureTime)) {
                return vehicle;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Stopping here drops any pending poll and in-flight reply, so neither touches the
        // destroyed service.
        stopUpdates();
        super.onDestroy();
    }
}
