/*
 * Drives the Klarna payment screen under Robolectric against StandInServer and its KlarnaTerminal,
 * a fresh server per test. Each test opens the activity with a ticket and a payment method, then
 * plays the browser: it waits for the screen to launch the terminal URL, gets a callback URL from
 * KlarnaTerminal and delivers it as a new VIEW intent. Assertions read the activity's result and
 * the server's pending, purchased and stored card session sets.
 */
package se.obvonia.android.mobitime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Serializable;

import se.obvonia.android.helpers.TicketPurchaseHelper;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.payment.Activities.AbstractPaymentActivity;
import se.obvonia.android.mobitime.payment.Activities.PaymentActivity;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.RegisteredPaymentMethod;
import se.obvonia.android.mobitime.payment.Models.TicketPreview;
import se.obvonia.android.mobitime.payment.klarnapayments.KlarnaPaymentsPaymentActivity;
import se.obvonia.stubs.Host;
import se.obvonia.stubs.KlarnaTerminal;
import se.obvonia.stubs.StandInServer;

/**
 * KlarnaPaymentsPaymentActivity started with a ticket and a payment method, against the stand-in
 * server and its Klarna terminal; the test plays the browser that opens the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class KlarnaPaymentTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Kept so later intents reach the same running activity.
     */
    private ActivityController<KlarnaPaymentsPaymentActivity> controller;
    private KlarnaPaymentsPaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(application);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(Serializable paymentMethod) {
        // The payment method goes under "key_pm"; the paid test later finds its id 7 on the newest
        // recent card session.
        Intent intent = new Intent(application, KlarnaPaymentsPaymentActivity.class)
                .putExtra(ActivityX.KEY_REGION, new Region(1, 0, "Europe/Stockholm"))
                .putExtra(AbstractPaymentActivity.KEY_TICKET, new TicketPreview("Single ticket"))
                .putExtra("key_pm", paymentMethod)
                .putExtra("key_register_payment", true);
        // setup() runs create, start and resume, so the screen's start-up work is already under
        // way when open returns.
        controller = Robolectric.buildActivity(KlarnaPaymentsPaymentActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Opens the terminal that the screen launched, as the browser does, and hands its redirect back.
     */
    private void payAtTerminal() throws Exception {
        // The terminal is launched asynchronously, so the test idles until a started activity is
        // queued before taking it.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent terminal = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terminal.getAction());
        // KlarnaTerminal.open turns the terminal URL into the callback URL a browser would be
        // redirected to.
        redirect(KlarnaTerminal.open(terminal.getDataString()));
    }

    /**
     * Used only where the redirect ends the screen; the refused-purchase test sends its intents
     * directly because the screen stays open.
     */
    private void redirect(String callback) throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        Host.idleUntil(() -> activity.isFinishing());
    }

    private static long errorDialogs() {
        // ProgressDialog is an AlertDialog too, so it is excluded to count error dialogs alone.
        return ShadowAlertDialog.getShownDialogs().stream().filter(dialog -> !(dialog instanceof ProgressDialog)).count();
    }

    @Test
    public void aPaidTokenBuysTheTicketAndHandsItBack() throws Exception {
        // Without setPaid(true), as in the next test, the terminal hands back an error result.
        server.terminal.setPaid(true);
        open(new PaymentMethod(7, "Klarna"));
        payAtTerminal();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String session = shadowOf(activity).getResultIntent().getStringExtra(TicketPurchaseHelper.KEY_TICKET_SESSION);
        assertTrue(server.purchasedTickets.contains(session));
        // This payment's card session is now first in PaymentActivity's recent list and known to
        // the server.
        assertTrue(server.storedCardSessions.contains(PaymentActivity.getRecentCardSessions().get(0).session));
        assertEquals(7, PaymentActivity.getRecentCardSessions().get(0).paymentMethodId);
    }

    @Test
    public void anErrorResultRemovesThePendingTicket() throws Exception {
        open(new PaymentMethod(7, "Klarna"));
        payAtTerminal();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The pending ticket is removed after the screen finishes, so the test waits for it.
        Host.idleUntil(() -> server.pendingTickets.isEmpty());
        assertTrue(server.pendingTickets.isEmpty());
        assertTrue(server.purchasedTickets.isEmpty());
    }

    @Test
    public void aRefusedPurchaseShowsTheErrorDialogOnce() throws Exception {
        open(new PaymentMethod(7, "Klarna"));
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // A token the terminal never issued: the server refuses the purchase and the screen shows
        // an error instead of finishing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("se.obvonia.android.mobitime.r.lto://klarna?result=tok-forged")));
        Host.idleUntil(() -> errorDialogs() == 1);
        assertEquals("The payment was not approved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second forged token while the dialog is up must not stack another dialog; the count
        // stays at one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("se.obvonia.android.mobitime.r.lto://klarna?result=tok-forged-again")));
        Host.idleUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, errorDialogs());
        assertTrue(server.purchasedTickets.isEmpty());
    }

    @Test
    public void aStoredCardSessionBuysWithoutTheTerminal() throws Exception {
        // The server must already know the card session that the RegisteredPaymentMethod carries.
        server.storedCardSessions.add("C-stored");
        open(new RegisteredPaymentMethod(7, "Klarna", "C-stored"));
        Host.idleUntil(() -> activity.isFinishing());
        // No terminal was started: the purchase went through on the stored card session alone.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, server.purchasedTickets.size());
    }

    @Test
    public void backBeforeATokenRemovesThePendingTicket() throws Exception {
        open(new PaymentMethod(7, "Klarna"));
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The pending ticket exists once the terminal is launched, so back has to remove it.
        assertFalse(server.pendingTickets.isEmpty());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Host.idleUntil(() -> server.pendingTickets.isEmpty());
        assertTrue(server.pendingTickets.isEmpty());
    }
}
