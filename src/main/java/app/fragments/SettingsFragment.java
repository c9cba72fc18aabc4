package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.resources.ColorIds;
import app.resources.StringIds;
import app.resources.XmlIds;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat {
    private static final Preference.OnPreferenceChangeListener distanceSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean a(Preference preference, Object value) {
            // Only the distance preference gets a summary; others pass through unchanged.
            if (preference.o().equalsIgnoreCase(preference.i().getString(StringIds.pref_distance_key))) {
                if (value instanceof String) {
                    // A non-numeric string throws NumberFormatException. For example, "150" gives
                    // the summary "150 m.".
                    int radius = Integer.parseInt((String) value);
                    if (radius > 0) {
                        preference.u0(String.format(Locale.getDefault(), "%d m.", radius));
                    } else {
                        // Zero or a negative radius shows the disabled text instead of a distance.
                        preference.t0(StringIds.distance_summary_disabled);
                    }
                }
            }
            // Returning true always accepts the new value.
            return true;
        }
    };

    private static void applyDistanceSummary(Preference distanceRadius) {
        distanceRadius.q0(distanceSummaryListener);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(distanceRadius.i());
        // The listener is run once by hand so the summary matches the stored value when the screen
        // opens, not only after a change.
        distanceSummaryListener.a(distanceRadius, prefs.getString(distanceRadius.o(), ""));
    }

    @Override public View Q0(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = super.Q0(inflater, container, savedState);
        v.setBackgroundColor(ContextCompat.getColor(Q1(), ColorIds.settings_background));
        return v;
    }

    @Override public void n2(Bundle bundle, String rootKey) {
        f2(XmlIds.preferences);
        // This must run before applyDistanceSummary so that a default is stored, rather than the
        // "" fallback reaching parseInt.
        PreferenceManager.setDefaultValues(F(), XmlIds.preferences, false);
        Preference distanceRadius = i(o0(StringIds.pref_distance_key));
        if (distanceRadius != null) {
            applyDistanceSummary(distanceRadius);
        }
    }
}
