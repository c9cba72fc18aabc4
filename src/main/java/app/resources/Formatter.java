/*
 * Static helpers for the list screens. They turn a distance into display text, make a code for a
 * new user place, and read the filter and sort settings. All the settings except one come from the
 * SharedPreferences the caller passes. showsAllLanguages opens the default preferences itself and
 * reads its key from a string resource.
 */
package app.resources;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quanovio.coded4walking.C4wApp;

import app.place.PlaceType;
import app.route.Amenity;
import app.route.Difficulty;

/**
 * Texts of distances, codes of user places, and the list settings that the filter screens write.
 */
public abstract class Formatter {
    /**
     * A distance in metres as "850 m" or "2.35 km", put into the format string formatId (one %1$s)
     * when there is one. A missing or negative distance, such as the -1 of a route without a
     * track, gives an empty text.
     */
    public static String format(Context context, Integer formatId, Double metres) {
        // This tests the boxed Double for null before unboxing it, which would throw on null.
        if (metres == null || metres < 0)
            return "";
        // A value below 1000 is rounded to whole metres. For example, 999.6 stays in the metre
        // branch and rounds to 1000 m. A value of 1000 or more is divided by 1000 and formatted as
        // kilometres by C4wApp.numberFormat.
        String text = (metres < 1000) ? C4wApp.numberFormat.format(Math.round(metres)) + " m"
                : C4wApp.numberFormat.format(metres / 1000) + " km";
        // formatId is a string resource id, and the text fills its only argument.
        return (formatId != null) ? context.getString(formatId, text) : text;
    }

    /**
     * A new user place's code. The "Poi_" prefix is what C4wApp.loadFiles reads back.
     */
    public static String generateCode() {
        // The suffix is the clock time in milliseconds, so codes made later sort after earlier
        // ones.
        return "Poi_" + System.currentTimeMillis();
    }

    public static Difficulty readDifficultyFilter(SharedPreferences prefs) {
        // A missing key passes null to fromTag, which then returns ANY_DIFFICULTY.
        return Difficulty.fromTag(prefs.getString("c4w.difficulty_filter", null));
    }

    public static Amenity readUserFilter(SharedPreferences prefs) {
        // A missing key passes null to fromTag, which then returns ANY_USER.
        return Amenity.fromTag(prefs.getString("c4w.user_filter", null));
    }

    /**
     * 0 sorts by name, 1 by distance.
     */
    public static int getSortingOrder(SharedPreferences prefs) {
        // A missing key gives 0, so sorting by name is the default.
        return prefs.getInt("c4w.sorting_order", 0);
    }

    /**
     * GEN, the first type of the filter screen, when nothing is stored.
     */
    public static PlaceType getPoiType(SharedPreferences prefs) {
        return PlaceType.fromTag(prefs.getString("c4w.poiType", null));
    }

    /**
     * Off by default: the route list then shows only routes named in the device language.
     */
    public static boolean showsAllLanguages(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(StringIds.allLanguagesKey), false);
    }
}
