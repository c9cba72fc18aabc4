/*
 * Runs one app update at a time on a dedicated handler thread and answers the JobNotifier
 * questions of whether a job may start and which foreground notification to show. ensureStarted
 * asks the subclass for an updater, stores it as pendingUpdate and posts it to the work thread.
 * onRunnableUpdate receives EventBus task status events and clears pendingUpdate once the matching
 * task reports done. canRun and createNotification read that same field under the read lock, so a
 * notification is built only while an update is pending.
 */
package intro;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.quanovio.nqwlibrary.background.DeferredHandlerThread;
import com.quanovio.nqwlibrary.background.ForegroundJobService;
import com.quanovio.nqwlibrary.background.JobNotifier;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;
import com.quanovio.nqwlibrary.intro.AppUpdater;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import res.StringIds;

public abstract class BackgroundIntroService implements JobNotifier {
    private final DeferredHandlerThread workThread = new DeferredHandlerThread("Work thread");

    /**
     * Guards pendingUpdate, which canRun reads and ensureStarted and onRunnableUpdate write.
     */
    private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

    /**
     * Non-null from ensureStarted until the done event for this same task arrives; null means no
     * update is running, so canRun returns true.
     */
    private AppUpdater pendingUpdate = null;

    /**
     * Starting the thread here lets runnables be posted as soon as the object exists, and the
     * EventBus registration is what delivers task status events to onRunnableUpdate.
     */
    protected BackgroundIntroService() {
        workThread.start();
        EventBus.getDefault().register(this);
    }

    @Override
    public final boolean canRun(Context context) {
        // The read lock lets several canRun callers proceed together while the writers in
        // ensureStarted and onRunnableUpdate wait.
        stateLock.readLock().lock();
        try {
            return pendingUpdate == null;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    @Nullable
    @Override
    public final Notification createNotification(ForegroundJobService service, String channelId) {
        // A pending update makes canRun false, which is the only case that builds a notification;
        // with no update, null is returned as the @Nullable contract allows.
        if (!canRun(service)) {
            return new NotificationCompat.Builder(service, channelId)
                    .setContentIntent(createPendingIntent(service))
                    .setContentTitle(service.getString(StringIds.notificationTitle))
                    .setContentText(service.getString(StringIds.notificationText))
                            .setSmallIcon(getNotificationIconRes())
                            .setOngoing(true)
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .build();

        } else return null;
    }

    protected abstract int getNotificationIconRes();

    /**
     * A call while an update is pending does nothing. Sticky task status events are
     * removed before a new update is created and posted.
     */
    final synchronized void ensureStarted(Context context) {
        // The write lock keeps canRun from seeing the field between the null check and the
        // assignment; synchronized additionally serializes callers of this method.
        stateLock.writeLock().lock();
        try {
            if (pendingUpdate == null) {
                // Clear outdated events if any
                EventBus.getDefault().removeStickyEvent(TaskStatusEvent.class);

                // instantiate and schedule the runnable
                pendingUpdate = createUpdater(context);
                // The field is set before the runnable is posted, and onRunnableUpdate needs the
                // write lock held here, so a done event for this runnable always finds it stored.
                postToWorkThread(pendingUpdate);

            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * The updater reaches the thread through this method as a Runnable, and subclasses can queue
     * their own work on the same thread.
     */
    public final void postToWorkThread(final Runnable runnable) {
        this.workThread.post(runnable);
    }

    @Subscribe
    public void onRunnableUpdate(TaskStatusEvent event) {
        stateLock.writeLock().lock();
        try {
            // Events for other tasks, or progress that is not yet done, leave pendingUpdate as it
            // is; equals is called on event.task, so a null task would throw.
            if (event.task.equals(pendingUpdate) && event.progress.isDone()) {
                pendingUpdate = null;
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    // ******************************** Abstract methods ********************************

    protected abstract PendingIntent createPendingIntent(Context context);

    /**
     * Called under the write lock from ensureStarted; the returned updater is posted to the work
     * thread as a Runnable.
     */
    protected abstract AppUpdater createUpdater(Context context);
}
