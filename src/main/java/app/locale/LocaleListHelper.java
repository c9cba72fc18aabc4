/*
 * Holds locales in a private array and answers the list operations from it.
 */
package app.locale;

import java.util.Arrays;
import java.util.Locale;

/**
 * The locale list below API 24, where android.os.LocaleList does not exist.
 */
final class LocaleListHelper implements LocaleListBase {
    private final Locale[] list;

    LocaleListHelper(Locale... locales) {
        // The clone keeps later changes to the caller's array out of this list. A null array
        // throws here.
        this.list = locales.clone();
    }

    @Override
    public Locale get(int index) {
        // An index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
        return this.list[index];
    }

    @Override
    public boolean isEmpty() {
        return this.list.length == 0;
    }

    @Override
    public int size() {
        return this.list.length;
    }

    @Override
    public String toLanguageTags() {
        // Joins the tags with commas and no spaces, for example "en-GB,fr". An empty list gives
        // "".
        StringBuilder tags = new StringBuilder();
        for (Locale locale : this.list) {
            if (tags.length() > 0) {
                tags.append(',');
            }
            tags.append(locale.toLanguageTag());
        }
        return tags.toString();
    }

    @Override
    public Object getLocaleList() {
        // There is no platform object to return below API 24.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Two lists are equal when they hold equal locales in the same order.
        return (obj instanceof LocaleListHelper) && Arrays.equals(this.list, ((LocaleListHelper) obj).list);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.list);
    }
}
