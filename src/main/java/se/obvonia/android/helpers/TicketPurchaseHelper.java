/*
 * Hands a finished ticket purchase back to the calling screen as an activity result that carries
 * the session, the region and the payment flag under its keys.
 */
package se.obvonia.android.helpers;

import android.app.Activity;
import android.content.Intent;

import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;

public class TicketPurchaseHelper {

    public static final String KEY_TICKET_SESSION = "key_ticket_session";
    public static final String KEY_REGISTER_PAYMENT = "key_register_payment";

    /**
     * Ends the payment: the purchased ticket goes back to the screen that started it.
     */
    public static void showPurchasedTicket(final Activity activity, Region region, String session, boolean registerPayment) {
        final Intent ticket = new Intent()
                .putExtra(KEY_TICKET_SESSION, session)
                .putExtra(ActivityX.KEY_REGION, region)
                .putExtra(KEY_REGISTER_PAYMENT, registerPayment);
        // setResult and finish run on the UI thread, so a background thread may call this. The
        // Intent is built beforehand, from the arguments as they are at call time.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setResult(Activity.RESULT_OK, ticket);
                activity.finish();
            }
        });
    }
}
