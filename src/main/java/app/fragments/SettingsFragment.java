/*
 * Shows the app's preference screen on a themed background and keeps the distance preference's
 * summary in step with its value, shown either as metres or as a disabled note.
 * onCreatePreferences loads the XML and stores its defaults. It then restricts the distance field
 * to digits and applies the summary, once at start and again on every accepted change.
 */
package app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.resources.ColorIds;
import app.resources.StringIds;
import app.resources.XmlIds;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat {
    private static final Preference.OnPreferenceChangeListener distanceSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(Preference preference, Object value) {
            // The listener checks the key, so it leaves the summaries of any other preference
            // alone while still returning true.
            if (preference.getKey().equalsIgnoreCase(preference.getContext().getString(StringIds.pref_distance_key))) {
                if (value instanceof String) {
                    int radius = Integer.parseInt((String) value);
                    // For example, 250 shows as "250 m.", while 0 or any negative value shows the
                    // disabled summary.
                    if (radius > 0) {
                        preference.setSummary(String.format(Locale.getDefault(), "%d m.", radius));
                    } else {
                        preference.setSummary(StringIds.distance_summary_disabled);
                    }
                }
            }
            return true;
        }
    };

    private static void applyDistanceSummary(Preference distanceRadius) {
        // An emptied field is not taken: the stored distance and its summary stay.
        distanceRadius.setOnPreferenceChangeListener((preference, value) -> !"".equals(value) && distanceSummaryListener.onPreferenceChange(preference, value));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(distanceRadius.getContext());
        // A change listener fires only on edits, so the summary for the stored value is set here
        // by calling the listener directly.
        distanceSummaryListener.onPreferenceChange(distanceRadius, prefs.getString(distanceRadius.getKey(), ""));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View v = super.onCreateView(inflater, container, savedState);
        v.setBackgroundColor(ContextCompat.getColor(requireContext(), ColorIds.settings_background));
        return v;
    }

    @Override public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(XmlIds.preferences);
        // Runs before applyDistanceSummary so that the XML defaults are written to the shared
        // preferences it reads.
        PreferenceManager.setDefaultValues(getActivity(), XmlIds.preferences, false);
        Preference distanceRadius = findPreference(getString(StringIds.pref_distance_key));
        if (distanceRadius != null) {
            // The listeners read whole metres: the field takes digits only.
            ((EditTextPreference) distanceRadius).setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            applyDistanceSummary(distanceRadius);
        }
    }
}
