/*
 * Writes debug lines, caller traces and stack traces to the Android log under one shared tag.
 */
package se.obvonia.android.helpers;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "Mobitime";

    /**
     * Logs the class and method that called it.
     */
    public static void print_trace() {
        // Element 0 is print_trace itself, so element 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void print_stacktrace(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}
