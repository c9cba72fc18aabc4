/*
 * Keeps a keyed set of BackgroundTasks and acts as a JobNotifier whose canRun is true only when
 * the set is empty. register adds a task under a new key and tells the subclass, and cancel moves
 * a task to STARTED through startTask. When registered, the registry hears every TaskStatusEvent
 * and drops its own tasks once they report a state at or below ERROR. It then posts a
 * HandlerStatusEvent that makes ForegroundJobService re-check whether to keep running.
 */
package com.quanovio.nqwlibrary.background;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import appbase.AppDirs;
import app.collect.SyncBiMap;

import android.content.Context;

import java.util.ArrayList;

public abstract class TaskRegistry implements JobNotifier {
    protected final AppDirs config;
    private final SyncBiMap tasks;
    protected final boolean stopWhenEmpty;
    protected final boolean registered;

    protected TaskRegistry(AppDirs config, boolean threadSafe, boolean registered, boolean stopWhenEmpty) {
        this.config = config;
        this.tasks = new SyncBiMap(threadSafe);
        this.stopWhenEmpty = stopWhenEmpty;
        this.registered = registered;
        // Only a registered instance receives status events through its @Subscribe method.
        if (registered)
            EventBus.getDefault().register(this);
    }

    @Override
    public final boolean canRun(Context context) {
        return tasks.isEmpty();
    }

    protected final void register(Object key, BackgroundTask task) {
        // Adds only when get(key) returns null, so a key that already holds a task keeps the first
        // one and onTaskAdded is not called again.
        if (tasks.get(key) == null) {
            tasks.put(key, task);
            this.onTaskAdded(task);
        }
    }

    protected abstract void onTaskAdded(BackgroundTask task);

    public final void cancel(Object key) {
        BackgroundTask task = (BackgroundTask)this.tasks.get(key);
        if (task != null) {
            // STARTED makes the task's run skip execute and publish CANCELLED, which then removes
            // it in onNqwRunnableStatusUpdate.
            task.startTask();
        }
    }

    public final boolean isRegistered(Object key) {
        return this.tasks.containsKey(key);
    }

    public final ArrayList getTaskKeys() {
        // Returns a new list, so later changes to it or to the registry do not affect each other.
        return new ArrayList<>(this.tasks.keySet());
    }

    public final BackgroundTask getTask(Object key) {
        return (BackgroundTask)this.tasks.get(key);
    }

    public final int count() {
        return this.tasks.size();
    }

    protected abstract void onTaskStatusChanged(TaskStatusEvent status);

    @Subscribe
    public final void onNqwRunnableStatusUpdate(TaskStatusEvent status) {
        // Events from tasks this registry does not hold are ignored. Failed and cancelled tasks
        // are removed before the subclass is told, so count and canRun already reflect the
        // removal.
        if (tasks.containsValue(status.task)) {
            if (status.progress.isError()) {
                tasks.removeByValue(status.task);
            }

            this.onTaskStatusChanged(status);
            // With stopWhenEmpty set the event goes out after every status change; otherwise only
            // once the registry is empty.
            if (this.stopWhenEmpty || this.tasks.isEmpty()) {
                EventBus.getDefault().post(new HandlerStatusEvent(this));
            }
        }
    }
}
