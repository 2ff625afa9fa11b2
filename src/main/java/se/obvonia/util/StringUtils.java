/*
 * Formats a millisecond timestamp as "HH:mm" in the given time zone; any format other than
 * FORMAT_HH_MM throws IllegalArgumentException.
 */
package se.obvonia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {

    /**
     * Format 12 is the clock time "HH:mm".
     */
    public static final int FORMAT_HH_MM = 12;

    public static String dateToText(long time, int format, TimeZone timeZone) {
        if (format != FORMAT_HH_MM) {
            throw new IllegalArgumentException("Unknown date format " + format);
        }
        // Locale.US keeps the digits ASCII whatever the device locale; a fresh formatter per call
        // avoids sharing SimpleDateFormat's mutable state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(new Date(time));
    }
}
