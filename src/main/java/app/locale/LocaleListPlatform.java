/*
 * Implements LocaleListBase by passing every query to a wrapped android.os.LocaleList.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

final class LocaleListPlatform implements LocaleListBase {
    private final LocaleList list;

    /**
     * Takes Object and casts it, so anything other than a LocaleList throws ClassCastException at
     * construction.
     */
    LocaleListPlatform(Object obj) {
        this.list = (LocaleList) obj;
    }

    @Override
    public Locale get(int i) {
        return this.list.get(i);
    }

    @Override
    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when the other implementation's getLocaleList returns a LocaleList equal to this
        // one.
        return this.list.equals(((LocaleListBase) obj).getLocaleList());
    }

    @Override
    public int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public String toString() {
        return this.list.toString();
    }

    @Override
    public String toLanguageTags() {
        return this.list.toLanguageTags();
    }

    @Override
    public Object getLocaleList() {
        return this.list;
    }
}
