/*
 * A map entry with a title, a size in bytes, and two raw lists of file entries: its links and its
 * attachments.
 */
package download;

import java.util.ArrayList;

import maps.MapItem;

/**
 * A downloadable bundle, as the download manager and its rows see it: its files are its links
 * and attachments (FileEntry lists).
 */
public interface DownloadItem extends MapItem {
    String getTitle();

    Long getSizeBytes();

    ArrayList getLinks();

    ArrayList getAttachments();
}
