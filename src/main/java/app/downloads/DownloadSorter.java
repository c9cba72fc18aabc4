/*
 * Supplies comparators for sorting download lists. ByName compares titles with String.compareTo,
 * which is case-sensitive and puts every uppercase letter before any lowercase one.
 */
package app.downloads;

import download.DownloadItem;

import java.util.Comparator;

/**
 * Orders of download lists.
 */
public final class DownloadSorter {
    /**
     * By title, as String.compareTo orders them.
     */
    public static class ByName implements Comparator<DownloadItem> {
        @Override
        public int compare(DownloadItem item1, DownloadItem item2) {
            return item1.getTitle().compareTo(item2.getTitle());
        }
    }
}
