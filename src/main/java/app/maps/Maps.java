/*
 * A holder for the download list's name comparator.
 */
package app.maps;

import app.downloads.DownloadSorter;

public abstract class Maps {
    /**
     * Orders the download list by title.
     */
    public static class InfoComparator extends DownloadSorter.ByName {
    }
}
