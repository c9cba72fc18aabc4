/*
 * Reports whether the current user is unlocked, asking UserManager on API 24 and up and answering
 * true on older versions.
 */
package app.locale;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

public abstract class UserManagerCompat {
    public static boolean isUserUnlocked2(Context context) {
        return Build.VERSION.SDK_INT >= 24 ? UserUnlockedApi.isUnlocked(context) : true;
    }

    abstract static class UserUnlockedApi {
        static boolean isUnlocked(Context context) {
            return context.getSystemService(UserManager.class).isUserUnlocked();
        }
    }
}
