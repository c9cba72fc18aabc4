/*
 * Reads and writes one string preference that holds the installed content version. Both calls use
 * the same private preferences file, under a key named after the class.
 */
package update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the version of the installed content in the app's private preferences.
 */
public abstract class VersionStore {
    private static final String KEY_VERSION = "update.VersionStore.version";

    /**
     * Null while no content has been installed.
     */
    public static String read(Context context) {
        // null is returned only while the key is absent.
        return preferences(context).getString(KEY_VERSION, null);
    }

    public static void write(Context context, String version) {
        // commit writes synchronously and reports success; that result is ignored here.
        preferences(context).edit().putString(KEY_VERSION, version).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("update.VersionStore", Context.MODE_PRIVATE);
    }
}
