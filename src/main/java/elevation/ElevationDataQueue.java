/*
 * Hands each task the registry reports as added to one background handler thread, named
 * ElevationDataThread, so every queued elevation task is posted to that thread in the order it
 * arrives.
 */
package elevation;

import appbase.AppDirs;

import com.quanovio.nqwlibrary.background.BackgroundTask;
import com.quanovio.nqwlibrary.background.DeferredHandlerThread;
import com.quanovio.nqwlibrary.background.TaskRegistry;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;

public abstract class ElevationDataQueue extends TaskRegistry {

    private final DeferredHandlerThread thread = new DeferredHandlerThread("ElevationDataThread");


    protected ElevationDataQueue(AppDirs config) {
        super(config, false, true, false);
        // Started here, before any task can reach onTaskAdded and be posted to it.
        thread.start();
    }


    @Override
    protected void onTaskAdded(BackgroundTask task) {
        thread.post(task);
    }

    @Override
    protected void onTaskStatusChanged(TaskStatusEvent event) {
    }


}
