package se.obvonia.android.mobitime.payment.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toolbar;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.payment.Models.TicketPreview;
import se.obvonia.android.net.ServerCall;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * The base of the payment screens: the ticket to buy (KEY_TICKET) is ordered from the server, the
 * subclass takes the payment, and purchase() completes it. The order and purchase run through
 * ServerCall; the call in flight can be cancelled by the user unless notCancelable is set.
 * Order fields: 2 region, 3 product; reply: 5 session. Purchase fields: 5 session, 6 card
 * session, 7 payment token, 8 cvc. Remove: 5 session.
 */
public abstract class AbstractPaymentActivity extends ActivityX {

    public static final String KEY_TICKET = "key_ticket";

    protected boolean closeOnPress;
    protected boolean notCancelable;
    protected TicketPreview ticketPreview;

    /**
     * Volatile because call() sets it on a background thread, while onBackPressed and
     * onCancelOngoingCall read it on the UI thread.
     */
    private volatile ServerCall ongoingCall;
    private ProgressDialog purchaseProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ticketPreview is null when the intent has no KEY_TICKET.
        ticketPreview = (TicketPreview) getIntent().getSerializableExtra(KEY_TICKET);
    }

    protected void setToolbarTitle(String title) {
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(title);
    }

    /**
     * The toolbar's button is shown, with this listener, when closeOnPress is set.
     */
    protected void setToolbarNavigationOnClickListener(View.OnClickListener listener) {
        // Without closeOnPress the toolbar gets no icon, and the listener is not set.
        if (closeOnPress) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
            toolbar.setNavigationOnClickListener(listener);
        }
    }

    protected void startLoadingAnimation() {
        setLoadingVisibility(View.VISIBLE);
    }

    protected void stopLoadingAnimation() {
        setLoadingVisibility(View.GONE);
    }

    private void setLoadingVisibility(final int visibility) {
        // Posted to the UI thread so it can be called from a background thread, as the finally
        // block in createLoader does.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loadingAnimation).setVisibility(visibility);
            }
        });
    }

    /**
     * Sends the order in the background; the reply's session goes into the ticket and the reply to
     * readOrderReply. A failure is shown, and the screen closes when it is dismissed.
     */
    protected void createLoader() {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Goes through call() so the order is the ongoing call and back can cancel it.
                    ProtocolBufferInput reply = call("order", getOrderRequest());
                    // The session is stored before readOrderReply, so the subclass and
                    // onRemoveTicketForced can use it.
                    ticketPreview.session = reply.getString(5);
                    readOrderReply(reply);
                } catch (XCancelledException e) {
                    // A cancelled order only logs; no dialog is shown and the screen stays open.
                    LogUtils.d("Order cancelled");
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No dialog is shown once the activity is finishing or destroyed.
                            if (!isActivityDestoyedOrFinishing()) {
                                new AlertDialog.Builder(AbstractPaymentActivity.this)
                                        .setMessage(e.getMessage())
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Dismissing the error closes the screen with
                                                // RESULT_CANCELED.
                                                AbstractPaymentActivity.this.onDismiss(null);
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                } finally {
                    // The loading animation is hidden whether the order succeeded, was cancelled
                    // or failed.
                    stopLoadingAnimation();
                }
            }
        });
    }

    protected ProtocolBufferOutput getOrderRequest() {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(2, getRegion().id);
        out.write(3, ticketPreview.product);
        return out;
    }

    protected abstract void readOrderReply(ProtocolBufferInput in) throws Exception;

    /**
     * Completes the purchase of the ordered ticket, behind the purchase progress dialog; blocks
     * until the server has completed it and throws its refusal otherwise.
     */
    protected void purchase(String cardSession, String paymentToken, String cvc) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchaseProgressDialog = new ProgressDialog(AbstractPaymentActivity.this);
                // Cancelling the dialog cancels the call, which then throws XCancelledException
                // out of purchase.
                purchaseProgressDialog.setCancelable(!notCancelable);
                purchaseProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onCancelOngoingCall();
                    }
                });
                purchaseProgressDialog.show();
            }
        });
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(5, ticketPreview.session);
        // Optional fields are left out when null.
        if (cardSession != null) {
            out.write(6, cardSession);
        }
        if (paymentToken != null) {
            out.write(7, paymentToken);
        }
        if (cvc != null) {
            out.write(8, cvc);
        }
        // When this throws, the next line is skipped and the dialog stays up; the caller hides it
        // with hidePurchaseProgressDialog.
        call("purchase", out);
        hidePurchaseProgressDialog();
    }

    protected void hidePurchaseProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // purchaseProgressDialog is null when purchase never ran.
                if (purchaseProgressDialog != null) {
                    purchaseProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Tells the server to drop the ticket that was ordered and not paid.
     */
    public void onRemoveTicketForced() {
        // Nothing was ordered, so there is nothing to remove.
        if (ticketPreview == null || ticketPreview.session == null) {
            return;
        }
        final ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(5, ticketPreview.session);
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent directly, not through call(), so it is never the ongoing call and back
                    // cannot cancel it; a failure is only logged.
                    new ServerCall(AbstractPaymentActivity.this, "remove").send(out);
                } catch (Exception e) {
                    LogUtils.print_stacktrace(e);
                }
            }
        });
    }

    /**
     * Cancels the server call in flight, which then throws XCancelledException.
     */
    public void onCancelOngoingCall() {
        // Read once into a local, since the background thread can null the field between the check
        // and the cancel.
        ServerCall call = ongoingCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * The user dismissed the base's dialog: the screen closes.
     */
    public void onDismiss(Bundle savedInstanceState) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With notCancelable set, back does nothing at all.
        if (notCancelable) {
            return;
        }
        // Back with a call in flight cancels it and keeps the screen; back after the call has
        // ended closes it.
        if (ongoingCall != null) {
            onCancelOngoingCall();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isActivityDestoyedOrFinishing() {
        return isDestroyed() || isFinishing();
    }

    private ProtocolBufferInput call(String function, ProtocolBufferOutput request) throws Exception {
        ServerCall call = new ServerCall(this, function);
        // Only one call is tracked. It is cleared whether send returns or throws.
        ongoingCall = call;
        try {
            return call.send(request);
        } finally {
            ongoingCall = null;
        }
    }
}
