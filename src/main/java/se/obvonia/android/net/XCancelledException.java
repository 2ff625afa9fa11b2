package se.obvonia.android.net;

/**
 * Thrown by a server call that was cancelled.
 */
public class XCancelledException extends Exception {

    /**
     * Checked, so callers of send must handle or declare it.
     */
    public XCancelledException() {
        super("The call was cancelled");
    }
}
