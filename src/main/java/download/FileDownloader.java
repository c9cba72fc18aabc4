/*
 * Downloads a list of file entries one after another on the calling thread, appending each to one
 * target file, so the result is their concatenation in list order. start resolves every entry
 * against the download server address and passes it to fetch. fetch retries append and, unless
 * verification is off, checks only the bytes that this entry added. Progress counts every byte
 * written and takes back the bytes of a failed try. A shared flag is polled during reads and stops
 * further tries; any failure deletes the target and skips the callback.
 */
package download;

import com.quanovio.coded4walking.R;
import com.quanovio.nqwlibrary.background.ProgressAccumulator;

import app.util.IoUtils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the entries one after another, on the calling thread, and appends them in order into
 * the file name in dir. Each entry gets up to attempts tries; unless told not to verify, a try
 * whose bytes fail the entry's checksum has failed. Addresses are resolved against the download
 * server setting (R.string.download_server_url).
 */
public class FileDownloader {

    /**
     * Called on the thread that ran start, with the complete target file.
     */
    public interface Callback {
        void onDownloaded(File file);
    }

    private final Context context;
    private final List<? extends FileEntry> entries;
    private final String name;
    private final ProgressAccumulator progress;
    private final Callback callback;
    private final File dir;
    /**
     * Tries per entry; a value below 1 still gives one try, since the count is checked only after
     * a failure.
     */
    private final int attempts;
    private final AtomicBoolean cancelled;
    private final boolean verify;

    public FileDownloader(Context context, List<? extends FileEntry> entries, String name, ProgressAccumulator progress,
                          Callback callback, File dir, int attempts, AtomicBoolean cancelled) {
        // Verifies each entry's checksum by default.
        this(context, entries, name, progress, callback, dir, attempts, cancelled, true);
    }

    /**
     * @param cancelled set to stop the download between two reads; null when it cannot be cancelled
     * @param verify false keeps a file that fails its checksum, for the caller to check
     */
    public FileDownloader(Context context, List<? extends FileEntry> entries, String name, ProgressAccumulator progress,
                          Callback callback, File dir, int attempts, AtomicBoolean cancelled, boolean verify) {
        this.context = context;
        this.entries = entries;
        this.name = name;
        this.progress = progress;
        this.callback = callback;
        this.dir = dir;
        this.attempts = attempts;
        this.cancelled = cancelled;
        this.verify = verify;
    }

    /**
     * The callback gets the file once every entry is in. After a failure or a cancellation it is
     * not called and the file is deleted.
     */
    public void start() {
        File target = new File(dir, name);
        // Removes any earlier file, because every entry is appended and leftover bytes would shift
        // the offsets the checksums start from.
        target.delete();
        try {
            URL base = new URL(context.getString(R.string.download_server_url));
            for (FileEntry entry : entries) {
                // new URL(base, url) keeps an absolute address as it is and resolves a relative
                // one against the server. A malformed address throws MalformedURLException, an
                // IOException, so it also fails the whole download.
                fetch(entry, new URL(base, entry.url), target);
            }
        } catch (IOException e) {
            target.delete();
            return;
        }
        callback.onDownloaded(target);
    }

    /**
     * A failed try is cut off the file and taken back from the progress before the next one.
     */
    private void fetch(FileEntry entry, URL url, File target) throws IOException {
        // The length before this entry is where its bytes begin: the checksum reads from here, and
        // a failed try is cut back to here.
        long start = target.length();
        for (int attempt = 1; ; attempt++) {
            try {
                append(url, target);
                if (verify && !entry.checksum.verify(target, start)) throw new IOException("Checksum mismatch: " + url);
                return;
            } catch (IOException e) {
                // Adds a negative amount: with start 1000 and a failed try that left 1600 bytes,
                // it adds -600, so progress again counts only the bytes kept.
                progress.add(start - target.length());
                try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
                    file.setLength(start);
                }
                // Rethrowing ends start's loop; a cancellation stops the entry even when tries are
                // left.
                if (attempt >= attempts || isCancelled()) throw e;
            }
        }
    }

    private void append(URL url, File target) throws IOException {
        HttpURLConnection connection = IoUtils.openUrlConnection(url, 30000, 30000, "GET");
        // Append mode places this try's bytes after those of the earlier entries.
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target, true)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The flag is checked after each read, so a cancel is noticed only when data
                // arrives, and the bytes just read are not written.
                if (isCancelled()) throw new IOException("Cancelled");
                output.write(buffer, 0, count);
                progress.add(count);
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled() {
        // A null flag means the download is never cancelled.
        return cancelled != null && cancelled.get();
    }
}
