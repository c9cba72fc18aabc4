/*
 * Holds text per language tag in insertion order and picks a preferred entry, using the device
 * default language when present and the first stored tag otherwise. It can be built from, or
 * written to, a JSON object that maps tags to strings. It travels through a Parcel as one
 * serialized map, so writeToParcel and the Parcel constructor must stay symmetrical.
 */
package app.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleStrings implements Parcelable {
    private final LinkedHashMap<String, String> values;

    public LocaleStrings() {
        this.values = new LinkedHashMap<>();
    }

    public LocaleStrings(String lang, String value) {
        this.values = new LinkedHashMap<>();
        put(lang, value);
    }

    public LocaleStrings(JSONObject json) {
        this.values = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            // Keys whose getString call throws JSONException are skipped, so the result can hold
            // fewer entries than the JSON.
            try { this.values.put(key, json.getString(key)); }
            catch (JSONException ignored) {}
        }
    }

    @SuppressWarnings("unchecked")
    public LocaleStrings(Parcel in) {
        LinkedHashMap<String, String> map = (LinkedHashMap<String, String>) in.readSerializable();
        // A null map read from the parcel yields an empty instance; otherwise the map is copied
        // into a new LinkedHashMap.
        this.values = map != null ? new LinkedHashMap<>(map) : new LinkedHashMap<>();
    }

    public final void put(String lang, String value) {
        // Null tags or values are dropped silently, and an existing tag is overwritten in place,
        // keeping its original position.
        if (lang != null && value != null) this.values.put(lang, value);
    }

    public final boolean containsLocale(String locale) {
        return this.values.containsKey(locale);
    }


    public static class LocalizedEntry {
        private final String locale;
        private final String text;

        protected LocalizedEntry(String locale, String text) {
            this.locale = locale;
            this.text = text;
        }

        public final String getLocale() { return this.locale; }
        public final String getText() { return this.text; }
    }

    public final Set<String> getLocales() {
        return this.values.keySet();
    }

    public final String getPreferredLocale() {
        final ArrayList<String> languages = new ArrayList<>(this.getLocales());
        String preferredLanguage = Locale.getDefault().getLanguage();
        // On an empty map the device language is returned even though no text exists for it;
        // otherwise a missing device language falls back to the first inserted tag.
        if (!this.values.isEmpty() && !containsLocale(preferredLanguage)) {
            preferredLanguage = languages.get(0);
        }
        return preferredLanguage;
    }

    public final LocalizedEntry getPreferredEntry() {
        final String lang = getPreferredLocale();
        return new LocalizedEntry(lang, this.values.get(lang));
    }

    public final LocalizedEntry getEntry(String locale) {
        // An unknown locale yields an entry with null text, not a null entry.
        return new LocalizedEntry(locale, this.values.get(locale));
    }

    public final boolean isEmpty() {
        return this.values.isEmpty();
    }

    public final void remove(String locale) {
        this.values.remove(locale);
    }


    // region JSON
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (String language : this.values.keySet()) {
            try { json.put(language, this.values.get(language)); }
            catch (JSONException ignored) {}
        }
        return json;
    }
    // endregion

    // region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.values);
    }

    public static final Creator<LocaleStrings> CREATOR = new Creator<LocaleStrings>() {
        @Override
        public LocaleStrings createFromParcel(Parcel in) {
            return new LocaleStrings(in);
        }

        @Override
        public LocaleStrings[] newArray(int size) {
            return new LocaleStrings[size];
        }
    };
    // endregion
}
