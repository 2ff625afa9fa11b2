/*
 * Holds a journey as its links; the last link's destination ends it.
 */
package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

public class Journey implements Serializable {

    public JourneyLink[] links;

    public Journey(JourneyLink... links) {
        this.links = links;
    }
}
