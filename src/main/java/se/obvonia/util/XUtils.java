package se.obvonia.util;

public class XUtils {

    /**
     * The current time in milliseconds.
     */
    public static long getTime() {
        // Wall-clock time, which moves if the device clock is changed.
        return System.currentTimeMillis();
    }
}
