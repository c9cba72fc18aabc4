/*
 * A foreground job service that runs C4wApp.backgroundTasks and supplies the notification channel,
 * icon and id. handleCommand handles four actions that buttons in the PoiAlertManager notification
 * send. Each one changes C4wApp.backgroundService and then refreshes the service or its
 * notification; any other action goes to the base class. It also redraws the notification on each
 * poi set posted while it is in the foreground.
 */
package com.quanovio.coded4walking.background;

import org.greenrobot.eventbus.Subscribe;

import android.app.Service;
import android.content.Intent;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.background.ForegroundJobService;

import org.greenrobot.eventbus.ThreadMode;

import app.resources.ActionIds;
import app.resources.StringIds;

public class C4wBkgService extends ForegroundJobService {

    /**
     * Because the subscription is sticky, the last posted poi set arrives as soon as the service
     * registers; main thread mode runs the update on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void OnPoiAlertManagerEvent(AppEvents.PoiSetEvent _e) {
        if (state.isForeground()) {
            updateNotificationIfRunning();
        }
    }

    @Override
    protected int getNotificationId() {
        return 333;
    }

    @Override
    protected int handleCommand(Intent _intent, String _action, int _flags, int _startId) {
        if ("com.quanovio.c4w.PoiAlertManager.ACTION_STOP_GPS_SERVICE".equalsIgnoreCase(_action)) {
            // Turning GPS off refreshes the whole service rather than only the notification.
            C4wApp.backgroundService.setGpsEnabled(false);
            refreshService();
        } else if ("com.quanovio.c4w.PoiAlertManager.ACTION_IGNORE".equalsIgnoreCase(_action)) {
            C4wApp.backgroundService.clearPendingAlerts();
            updateNotificationIfRunning();
        } else if ("com.quanovio.c4w.PoiAlertManager.ACTION_PAUSE".equalsIgnoreCase(_action)) {
            C4wApp.backgroundService.setPaused(true);
            updateNotificationIfRunning();
        } else if ("com.quanovio.c4w.PoiAlertManager.ACTION_UNPAUSE".equalsIgnoreCase(_action)) {
            C4wApp.backgroundService.setPaused(false);
            updateNotificationIfRunning();
        } else {
            return super.handleCommand(_intent, _action, _flags, _startId);
        }
        // Handled actions return START_NOT_STICKY, so the system does not recreate the service for
        // them after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    protected int getChannelNameRes() {
        return StringIds.channelName;
    }

    @Override
    protected int getChannelDescRes() {
        return StringIds.channelDescription;
    }

    @Override
    protected ForegroundJobService.HandlerGroup createHandlerGroup() {
        return C4wApp.backgroundTasks;
    }

    @Override
    protected int getSmallIcon() {
        return ActionIds.notificationIcon;
    }
}
