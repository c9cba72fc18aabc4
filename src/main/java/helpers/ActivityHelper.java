/*
 * Static check of whether an activity is finishing or already destroyed, for use before touching
 * its UI.
 */
package helpers;

import android.app.Activity;

public final class ActivityHelper {
    /**
     * True when the activity is gone or going: finishing or destroyed.
     */
    public static boolean isFinishingOrDestroyed(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }
}
