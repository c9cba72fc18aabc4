/*
 * Pairs a BackgroundTask with the state it just published; BackgroundTask posts it sticky, and
 * TaskRegistry receives it.
 */
package com.quanovio.nqwlibrary.background;

public class TaskStatusEvent {
    public final BackgroundTask task;
    public final AbsNqwRunnableUpdateProgress progress;

    public TaskStatusEvent(BackgroundTask task, AbsNqwRunnableUpdateProgress progress) {
        this.task = task;
        this.progress = progress;
    }
}
