package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

/**
 * The line that a journey link rides, or walking.
 */
public class JourneyLine implements Serializable {

    /**
     * Walking links keep their name, but their marker titles use WALKING_LINK instead.
     */
    public final String name;
    private final boolean walking;

    public JourneyLine(String name, boolean walking) {
        this.name = name;
        this.walking = walking;
    }

    public boolean isWalkingLink() {
        return walking;
    }
}
