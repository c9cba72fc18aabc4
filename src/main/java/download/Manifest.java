/*
 * Gathers a bundle's links and then its attachments into one entry list, which sets the order in
 * which they are downloaded.
 */
package download;

import java.util.ArrayList;

/**
 * The files of a downloadable bundle: its links, then its attachments.
 */
public class Manifest {
    private final ArrayList<FileEntry> entries = new ArrayList<>();

    public Manifest(DownloadItem item) {
        entries.addAll(item.getLinks());
        entries.addAll(item.getAttachments());
    }

    public ArrayList<FileEntry> getEntries() {
        return entries;
    }
}
