package se.obvonia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import se.obvonia.android.mobitime.map.VehicleMapService;
import se.obvonia.android.mobitime.map.VehicleMapVTMService;

/**
 * Stand-in of what the device does for the app beyond what Robolectric does: Robolectric connects
 * a bound service only to a binder that it is handed, so the vehicle services are created here and
 * handed to it; and the main looper runs until the work that background threads post to it is done.
 */
public class Host {

    public static void bindVehicleServices(Application application) {
        bind(application, VehicleMapVTMService.class);
        bind(application, VehicleMapService.class);
    }

    private static void bind(Application application, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(application, serviceClass);
        // Created up front, unlike a device, which creates it when a client binds with
        // BIND_AUTO_CREATE.
        Service service = Robolectric.setupService(serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Runs the main looper until condition holds, for ten seconds at most.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
