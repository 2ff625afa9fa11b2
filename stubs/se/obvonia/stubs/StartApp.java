package se.obvonia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.TimeZone;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLine;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.map.MapActivity;
import se.obvonia.android.mobitime.map.Wrappers.MapFragment;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.TicketPreview;
import se.obvonia.android.mobitime.payment.klarnapayments.KlarnaPaymentsPaymentActivity;
import se.obvonia.android.mobitime.stoparea.Models.Vehicle;

/**
 * The start, with Robolectric as the app's host: the stand-in server with two vehicles, the map
 * screen with a journey, then the payment screen with a ticket, as the app's own screens start
 * them. It prints what each screen shows and draws it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start(application);
        try {
            Region region = new Region(1, 4, "Europe/Stockholm");
            long now = System.currentTimeMillis();
            LayerPoint odenplan = new LayerPoint("Odenplan", 59.3430, 18.0499);
            Journey journey = new Journey(
                    new JourneyLink(new LayerPoint("Centralen", 59.3303, 18.0586), odenplan, new JourneyLine("Bus 4", false), now + 120_000, now + 600_000),
                    new JourneyLink(odenplan, new LayerPoint("Vasaparken", 59.3416, 18.0437), new JourneyLine("", true), now + 600_000, now + 900_000));
            TimeZone zone = TimeZone.getTimeZone(region.timeZone);
            server.putVehicles(1, "lines=4", 1,
                    new Vehicle("v1", "Bus 4", journey.links[0].getDeptime(zone), 59.3350, 18.0550, (short) 32),
                    new Vehicle("v2", "Bus 4", journey.links[0].getArrtime(zone), 59.3400, 18.0520, (short) 0));
            Host.bindVehicleServices(application);
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

            Intent mapIntent = new Intent(application, MapActivity.class)
                    .putExtra(ActivityX.KEY_REGION, region)
                    .putExtra(MapActivity.KEY_JOURNEY, journey)
                    .putExtra(MapFragment.KEY_VEHICLE_PARAMS, "lines=4");
            MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
            Host.idleUntil(() -> map.getTitle().toString().contains("km/h"));
            StringBuilder layers = new StringBuilder();
            for (Layer layer : ((MapView) map.findViewById(R.id.vtm_map)).map().layers()) {
                layers.append(' ').append(layer.getClass().getSimpleName())
                        .append(layer instanceof ItemizedLayer ? "(" + ((ItemizedLayer) layer).size() + " markers)" : "");
            }
            System.out.println("Map screen: " + map.getTitle() + "\n  layers:" + layers);
            draw(map, "target/map-screen.png");

            Intent paymentIntent = new Intent(application, KlarnaPaymentsPaymentActivity.class)
                    .putExtra(ActivityX.KEY_REGION, region)
                    .putExtra(AbstractPaymentActivity.KEY_TICKET, new TicketPreview("Single ticket"))
                    .putExtra("key_pm", new PaymentMethod(7, "Klarna"));
            KlarnaPaymentsPaymentActivity payment = Robolectric.buildActivity(KlarnaPaymentsPaymentActivity.class, paymentIntent).setup().get();
            Host.idleUntil(() -> shadowOf(payment).peekNextStartedActivity() != null);
            System.out.println("Payment screen: " + ((Toolbar) payment.findViewById(R.id.toolbar)).getTitle()
                    + "\n  terminal opened: " + shadowOf(payment).getNextStartedActivity().getData());
            draw(payment, "target/payment-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void draw(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  drawn: " + file);
    }
}
