package app.maps;

import download.DownloadItem;

/**
 * A bundle listed by the download manager.
 */
public interface MapInfo extends DownloadItem {
}
