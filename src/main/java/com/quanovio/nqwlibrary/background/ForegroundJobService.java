/*
 * Foreground service whose state is a group of JobNotifiers, such as TaskRegistry, whose canRun is
 * true only when it holds no tasks. Each HandlerStatusEvent on the EventBus triggers
 * refreshService: while foreground, the service refreshes its notification if any notifier's
 * canRun is false, and otherwise stops. The notification comes from the first notifier that builds
 * one. With none, a default notification is shown and a stop is scheduled 10 seconds out.
 */
package com.quanovio.nqwlibrary.background;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import res.StringIds;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public abstract class ForegroundJobService extends BaseJobService {
    public static class HandlerGroup extends ServiceState {
        private final JobNotifier[] handlers;

        public HandlerGroup(JobNotifier[] handlers) {
            this.handlers = handlers;
        }

        /**
         * Returns true at the first notifier whose canRun is false. An empty array gives false,
         * which makes refreshService stop the service.
         */
        public final boolean anyNotReady(Context context) {
            for (JobNotifier hdlr: this.handlers) {
                if (!hdlr.canRun(context)) return true;
            }

            return false;
        }
    }

    protected abstract int getSmallIcon();

    protected abstract HandlerGroup createHandlerGroup();

    @Override
    protected final ServiceState createState() {
        return createHandlerGroup();
    }

    private Notification buildDefaultNotification() {
        return new NotificationCompat.Builder(this, this.getString(this.getChannelNameRes()))
                        .setContentTitle(this.getString(StringIds.defaultNotificationTitle))
                        .setContentText(this.getString(StringIds.defaultNotificationText))
                        .setSmallIcon(this.getSmallIcon())
                        .setOngoing(false)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .build();
    }

    @Override
    protected final Notification buildNotification(){
        String channelId = this.getString(this.getChannelNameRes());
        // The cast holds because the final createState returns createHandlerGroup's result;
        // notifiers are asked in array order.
        for (JobNotifier hdlr: ((HandlerGroup)this.state).handlers) {
            Notification notification = hdlr.createNotification(this, channelId);
            if (notification != null) {
                return notification;
            }
        }

        // With no notifier offering a notification, the stop fires 10000 ms later, subject to
        // stopAfterDelay's null-state check.
        this.stopAfterDelay(10000);
        return buildDefaultNotification();
    }

    protected void refreshService() {
        if (this.state.isForeground()) {
            if (((HandlerGroup)this.state).anyNotReady(this)) {
                this.updateNotificationIfRunning();
            }
            else {
                this.stopService();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets onNqwBkgJobHandlerStatusUpdate receive HandlerStatusEvents until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clearing state makes a pending stopAfterDelay runnable skip stopService on a destroyed
        // service.
        this.state = null;
    }

    @Subscribe
    public void onNqwBkgJobHandlerStatusUpdate(HandlerStatusEvent event) {
        refreshService();
    }
}
