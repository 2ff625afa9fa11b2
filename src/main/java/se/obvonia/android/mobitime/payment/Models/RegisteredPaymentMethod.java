package se.obvonia.android.mobitime.payment.Models;

/**
 * A payment method that the user has paid with before: its stored card session buys again
 * without the payment terminal.
 */
public class RegisteredPaymentMethod extends PaymentMethod {

    /**
     * Serializable through PaymentMethod, so it travels in the same extra; id and name come from
     * the superclass.
     */
    public String cardSession;

    public RegisteredPaymentMethod(int id, String name, String cardSession) {
        super(id, name);
        this.cardSession = cardSession;
    }
}
