/*
 * A payment method's id and display name, Serializable so the whole object can travel as an Intent
 * extra.
 */
package se.obvonia.android.mobitime.payment.Models;

import java.io.Serializable;

public class PaymentMethod implements Serializable {

    public int id;
    public String name;

    public PaymentMethod(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
