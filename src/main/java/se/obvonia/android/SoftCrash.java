/*
 * Keeps one shared reporter whose exception method writes the throwable's stack trace to the error
 * log.
 */
package se.obvonia.android;

import se.obvonia.android.helpers.LogUtils;

/**
 * Reports errors that the app survives.
 */
public class SoftCrash {

    private static final SoftCrash INSTANCE = new SoftCrash();

    public static SoftCrash sharedInstance() {
        return INSTANCE;
    }

    public void exception(Throwable throwable) {
        LogUtils.print_stacktrace(throwable);
    }
}
