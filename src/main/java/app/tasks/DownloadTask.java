/*
 * Downloads the files listed in a bundle's manifest, one FileDownloader per file. All files share
 * one ProgressAccumulator, so the progress published is the running total across the whole bundle.
 * All downloaders also share the cancelled flag. After each file, execute stops with null if the
 * flag is set, and throws if the file didn't arrive. When every file is done, resolveState
 * compares the directory with the manifest to give the final state.
 */
package app.tasks;

import android.content.Context;

import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;
import com.quanovio.nqwlibrary.background.BackgroundTask;
import com.quanovio.nqwlibrary.background.ProgressAccumulator;
import com.quanovio.nqwlibrary.downloads.runnables.DmRunnableUpdateProgress;

import common.ElevationException;
import download.DownloadItem;
import download.FileDownloader;
import download.FileEntry;
import download.Manifest;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the files of a bundle into a directory, one after another, publishing the bytes
 * received, and ends in the state its files are then in (ready, hash mismatch, missing file).
 */
public class DownloadTask extends BackgroundTask {
    /**
     * The bundle being downloaded.
     */
    public final DownloadItem item;
    private final Context context;
    private final File dir;
    private final FileDownloader.Callback callback;
    /**
     * The same AtomicBoolean goes to every FileDownloader, so setting it reaches whichever
     * download is running.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * @param callback also told of each file downloaded; may be null
     */
    public DownloadTask(Context context, DownloadItem item, File dir, FileDownloader.Callback callback, int interval) {
        super(DmRunnableUpdateProgress.class, interval);
        this.item = item;
        this.context = context;
        this.dir = dir;
        this.callback = callback;
    }

    /**
     * Called when the task is cancelled: the running download stops at its next read.
     */
    @Override
    protected void onStart() {
        cancelled.set(true);
    }

    /**
     * Null once cancelled; a file that could not be downloaded fails the task.
     */
    @Override
    protected AbsNqwRunnableUpdateProgress execute() throws ElevationException {
        Manifest manifest = new Manifest(item);
        // This is created once, outside the loop, so its total keeps growing from one file to the
        // next rather than starting again at zero.
        ProgressAccumulator total = new ProgressAccumulator() {
            @Override
            protected void onTotalChanged(long total) {
                DownloadTask.this.updateProgress(total);
            }
        };
        for (FileEntry entry : manifest.getEntries()) {
            // An anonymous class can only capture effectively final locals, so a one-element array
            // lets the callback record the file it received.
            final File[] downloaded = new File[1];
            new FileDownloader(context, Collections.singletonList(entry), entry.fileName, total, new FileDownloader.Callback() {
                @Override
                public void onDownloaded(File file) {
                    downloaded[0] = file;
                    // Each file is recorded here first and then forwarded to the caller's
                    // callback, if one was given.
                    if (callback != null) callback.onDownloaded(file);
                }
            }, dir, 3, cancelled, false).start();
            // The checks below rely on start() having finished the file by the time it returns.
            // Cancellation is tested first, so a cancelled download returns null instead of
            // throwing for its missing file.
            if (cancelled.get()) return null;
            // The exception carries the file name of the entry that failed.
            if (downloaded[0] == null) throw new ElevationException(entry.fileName);
        }
        // This runs only once every entry has arrived, and the state comes from the files now in
        // dir.
        return DmRunnableUpdateProgress.resolveState(manifest, dir);
    }
}
