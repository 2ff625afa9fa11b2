package se.obvonia.android.mobitime.payment.Models;

import java.io.Serializable;

/**
 * The ticket to buy; the server's order gives it its session.
 */
public class TicketPreview implements Serializable {

    public String product;
    /**
     * Stays null until the order sets it; the constructor takes only the product.
     */
    public String session;

    public TicketPreview(String product) {
        this.product = product;
    }
}
