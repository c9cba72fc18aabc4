package com.quanovio.nqwlibrary.background;

import org.greenrobot.eventbus.EventBus;
import common.ElevationException;

/**
 * A Runnable that posts each published state as a TaskStatusEvent through EventBus.getDefault().postSticky.
 */
public abstract class BackgroundTask implements Runnable {
    private final Integer intervalMs;
    private final Class taskClass;

    private Long lastTick;
    private AbsNqwRunnableUpdateProgress progress;

    public BackgroundTask(Class taskClass) {
        // A null class falls back to the base progress class.
        this.taskClass = taskClass == null
                ? AbsNqwRunnableUpdateProgress.class
                : taskClass;

        // With no interval, every progress update is sent.
        this.intervalMs = null;
        this.lastTick = null;
        // The initial state is COMPLETED, not STARTED.
        this.progress = AbsNqwRunnableUpdateProgress.createCompleted(this.taskClass);
    }

    public BackgroundTask(Class taskClass, int intervalMs) {
        this.taskClass = taskClass == null
                ? AbsNqwRunnableUpdateProgress.class
                : taskClass;

        this.intervalMs = intervalMs;
        this.lastTick = null;
        this.progress = AbsNqwRunnableUpdateProgress.createCompleted(this.taskClass);
    }

    /**
     * The stored progress always changes; send only decides whether an event goes out.
     */
    private void publish(AbsNqwRunnableUpdateProgress progress, boolean send) {
        this.progress = progress;
        if (send) {
            EventBus.getDefault().postSticky(new TaskStatusEvent(this, progress));
        }
    }

    final void startTask() {
        publish(AbsNqwRunnableUpdateProgress.createStarted(this.taskClass), true);
        onStart();
    }

    protected abstract void onStart();

    /**
     * Throttles by progress value, not clock time. With intervalMs 500 and last sent tick 1000, a
     * value of 1400 is stored but not sent, while 1500 is sent and becomes the new tick.
     */
    protected final void updateProgress(long progress) {
        // Updates are dropped entirely while the current state is STARTED.
        if (this.progress.isStarted()) return;

        boolean send = true;
        if (intervalMs != null && progress >= 0 &&
                (lastTick != null && (progress - lastTick) < intervalMs)) {
            send = false;
        }
        else {
            lastTick = progress;
        }

        this.publish(AbsNqwRunnableUpdateProgress.createWithState(this.taskClass, progress), send);
    }

    protected abstract AbsNqwRunnableUpdateProgress execute() throws ElevationException;

    @Override
    public final void run() {
        // Stays null when execute is skipped or returns null, and either case ends in CANCELLED.
        AbsNqwRunnableUpdateProgress result = null;
        if (!progress.isStarted()) {
            this.publish(AbsNqwRunnableUpdateProgress.createSkipped(this.taskClass), true);

            try {
                result = execute();
            }
            catch (ElevationException ex) {
                // ERROR is published and the method returns before the final publish.
                this.publish(AbsNqwRunnableUpdateProgress.createFailed(this.taskClass), true);
                return;
            }
        }

        this.publish(result == null
                ? AbsNqwRunnableUpdateProgress.createCancelled(this.taskClass)
                : result, true);
    }
}
