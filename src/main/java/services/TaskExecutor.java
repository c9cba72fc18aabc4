/*
 * Wraps each submitted task so that an atomic counter tracks the tasks queued or running on a
 * single worker thread. canRun reports whether that count is zero. createNotification supplies no
 * notification of its own.
 */
package services;

import android.app.Notification;
import android.content.Context;

import com.quanovio.nqwlibrary.background.ForegroundJobService;
import com.quanovio.nqwlibrary.background.JobNotifier;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app's background work (saving, sharing, loading files) in order on one thread, and
 * keeps the foreground service running while any is pending.
 */
public class TaskExecutor implements Executor, JobNotifier {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    /**
     * Counts tasks submitted and not yet finished. It is shared between the submitting threads and
     * the worker, which is why it is atomic.
     */
    private final AtomicInteger pending = new AtomicInteger(0);

    @Override
    public void execute(final Runnable task) {
        // Counted before the hand-off, so canRun reports false as soon as execute returns.
        pending.incrementAndGet();
        thread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws still counts down; without
                    // this, canRun would never return true again.
                    pending.decrementAndGet();
                }
            }
        });
    }

    @Override
    public Notification createNotification(ForegroundJobService service, String channelId) {
        return null;
    }

    @Override
    public boolean canRun(Context context) {
        return pending.get() == 0;
    }
}
