/*
 * Pairs a card session string with the id of the payment method it was paid with.
 */
package se.obvonia.android.mobitime.payment.Models;

public class CardSession {

    public final String session;
    public final int paymentMethodId;

    public CardSession(String session, int paymentMethodId) {
        this.session = session;
        this.paymentMethodId = paymentMethodId;
    }
}
