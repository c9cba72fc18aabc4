/*
 * The locale operations shared by both list implementations.
 */
package app.locale;

import java.util.Locale;

/**
 * An ordered list of locales, over the platform LocaleList or over an array before API 24.
 */
interface LocaleListBase {
    Locale get(int index);

    boolean isEmpty();

    int size();

    String toLanguageTags();

    Object getLocaleList();
}
