/*
 * Runs a subclass's execute once and reports each state as a sticky TaskStatusEvent on the default
 * EventBus, which TaskRegistry listens for. The progress field holds the latest state: COMPLETED
 * at construction, SKIPPED while execute runs, then the returned state. It becomes ERROR on
 * ElevationException and CANCELLED when there is no result. startTask puts the task in STARTED
 * state, after which run skips execute and publishes CANCELLED, and updateProgress drops values.
 */
package com.quanovio.nqwlibrary.background;

import org.greenrobot.eventbus.EventBus;
import common.ElevationException;

/**
 * A Runnable that posts each published state as a TaskStatusEvent through EventBus.getDefault().postSticky.
 */
public abstract class BackgroundTask implements Runnable {
    private final Integer interval;
    private final Class progressClass;

    private Long lastTick;
    private AbsNqwRunnableUpdateProgress progress;

    public BackgroundTask(Class progressClass) {
        this.progressClass = progressClass == null
                ? AbsNqwRunnableUpdateProgress.class
                : progressClass;

        this.interval = null;
        this.lastTick = null;
        // Starting at COMPLETED, which is not STARTED, means run proceeds to execute unless
        // startTask ran first.
        this.progress = AbsNqwRunnableUpdateProgress.createCompleted(this.progressClass);
    }

    public BackgroundTask(Class progressClass, int interval) {
        this.progressClass = progressClass == null
                ? AbsNqwRunnableUpdateProgress.class
                : progressClass;

        this.interval = interval;
        this.lastTick = null;
        this.progress = AbsNqwRunnableUpdateProgress.createCompleted(this.progressClass);
    }

    private void publish(AbsNqwRunnableUpdateProgress progress, boolean send) {
        this.progress = progress;
        if (send) {
            // postSticky keeps the newest event of this type in EventBus, so sticky subscribers
            // that register later still get the last posted state.
            EventBus.getDefault().postSticky(new TaskStatusEvent(this, progress));
        }
    }

    final void startTask() {
        publish(AbsNqwRunnableUpdateProgress.createStarted(this.progressClass), true);
        onStart();
    }

    protected abstract void onStart();

    /**
     * Throttles by progress value, not clock time. With interval 500 and last sent tick 1000, a
     * value of 1400 is stored but not sent, while 1500 is sent and becomes the new tick.
     */
    protected final void updateProgress(long progress) {
        // Once startTask has set STARTED, reported progress is ignored instead of overwriting that
        // state, which run relies on.
        if (this.progress.isStarted()) return;

        boolean send = true;
        // The first value, every negative code and every value when no interval was given are
        // sent. Each sent value becomes lastTick, so after a -99 tick with interval 500 a value of
        // 0 differs by 99 and is held back.
        if (interval != null && progress >= 0 &&
                (lastTick != null && (progress - lastTick) < interval)) {
            send = false;
        }
        else {
            lastTick = progress;
        }

        // The field is replaced even when nothing is sent, so the next isStarted check and the
        // final state see the newest value.
        this.publish(AbsNqwRunnableUpdateProgress.createWithState(this.progressClass, progress), send);
    }

    protected abstract AbsNqwRunnableUpdateProgress execute() throws ElevationException;

    @Override
    public final void run() {
        AbsNqwRunnableUpdateProgress result = null;
        if (!progress.isStarted()) {
            this.publish(AbsNqwRunnableUpdateProgress.createSkipped(this.progressClass), true);

            try {
                result = execute();
            }
            catch (ElevationException ex) {
                // Returning here keeps the ERROR state from being overwritten by the CANCELLED
                // publish below.
                this.publish(AbsNqwRunnableUpdateProgress.createFailed(this.progressClass), true);
                return;
            }
        }

        // A null result comes either from execute or from skipping execute in STARTED state, and
        // both are published as CANCELLED.
        this.publish(result == null
                ? AbsNqwRunnableUpdateProgress.createCancelled(this.progressClass)
                : result, true);
    }
}
