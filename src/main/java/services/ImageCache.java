/*
 * Tracks the downloadable bundles and the download state of each. startDownload registers a
 * DownloadTask under the item's key; the registry passes it to onTaskAdded, which queues it on one
 * worker thread, so downloads run in the order they were added. Status events come back through
 * onTaskStatusChanged, which updates the per-key states map. progressFor reads that map, and when
 * an item has no entry it works out a state from the files on disk and caches it. retainMaps and
 * values keep the catalogue list, separate from any download.
 */
package services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;
import com.quanovio.nqwlibrary.background.BackgroundTask;
import com.quanovio.nqwlibrary.background.ForegroundJobService;
import com.quanovio.nqwlibrary.background.TaskRegistry;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;
import com.quanovio.nqwlibrary.downloads.runnables.DmRunnableUpdateProgress;

import org.greenrobot.eventbus.EventBus;

import app.content.MapAsset;
import app.maps.MapInfo;
import app.resources.ActionIds;
import app.tasks.DownloadTask;
import app.util.AppUtils;
import appbase.AppDirs;
import download.DownloadItem;
import download.FileDownloader;
import download.FileEntry;
import download.Manifest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download manager. It knows the bundles of the catalogue, downloads them one at a time
 * (DownloadTask, keyed by the bundle's key) on its own thread, and keeps each bundle's state: the
 * last progress of its download, else the state of its files on disk. Maps go to the map data
 * directory, other bundles to the downloads directory.
 */
public class ImageCache extends TaskRegistry {
    /**
     * Passed unchanged to every DownloadTask, including the one that removeDownload only posts.
     */
    private final int interval;
    /**
     * A single thread, so at most one download runs and the rest wait in submission order.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    /**
     * The last known state per item key, kept in a concurrent map because status callbacks and
     * removals write it while progressFor reads it. Removing an entry makes progressFor work the
     * state out again from disk.
     */
    private final ConcurrentHashMap<String, DmRunnableUpdateProgress> states = new ConcurrentHashMap<>();
    /**
     * volatile because retainMaps swaps in a new list instead of changing the old one, so a reader
     * sees either the whole old list or the whole new one.
     */
    private volatile ArrayList<MapInfo> items = new ArrayList<>();

    /**
     * @param interval the number of bytes between two progress events of a download
     */
    public ImageCache(Context context, int interval) {
        super((AppDirs) context, true, true, true);
        this.interval = interval;
    }

    /**
     * Keeps the given bundles (downloadable assets of the catalogue) as the ones listed.
     */
    public void retainMaps(Collection<?> maps) {
        ArrayList<MapInfo> retained = new ArrayList<>();
        for (Object map : maps) {
            // Every element must be a MapInfo, or the cast throws ClassCastException before items
            // is replaced, which leaves the old list in place.
            retained.add((MapInfo) map);
        }
        items = retained;
    }

    public Collection<MapInfo> values() {
        // Returns the held list itself, not a copy.
        return items;
    }

    /**
     * While a download runs, its last published progress; otherwise the state of the files on
     * disk, worked out once (checksums included) and kept until a download or a removal. A route
     * without a map passes null: it has nothing to download.
     */
    public DmRunnableUpdateProgress progressFor(DownloadItem item) {
        if (item == null) {
            // A route without an offline map has nothing to download.
            return DmRunnableUpdateProgress.stateNoDownloads();
        }
        DmRunnableUpdateProgress state = states.get(item.getKey());
        if (state == null) {
            // Worked out from the item's manifest and its directory, then served from the map
            // until the key is removed.
            state = DmRunnableUpdateProgress.resolveState(new Manifest(item), dirFor(item));
            states.put(item.getKey(), state);
        }
        return state;
    }

    /**
     * Queues a download unless one of the item is already queued or running.
     *
     * @param callback also told of each file downloaded; may be null
     */
    public void startDownload(Context context, DownloadItem item, FileDownloader.Callback callback) {
        // A second call for an item already queued or running does nothing, and its callback is
        // not used.
        if (!isRegistered(item.getKey())) {
            states.put(item.getKey(), new DmRunnableUpdateProgress(AbsNqwRunnableUpdateProgress.COMPLETED));
            // The task keeps the application context rather than the caller's, and writes into the
            // directory that dirFor chose for the item.
            register(item.getKey(), new DownloadTask(context.getApplicationContext(), item, dirFor(item), callback, interval));
        }
    }

    public void restartDownload(Context context, DownloadItem item, FileDownloader.Callback callback) {
        // Deletes the item's files and cached state first, so the new download does not start from
        // the old files.
        removeDownload(item);
        startDownload(context, item, callback);
    }

    /**
     * Cancels a running download, whose files are deleted once it has stopped; the files of an
     * item not downloading are deleted at once.
     */
    public void cancelDownload(DownloadItem item) {
        if (isRegistered(item.getKey())) {
            // The task's CANCELLED status reaches onTaskStatusChanged later, and the files are
            // deleted then.
            cancel(item.getKey());
        } else {
            removeDownload(item);
        }
    }

    /**
     * The item's rows hear of it as of a download that has ended.
     */
    public void removeDownload(DownloadItem item) {
        File dir = dirFor(item);
        for (FileEntry entry : new Manifest(item).getEntries()) {
            // Only files listed in the manifest are deleted. The result of delete is ignored, so a
            // file that is already missing raises no error.
            new File(dir, entry.fileName).delete();
        }
        // Dropping the cached state makes the progressFor call below work it out from the emptied
        // directory and cache it.
        states.remove(item.getKey());
        // This DownloadTask has no context and is only posted, never registered; it just carries
        // the item and its fresh state to the event's listeners.
        EventBus.getDefault().post(new TaskStatusEvent(new DownloadTask(null, item, dir, null, interval), progressFor(item)));
    }

    /**
     * Bytes of the item's files on disk.
     */
    public long downloadedBytes(DownloadItem item) {
        long bytes = 0;
        File dir = dirFor(item);
        for (FileEntry entry : new Manifest(item).getEntries()) {
            // File.length() is 0 for a missing file, so files that are absent add nothing.
            bytes += new File(dir, entry.fileName).length();
        }
        return bytes;
    }

    private static File dirFor(DownloadItem item) {
        return item instanceof MapAsset ? C4wApp.getMapDataDir() : C4wApp.getDownloadsDir();
    }

    @Override
    protected void onTaskAdded(BackgroundTask task) {
        // Runs the task on the single worker thread, after any tasks added before it.
        thread.execute(task);
    }

    /**
     * A running download's progress is kept; at its end the state is worked out again from the
     * files, after the partial files of a cancelled download are deleted.
     */
    @Override
    protected void onTaskStatusChanged(TaskStatusEvent status) {
        // Every task registered here is a DownloadTask, so this cast holds.
        DownloadItem item = ((DownloadTask) status.task).item;
        // Checked before isError, so a cancelled status always takes the removal path, whatever
        // isError says about it.
        if (status.progress.value == AbsNqwRunnableUpdateProgress.CANCELLED) {
            removeDownload(item);
        } else if (status.progress.isError()) {
            // After a failure the state is dropped, so the next progressFor reads the files on
            // disk again.
            states.remove(item.getKey());
        } else {
            // Otherwise the published progress replaces the cached state.
            states.put(item.getKey(), (DmRunnableUpdateProgress) status.progress);
        }
    }

    /**
     * Shown while downloads are queued or running; a tap opens the downloads list.
     */
    @Override
    public Notification createNotification(ForegroundJobService service, String channelId) {
        // No notification is built when canRun reports true for the service.
        if (canRun(service)) {
            return null;
        }
        // The action and request code are fixed, so repeated calls address the same PendingIntent;
        // count() fills the format argument of the text.
        Intent intent = new Intent(service, C4wMainActivity.class).setAction("c4w.7");
        return new NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(R.string.downloads_notification_title))
                .setContentText(service.getString(R.string.downloads_notification_text, count()))
                .setSmallIcon(ActionIds.notificationIcon)
                .setContentIntent(PendingIntent.getActivity(service, 1116, intent, AppUtils.pendingIntentFlags()))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
