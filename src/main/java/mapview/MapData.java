package mapview;

import download.DownloadItem;

/**
 * A registry entry as C4wApp.getMap returns it: a downloadable bundle (map, archive or PDF).
 */
public interface MapData extends DownloadItem {
}
