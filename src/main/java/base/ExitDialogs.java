/*
 * Confirms an exit at once. dialogId is ignored.
 */
package base;

/**
 * The last step of leaving the app. The app has a single exit step, so it confirms at once.
 */
public final class ExitDialogs {
    public interface ExitListener {
        void onExitConfirmed();
    }

    public static void show(int dialogId, ExitListener listener) {
        // The listener is called on the calling thread before show returns, and a null listener
        // throws.
        listener.onExitConfirmed();
    }
}
