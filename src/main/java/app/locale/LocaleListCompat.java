/*
 * Version-independent list of locales: on API 24 and up it wraps a platform LocaleList in
 * LocaleListPlatform, and below that it holds a LocaleListHelper. Queries, equality, hashing and
 * string forms are all passed to that LocaleListBase. Lists come from a locale array, an existing
 * LocaleList or a comma-separated string of language tags.
 */
package app.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    private final LocaleListBase impl;
    /**
     * Shared empty list, built once at class load by calling forLocales with no arguments;
     * getEmpty returns it.
     */
    private static final LocaleListCompat EMPTY = forLocales();

    private LocaleListCompat(LocaleListBase impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLocales(java.util.Locale... locales) {
        return Build.VERSION.SDK_INT >= 24 ? wrap(Api24Impl.create(locales)) : new LocaleListCompat(new LocaleListHelper(locales));
    }

    public static LocaleListCompat wrap(LocaleList localeList) {
        return new LocaleListCompat(new LocaleListPlatform(localeList));
    }

    public static LocaleListCompat forLanguageTags(String list) {
        // A null or empty string gives the shared empty list instead of a list holding one blank
        // locale.
        if (list != null && !list.isEmpty()) {
            // The -1 limit keeps trailing empty entries: en-US,fr, yields three tags, the last one
            // empty.
            String[] tags = list.split(",", -1);
            int length = tags.length;
            Locale[] locales = new Locale[length];
            for (int i = 0; i < length; i++) {
                locales[i] = LanguageTags.forLanguageTag(tags[i]);
            }
            return forLocales(locales);
        }
        return getEmpty();
    }

    // Accepts tags separated by either '-' or '_'.
    static Locale parseLocale(String tag) {
        final String[] parts;
        // A hyphen takes precedence: en-US gives language en and country US, pt_BR splits on the
        // underscore instead, and a tag with neither becomes a language-only locale.
        if (tag.contains("-")) {
            parts = tag.split("-", -1);
        } else if (tag.contains("_")) {
            parts = tag.split("_", -1);
        } else {
            return new Locale(tag);
        }
        // Only the first three parts are used: a-b-c-d keeps a, b and c as language, country and
        // variant.
        if (parts.length > 2) {
            return new Locale(parts[0], parts[1], parts[2]);
        }
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + tag + "]");
    }

    public static LocaleListCompat getEmpty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return this.impl.isEmpty();
    }

    public int size() {
        return this.impl.size();
    }

    public java.util.Locale get(int index) {
        return this.impl.get(index);
    }

    @Override
    public boolean equals(Object other) {
        // Two lists are equal only when both are LocaleListCompat and their wrapped
        // implementations are equal.
        return (other instanceof LocaleListCompat) && this.impl.equals(((LocaleListCompat) other).impl);
    }

    @Override
    public int hashCode() {
        return this.impl.hashCode();
    }

    public String toLanguageTags() {
        return this.impl.toLanguageTags();
    }

    @Override
    public String toString() {
        return this.impl.toString();
    }


    /**
     * Keeps the LocaleList constructor, available from API 24, apart from the rest of the class.
     */
    abstract static class Api24Impl {

        static LocaleList create(Locale... localeArr) {
            return new LocaleList(localeArr);
        }
    }


    abstract static class LanguageTags {
        private static final Locale[] PSEUDO_LOCALES = {new Locale("en", "XA"), new Locale("ar", "XB")};

        static Locale forLanguageTag(String str) {
            // Delegates to Locale.forLanguageTag, which reads hyphen-separated tags, unlike
            // parseLocale.
            return Locale.forLanguageTag(str);
        }
    }

}
