/*
 * Carries a web page's JavaScript result into the app: klarnaCallback sorts the string into a
 * token or an error and hands both to Callbacks on the activity's UI thread.
 */
package se.obvonia.android.mobitime.payment.klarnapayments.JSInterface;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Receives what the Klarna payment terminal hands back: a payment token, or an error that starts
 * with "error".
 */
public class KlarnaJSInterface {

    public interface Callbacks {
        void klarnaPaymentsDone(String paymentToken, String error);
    }

    private static final String ERROR_PREFIX = "error";

    private final Activity activity;
    private final Callbacks callbacks;

    public KlarnaJSInterface(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @JavascriptInterface
    public void klarnaCallback(final String result) {
        // Null, empty and "error"-prefixed results fail; "tok-1" gives token "tok-1" and error
        // null, while null gives token null and error "null" through String.valueOf.
        final boolean failed = result == null || result.isEmpty() || result.startsWith(ERROR_PREFIX);
        // JavaScript interface methods run off the main thread, so the callback is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbacks.klarnaPaymentsDone(failed ? null : result, failed ? String.valueOf(result) : null);
            }
        });
    }
}
