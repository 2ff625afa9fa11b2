package se.obvonia.android.helpers;

import android.os.Handler;
import android.os.Looper;

public class Async {

    /**
     * Runs the work on a background thread.
     */
    public static void startWithRunnable(Runnable runnable) {
        // Starts a new thread on every call, and nothing limits how many run at once.
        new Thread(runnable).start();
    }

    /**
     * Posts the work to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Returns at once, so the work runs later even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
