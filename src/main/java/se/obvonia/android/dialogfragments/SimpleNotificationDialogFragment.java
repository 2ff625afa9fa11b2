package se.obvonia.android.dialogfragments;

public class SimpleNotificationDialogFragment {

    /**
     * Told when the user accepts the notification shown for requestCode.
     */
    public interface IOnNotificationAccept {
        /**
         * requestCode is the one that the accepted notification was shown for.
         */
        void onAccept(int requestCode);
    }
}
