/*
 * Queues elevation requests for routes in the inherited ElevationDataQueue, one per route key.
 * addElevations registers a RouteElevationTask and posts the route through AppEvents. The task
 * contacts the service at a URL taken from string resources. In deliverResults it builds an
 * Assignment from the results, writes the route's file and hands the Assignment to C4wApp.
 * Failures come back through onTaskStatusChanged, which reports them and posts the route again.
 */
package services;

import android.app.Notification;
import android.content.Context;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.R;
import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;
import com.quanovio.nqwlibrary.background.ForegroundJobService;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;

import app.content.EditableContentProvider;
import app.gps.Assignment;
import app.util.IoUtils;
import appbase.AppDirs;
import elevation.ElevationDataQueue;
import elevation.FileElevationDataTask;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Adds elevations to recorded routes: the points of a route's track file go to the elevation
 * service of the chosen data set (srtm30m, srtm90m, eudem25m), and the file gets them back with
 * their elevations. One request per route at a time, run in order.
 */
public class SyncManager extends ElevationDataQueue {
    /**
     * Read by the inner task to look up the service URLs.
     */
    private final Context context;

    public SyncManager(Context context) {
        super((AppDirs) context);
        this.context = context;
    }

    public void addElevations(EditableContentProvider route, String dataset) {
        // Keyed by the route's key, the same key that isQueued checks.
        register(route.getKey(), new RouteElevationTask(route, dataset));
        // Posted after registering, so a listener that calls isQueued already sees the route as
        // queued.
        AppEvents.postPoi(route);
    }

    public boolean isQueued(EditableContentProvider route) {
        return isRegistered(route.getKey());
    }

    /**
     * When a request has ended the route's controls are refreshed, and a failure is told.
     */
    @Override
    protected void onTaskStatusChanged(TaskStatusEvent event) {
        // Only error statuses are handled here; every other status is ignored.
        if (event.progress.isError()) {
            EditableContentProvider route = ((RouteElevationTask) event.task).route;
            // Only the ERROR value posts the failure message with the route's label; other error
            // values just post the route again.
            if (event.progress.value == AbsNqwRunnableUpdateProgress.ERROR) {
                AppEvents.postAction(R.string.t_elevation_failed, route.getLabel());
            }
            AppEvents.postPoi(route);
        }
    }

    @Override
    public Notification createNotification(ForegroundJobService service, String channelId) {
        // This queue shows no notification of its own.
        return null;
    }

    /**
     * An inner class, not a static one, so it can read the outer context when looking up the
     * service URLs.
     */
    private class RouteElevationTask extends FileElevationDataTask {
        private final EditableContentProvider route;

        RouteElevationTask(EditableContentProvider route, String dataset) {
            super(dataset, 30000, 30000, route.getFile());
            this.route = route;
        }

        @Override
        protected String getServiceUrl(boolean post) {
            // post selects the URL for a POST request; otherwise the GET URL is used.
            return context.getString(post ? R.string.elevation_post_url : R.string.elevation_get_url);
        }

        /**
         * The track file is written again with the elevations, and the route's track replaced.
         */
        @Override
        protected void deliverResults(ArrayList results) {
            Assignment track = new Assignment(results);
            // An IOException is printed and swallowed, so the track still goes to C4wApp even when
            // the file was not written.
            try {
                IoUtils.writeString(route.getFile(), track.getTitle(), false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            C4wApp.setAssignment(route, track);
        }
    }
}
