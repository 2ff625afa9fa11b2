/*
 * Runs a ticket purchase that is paid on an external payment terminal page. onCreate reads the
 * payment method and starts the loader. getOrderRequest adds this method's fields to the order,
 * and readOrderReply stores the pending card session and terminal URL, then calls loadKlarna on
 * the UI thread. loadKlarna opens the terminal in a Custom Tab or a browser, or buys at once if
 * there is no URL. A returning link reaches onNewIntent and is handed to the JS interface, while
 * klarnaPaymentsDone either cancels or buys with the token. The shared purchaseCanceled flag
 * decides whether leaving the screen removes the pending ticket.
 */
package se.obvonia.android.mobitime.payment.klarnapayments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import se.obvonia.android.SoftCrash;
import se.obvonia.android.dialogfragments.SimpleNotificationDialogFragment;
import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.klarnapayments.JSInterface.KlarnaJSInterface;
import se.obvonia.android.net.XCancelledException;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class KlarnaPaymentsPaymentActivity extends AbstractPaymentActivity implements SimpleNotificationDialogFragment.IOnNotificationAccept, KlarnaJSInterface.Callbacks {

    private static final String TITLE = "Klarna Payments";
    /**
     * Compared in onAccept, so that accepting the notification dialog with this request code
     * cancels the pending ticket and finishes.
     */
    private static final int REQUEST_ERROR_ACCEPT = 16759722;

    @BindView(R.id.linearContainer)
    protected LinearLayout layoutContainer;
    @BindView(R.id.cardView)
    protected CardView cardView;
    @BindView(R.id.scrollView)
    protected ScrollView scrollView;

    /**
     * Starts true, so any exit before a purchase begins removes the pending ticket. Both purchase
     * paths clear it just before buyTicket, so a later back press or onDestroy keeps the ticket.
     */
    private boolean purchaseCanceled = true;

    private RegisteredPaymentMethod paymentMethod;

    public long startTime;
    /**
     * 1000 * 60 * 60 * 45 = 162,000,000 ms, which is 45 hours, measured from startTime.
     */
    public long endTime = 1000 * 60 * 60 * 45;

    /**
     * Both fields are set by readOrderReply from reply fields 6 and 41. The card session goes to
     * purchase and is also recorded as a recent card session.
     */
    private String pendingCardSession;
    private String terminalUrl;

    private final KlarnaJSInterface klarnaJSInterface = new KlarnaJSInterface(this, this);

    /**
     * Set when an error dialog is shown. While it is true, later showError calls show nothing.
     */
    boolean isShowingDialog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klarna_payments_main);
        ButterKnife.bind(this);
        this.closeOnPress = true;

        // A launch that already carries a data URI ends at once with RESULT_CANCELED, before the
        // payment method is read or the loader is started.
        if (getIntent().getData() != null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The instanceof check leaves paymentMethod null when the extra is missing or of another
        // type. getOrderRequest then omits field 6.
        if (getIntent().getSerializableExtra("key_pm") instanceof RegisteredPaymentMethod) {
            paymentMethod = (RegisteredPaymentMethod) getIntent().getSerializableExtra("key_pm");
        }
        // Setting startTime here keeps onResume from reopening the terminal until endTime has
        // passed.
        startTime = System.currentTimeMillis();
        onTicketPreviewCreated(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent != null ? intent.getData() : null;
        String query = data != null ? data.getQuery() : null;
        if (query == null) {
            return;
        }
        // Only the text between the first and second '=' is used. For example, "result=abc" passes
        // "abc" and "a=b=c" passes "b", while a query without '=' splits into one element and is
        // ignored.
        String[] uriArray = query.split("=");
        if (uriArray.length > 1) {
            String paymentResult = uriArray[1];
            klarnaJSInterface.klarnaCallback(paymentResult);
            LogUtils.d(paymentResult);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once startTime plus endTime has passed, the terminal is opened again; the next check
        // counts from that reopening.
        if ((startTime + endTime) < System.currentTimeMillis()) {
            this.loadKlarna();
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onTicketPreviewCreated(Bundle savedInstanceState) {
        setToolbarTitle("Klarna Payments.");
        setToolbarNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removePendingTicketAndFinish();
            }
        });

        startLoadingAnimation();
        createLoader();
    }

    @Override
    protected ProtocolBufferOutput getOrderRequest() {
        // Extends the base request with field 1 set to 2 and field 18 set to 7. Field 6 carries
        // the card session only when the payment method has one.
        ProtocolBufferOutput out = super.getOrderRequest();
        out.write(1, 2L);
        out.write(18, 7L);
        if (paymentMethod != null && paymentMethod.cardSession != null) {
            out.write(6, paymentMethod.cardSession);
        }
        return out;
    }

    @Override
    protected void readOrderReply(ProtocolBufferInput in) throws Exception {
        setToolbarTitle(TITLE);

        // Throwing here rejects the reply before any card session or URL is stored.
        if (ticketPreview.session == null) {
            throw new Exception("session == null");
        }
        pendingCardSession = in.getString(6);
        terminalUrl = in.getString(41);
        // Appended with '&', which assumes the URL from field 41 already has a query string; a
        // missing field stays null, so loadKlarna buys without a terminal.
        if (terminalUrl != null) {
            terminalUrl = terminalUrl + "&cbs=se.obvonia.android.mobitime.r.lto";
        }
        // The hop to a background thread and straight back to the UI thread runs loadKlarna on a
        // later turn of the UI loop. The destroyed-or-finishing check skips opening the terminal
        // if the screen closed in between.
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                Async.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActivityDestoyedOrFinishing()) {
                            loadKlarna();
                        }
                    }
                });
            }
        });
    }

    private void loadKlarna() {
        if (terminalUrl != null) {
            Uri uri = Uri.parse(terminalUrl);
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // If no Custom Tab handler exists, it falls back to a plain ACTION_VIEW intent. If
            // that also finds no activity, the error is reported and the screen finishes.
            try {
                customTabsIntent.launchUrl(this, uri);
            } catch (ActivityNotFoundException warning) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException error) {
                    SoftCrash.sharedInstance().exception(error);
                    finish();
                }
            }
        } else {
            // Cleared before buying so that closing the screen during the purchase does not remove
            // the ticket being bought.
            purchaseCanceled = false;
            buyTicket(null);
        }
    }

    @Override
    public void onBackPressed() {
        removePendingTicket();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        removePendingTicket();
        super.onDestroy();
    }

    /**
     * Can run more than once, for example on back press and then again in onDestroy. It only acts
     * while no purchase has started.
     */
    private void removePendingTicket() {
        if (purchaseCanceled) {
            this.onRemoveTicketForced();
        }
    }

    private void showError(Exception e) {
        showError(e.getMessage());
    }

    /**
     * Posts to the UI thread because buyTicket calls this from a background thread. Both
     * cancelling the dialog and pressing its button dismiss it and finish the activity.
     */
    private void showError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(KlarnaPaymentsPaymentActivity.this);
                builder.setMessage(error);
                builder.setTitle(getString(R.string.tr_16_3));

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        KlarnaPaymentsPaymentActivity.this.finish();
                    }
                });

                builder.setPositiveButton(getString(R.string.tr_0_0),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                KlarnaPaymentsPaymentActivity.this.finish();
                            }
                        });

                // Checked inside the runnable because the activity may finish between posting and
                // running.
                if (!isActivityDestoyedOrFinishing() && !isShowingDialog) {
                    isShowingDialog = true;
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onCancelOngoingCall() {
        super.onCancelOngoingCall();

        stopLoadingAnimation();
        hidePurchaseProgressDialog();
        // Clears the busy state set for the ongoing call before finishing, as the error path in
        // buyTicket also does.
        notCancelable = false;
        finish();
    }

    /**
     * Runs purchase on a background thread with the pending card session and the token, which is
     * null when there is no terminal. XCancelledException is swallowed without a dialog, and every
     * other failure stops the progress UI and shows an error.
     */
    private void buyTicket(final String paymentToken) {
        Async.startWithRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    KlarnaPaymentsPaymentActivity.this.startLoadingAnimation();
                    purchase(pendingCardSession, paymentToken, null);
                    stopLoadingAnimation();

                    // Runs only after purchase returns without throwing, using the id of the
                    // payment method passed in the "key_pm" extra.
                    PaymentActivity.addRecentCardSession(new CardSession(pendingCardSession, ((PaymentMethod) getIntent().getSerializableExtra("key_pm")).id));

                    TicketPurchaseHelper.showPurchasedTicket(KlarnaPaymentsPaymentActivity.this, KlarnaPaymentsPaymentActivity.this.getRegion(), ticketPreview.session, getIntent().getBooleanExtra("key_register_payment", false));
                } catch (Exception e) {
                    if (!(e instanceof XCancelledException)) {
                        stopLoadingAnimation();
                        hidePurchaseProgressDialog();
                        notCancelable = false;
                        showError(e);
                    }
                }
            }
        });
    }

    /**
     * Shared exit for the navigation button, onAccept, onDismiss and a payment error. The result
     * is RESULT_CANCELED even after the ticket has been kept.
     */
    public void removePendingTicketAndFinish() {
        removePendingTicket();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onAccept(int requestCode) {
        if (requestCode == REQUEST_ERROR_ACCEPT) {
            removePendingTicketAndFinish();
        }
    }

    @Override
    public void onDismiss(Bundle savedInstanceState) {
        super.onDismiss(savedInstanceState);
        // Any dismissal of the notification cancels the pending ticket and finishes, whatever the
        // request code.
        removePendingTicketAndFinish();
    }

    @Override
    public void klarnaPaymentsDone(final String paymentToken, final String error) {

        LogUtils.print_trace();

        // An error takes precedence over a token. When both are null, nothing happens and the
        // screen stays open.
        if (error != null) {
            removePendingTicketAndFinish();
        } else if (paymentToken != null) {
            purchaseCanceled = false;
            buyTicket(paymentToken);
        }
    }

}
