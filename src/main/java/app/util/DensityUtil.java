/*
 * Converts density-independent pixels to pixels.
 */
package app.util;

import android.content.Context;

public abstract class DensityUtil {
    // Convert density-independent pixels to pixels of this screen, rounded
    public static int dpToPx(Context context, int dp) {
        // For example, at density 2.75 a value of 3 dp gives 8.25, which rounds to 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
