package app.locale;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    private final LocaleListBase impl;
    /**
     * Shared empty list for getEmpty(). It is built through forLocales(), so on API 24+ it is
     * backed by the platform LocaleList like every other instance.
     */
    private static final LocaleListCompat EMPTY = forLocales();

    private LocaleListCompat(LocaleListBase impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLocales(java.util.Locale... locales) {
        // android.os.LocaleList exists only from API 24. Older devices get the LocaleListHelper
        // implementation instead.
        return Build.VERSION.SDK_INT >= 24 ? wrap(Api24Impl.create(locales)) : new LocaleListCompat(new LocaleListHelper(locales));
    }

    public static LocaleListCompat wrap(LocaleList localeList) {
        return new LocaleListCompat(new LocaleListPlatform(localeList));
    }

    public static LocaleListCompat forLanguageTags(String str) {
        if (str != null && !str.isEmpty()) {
            // The -1 limit keeps trailing empty entries, so "en,fr," yields three locales. Entries
            // are not trimmed. A null or empty string returns the shared empty list.
            String[] split = str.split(",", -1);
            int length = split.length;
            Locale[] localeArr = new Locale[length];
            for (int i = 0; i < length; i++) {
                localeArr[i] = LanguageTags.forLanguageTag(split[i]);
            }
            return forLocales(localeArr);
        }
        return getEmpty();
    }

    // Accepts tags separated by either '-' or '_'.
    static Locale parseLocale(String str) {
        final String[] strArr;
        if (str.contains("-")) {
            strArr = str.split("-", -1);
        } else if (str.contains("_")) {
            strArr = str.split("_", -1);
        } else {
            return new Locale(str);
        }
        // Parts beyond the third are dropped. If both separators appear, only '-' is used to
        // split.
        if (strArr.length > 2) {
            return new Locale(strArr[0], strArr[1], strArr[2]);
        }
        if (strArr.length > 1) {
            return new Locale(strArr[0], strArr[1]);
        }
        if (strArr.length == 1) {
            return new Locale(strArr[0]);
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + str + "]");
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


    abstract static class Api24Impl {

        static LocaleList create(Locale... localeArr) {
            return new LocaleList(localeArr);
        }
    }


    abstract static class LanguageTags {
        private static final Locale[] PSEUDO_LOCALES = {new Locale("en", "XA"), new Locale("ar", "XB")};

        static Locale forLanguageTag(String str) {
            return Locale.forLanguageTag(str);
        }
    }

}
