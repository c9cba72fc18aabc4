/*
 * Tracks the device location, raises alerts for places within a configured distance, and can
 * follow one poi through a PoiMonitor. Each DistanceChangeEvent updates lastLocation and the
 * monitor, then refreshAlerts measures distances to the loaded places and caches them in
 * C4wApp.placeDistances. updateAlerts then merges newly close places into the alerted and pending
 * sets, drops far ones and posts a PoiSetEvent, on which C4wBkgService rebuilds the notification
 * made by createNotification. Methods that start, stop, pause or query the monitor hold the
 * read-write lock while touching it. Notification buttons reach C4wBkgService, which calls back
 * into setGpsEnabled, clearPendingAlerts and setPaused.
 */
package com.quanovio.coded4walking.background;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.nqwlibrary.background.ForegroundJobService;
import com.quanovio.nqwlibrary.background.JobNotifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.geo.BoundingBox;
import location.DistanceTracker;
import app.geo.ElevationPoint;
import monitor.PoiMonitor;
import app.place.HistoryEntry;
import app.place.Place;
import app.place.UserPlace;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import app.resources.ActionIds;
import resources.BoolIds;
import app.resources.StringIds;
import app.util.AppUtils;

public class PoiAlertManager implements JobNotifier {

    /**
     * Places measured at or below alertDistance raise an alert; searchRadius is twice this value.
     */
    private double alertDistance;
    private double searchRadius;
    /**
     * When false, updateAlerts posts nothing and the notification shows no alert lines.
     */
    private boolean hasAlertDistance;
    private boolean alertsEnabled;
    /**
     * Null until the first refreshAlerts, which forces a full measurement.
     */
    private Long lastUpdateMillis = null;
    /**
     * 3 * 60 * 1000 = 180000 ms between monitor reload tasks.
     */
    private final int refreshIntervalMs = 3 * 60 * 1000;

    public void setGpsEnabled(boolean _enabled) {
        // locationActive is set only when start completes, from the task's success, so
        // isLocationActive stays false until then; stopping happens only when tracking is known to
        // be active.
        if (_enabled && !isLocationActive()) {
            locationSource.start(100, 10 * 1000,
                    new OnCompleteListener() {
                        @Override
                        public void onComplete(Task _result) {
                            locationActive = _result.isSuccessful();
                        }
                    });
        } else if (locationActive && !_enabled) {
            locationSource.stop();
            locationActive = false;
        }
    }

    double getSearchRadius() {
        return searchRadius;
    }

    /**
     * Reposts itself every refreshIntervalMs while its monitor equals the active one. After
     * stopMonitor or a new monitor, the next run finds a mismatch and does not repost, which ends
     * the chain. Holding the read lock keeps the monitor from being replaced between the check and
     * the snapshot.
     */
    private class RefreshTask implements Runnable {
        private final C4wApp app;
        private final PoiMonitor monitor;

        @Override
        public void run() {
            lock.readLock().lock();

            // verify the monitor has not changed:
            // if it is different, kill the refresh task
            if (monitor.equals(activeMonitor)) {
                app.runInBackground(
                        new C4wMainActivity.ReloadStateTask(
                                PoiAlertState.snapshotOf(activeMonitor),
                                true
                        )
                );
                // The no-argument Handler binds to the running thread's Looper, which is the one
                // startMonitor posted to, so the task keeps running on that thread.
                new Handler().postDelayed(this, refreshIntervalMs);
            }
            lock.readLock().unlock();
        }

        private RefreshTask(C4wApp _app, PoiMonitor _monitor) {
            app = _app;
            monitor = _monitor;
        }
    }

    /**
     * Immutable snapshot of a monitor's poi, box and title, with the distance divided by 1000; for
     * example, a monitor distance of 2500 becomes 2.5.
     */
    public static class PoiAlertState {
        public final EditableContentProvider poi;
        public final double distance;
        public final BoundingBox position;
        public final String title;

        private PoiAlertState(EditableContentProvider _poi, double _distance,
                              BoundingBox _pos, String _title) {
            poi = _poi;
            distance = _distance;
            position = _pos;
            title = _title;
        }

        static PoiAlertState snapshotOf(PoiMonitor _monitor) {
            return createSnapshot(_monitor);
        }

        private static PoiAlertState createSnapshot(PoiMonitor _monitor) {
            // A null monitor yields null, so stopMonitor returns null when no monitor was active.
            PoiAlertState retVal = null;
            if (_monitor != null) {
                retVal = new PoiAlertState(
                        _monitor.getPoi(),
                        _monitor.getDistance() / 1000.0,
                        _monitor.getBoundingBox(),
                        _monitor.getTitle()
                );
            }
            return retVal;
        }
    }

    private final DistanceTracker locationSource;
    private ElevationPoint lastLocation;
    private PoiMonitor activeMonitor;
    private boolean locationActive;
    private final ReentrantReadWriteLock lock;

    /**
     * A copy of C4wApp.getPois(), replaced wholesale by reloadPois on each ActivityEvent.
     */
    private final ArrayList<Place> poiList;

    /**
     * Places currently alerted, the set posted in PoiSetEvent; HistoryEntry equality decides
     * duplicates.
     */
    private final HashSet<HistoryEntry> alertedPois;
    /**
     * Entries listed in the notification until the ignore action clears them. updateAlerts only
     * adds here, so a place dropped from alertedPois can stay pending.
     */
    private final HashSet<HistoryEntry> pendingAlerts;

    public PoiAlertManager(Context _c) {
        locationSource = new DistanceTracker(_c);
        lastLocation = null;
        activeMonitor = null;
        lock = new ReentrantReadWriteLock();
        poiList = new ArrayList<>(C4wApp.getPois());
        alertedPois = new HashSet<>();
        pendingAlerts = new HashSet<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_c);
        String distanceKey = _c.getString(StringIds.prefKeyAlertDistance);
        // loadDistance runs before loadAlertsEnabled, so its refresh still sees alertsEnabled as
        // false. Registering last means a sticky ActivityEvent, if one was posted, arrives only
        // after both settings are loaded.
        loadDistance(_c, prefs, distanceKey);
        String alertsKey = _c.getString(StringIds.prefKeyAlertsEnabled);
        loadAlertsEnabled(_c, prefs, alertsKey);
        locationActive = false;

        EventBus.getDefault().register(this);
    }

    private ArrayList<HistoryEntry> sortedPendingAlerts() {
        ArrayList<HistoryEntry> sortedAlerts = new ArrayList<>(pendingAlerts);
        // Sorted by place name so the notification lists alerts in a stable order.
        Collections.sort(sortedAlerts, new HistoryEntry.PlaceNameComparator());
        return sortedAlerts;
    }

    private void updateAlerts(HashSet<HistoryEntry> _alerts) {
        // Mutates the caller's set: after this only places not yet alerted remain, and they join
        // both alerted and pending.
        _alerts.removeAll(alertedPois);
        boolean didNotAdd = _alerts.isEmpty();
        boolean didNotRemove = false;
        alertedPois.addAll(_alerts);
        pendingAlerts.addAll(_alerts);
        HashSet<HistoryEntry> tmpAlerts = new HashSet<>();
        // Drops user places whose poi file is gone and, when alerts are enabled, places whose
        // stored distance exceeds searchRadius. Example with alertDistance 500: a place enters at
        // 400, stays at 800, and is dropped at 1200. With alerts disabled, distance never removes
        // a place.
        for (HistoryEntry h : alertedPois) {
            Place cp = h.getPlace();
            if (cp instanceof UserPlace && !C4wApp.hasPoiFile(cp.getKey())) {
                tmpAlerts.add(h);
            } else {
                Double dist = cp.getDistance();
                if (alertsEnabled && dist != null && dist > searchRadius)
                    tmpAlerts.add(h);
            }
        }
        didNotRemove = tmpAlerts.isEmpty();
        alertedPois.removeAll(tmpAlerts);
        // Posts only when something was added or removed, and only when an alert distance is set.
        if (hasAlertDistance && !(didNotAdd && didNotRemove))
            AppEvents.postPoiSet(alertedPois);
    }

    private void refreshAlerts() {
        HashSet<HistoryEntry> newPois = new HashSet<>();
        final long curMillis = new Date().getTime();
        // TimeUnit.convert truncates, so 59 seconds count as 0 minutes; a full re-measure happens
        // at most once per whole minute.
        boolean shouldRefresh = (lastUpdateMillis == null) ||
                (
                        TimeUnit.MINUTES.convert(
                                curMillis - lastUpdateMillis, TimeUnit.MILLISECONDS
                        ) >= 1
                );
        if (shouldRefresh)
            lastUpdateMillis = curMillis;

        for (Place poi : poiList) {
            Double d = null;
            // cached distances below 15000 are always measured again
            if (shouldRefresh || (d = (Double) C4wApp.placeDistances.get(poi)) == null || d < 15000.0) {
                d = poi.distanceTo(lastLocation);
                C4wApp.placeDistances.put(poi, d);
            }
            // A null distance never alerts, and the bound is inclusive: 500 alerts when
            // alertDistance is 500.
            if (d != null && d <= alertDistance) {
                HistoryEntry h = new HistoryEntry(poi);
                newPois.add(h);
            }

        }
        // Each route is also given the new location before the alert sets are updated.
        for (ContentProvider route : C4wApp.getRoutes()) {
            route.updateLocation(lastLocation);
        }

        updateAlerts(newPois);
    }

    private void reloadPois() {
        poiList.clear();
        poiList.addAll(C4wApp.getPois());
    }

    /**
     * Sticky with the default thread mode, so it runs on the posting thread and also once at
     * registration if an ActivityEvent was posted earlier.
     */
    @Subscribe(sticky = true)
    public void OnC4wDbEvent(AppEvents.ActivityEvent _e) {
        reloadPois();
        refreshAlerts();
    }

    @Override
    public Notification createNotification(ForegroundJobService _service, String _channelId) {
        Notification retVal = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_service, _channelId)
                .setContentTitle(_service.getString(StringIds.notificationTitle))
                .setSmallIcon(ActionIds.notificationIcon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent intent = new Intent(_service, C4wMainActivity.class);
        String summary = null;
        String title = null;
        String btnText = null;
        int btnImg = -1;
        // The read lock is released in each branch right after the monitor is read, before the
        // intents are built.
        lock.readLock().lock();
        if (activeMonitor == null) {
            lock.readLock().unlock();
            btnText = _service.getString(StringIds.actionStopGps);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                btnImg = ActionIds.stopGpsIcon;
            }
            intent.setAction("c4w.8");
            Intent stopIntent = new Intent(_service, C4wBkgService.class);
            stopIntent.setAction("com.quanovio.c4w.PoiAlertManager.ACTION_STOP_GPS_SERVICE");
            PendingIntent pendingIntent = PendingIntent.getService(
                    _service, 1115, stopIntent, AppUtils.pendingIntentFlags()
            );
            builder.addAction(btnImg, btnText, pendingIntent);
        } else {
            intent.setAction("c4w.10");
            String action;
            if (activeMonitor.isPaused()) {
                btnText = _service.getString(StringIds.actionResume);
                summary = _service.getString(StringIds.summaryPaused);
                action = "com.quanovio.c4w.PoiAlertManager.ACTION_UNPAUSE";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    btnImg = ActionIds.resumeIcon;
                }
            } else {
                btnText = _service.getString(StringIds.actionPause);
                summary = _service.getString(StringIds.summaryActive);
                action = "com.quanovio.c4w.PoiAlertManager.ACTION_PAUSE";
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    btnImg = ActionIds.pauseIcon;
                }
            }
            lock.readLock().unlock();
            Intent pauseIntent = new Intent(_service, C4wBkgService.class);
            pauseIntent.setAction(action);
            PendingIntent pendingIntent = PendingIntent.getService(
                    _service, 1114, pauseIntent, AppUtils.pendingIntentFlags()
            );
            builder.addAction(btnImg, btnText, pendingIntent);

        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                _service, 1110, intent, AppUtils.pendingIntentFlags()
        );
        builder.setContentIntent(pendingIntent);

        // Alert lines appear only with an alert distance and active location. The title counts
        // every pending alert, but entries with a null distance get no line. Entries beyond the
        // search radius use the far template when alerts are enabled.
        if (hasAlertDistance && isLocationActive()) {
            ArrayList<HistoryEntry> sortedAlerts = sortedPendingAlerts();
            if (sortedAlerts.isEmpty()) {
                title = _service.getString(StringIds.noAlerts);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    btnImg = ActionIds.ignoreIcon;
                }
                Intent ignoreIntent = new Intent(_service, C4wBkgService.class);
                ignoreIntent.setAction("com.quanovio.c4w.PoiAlertManager.ACTION_IGNORE");
                pendingIntent = PendingIntent.getService(
                        _service, 1112, ignoreIntent, AppUtils.pendingIntentFlags()
                );
                builder.addAction(btnImg, _service.getString(StringIds.actionIgnore),
                        pendingIntent);

                title = _service.getString(StringIds.alertCount, sortedAlerts.size());
                NotificationCompat.InboxStyle big = new NotificationCompat.InboxStyle();
                SimpleDateFormat fmt = new SimpleDateFormat(
                        "HH:mm", Locale.getDefault()
                );
                String template = _service.getString(StringIds.alertLine);
                String alternateTemplate = _service.getString(StringIds.alertLineFar);
                double searchDist = getSearchRadius();

                for (HistoryEntry h : sortedAlerts) {
                    Double d = h.getPlace().getDistance();
                    if (d != null) {
                        String line = "";
                        if (alertsEnabled && d > searchDist) {
                            line = String.format(alternateTemplate,
                                    fmt.format(h.getDate()),
                                    h.getPlaceName()
                            );
                        } else {
                            line = String.format(template,
                                    fmt.format(h.getDate()),
                                    h.getPlaceName()
                            );
                        }
                        big.addLine(line);
                    }
                }
                builder.setStyle(big);
            }
        }

        // Example: a paused monitor with 3 pending alerts gives "<paused text> - <3 alerts text>".
        // With only one of the two set, that one is used; with neither, no notification is built
        // and null is returned.
        if (summary != null && title != null)
            summary = String.format("%1$s - %2$s", summary, title);
        else if (summary == null)
            summary = title;

        if (summary != null) {
            builder.setContentText(summary);

            // From Android O on, lights and sound come from the channel, so they are set on the
            // builder only for older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setLights(Color.BLUE, 1000, 1000);
                builder.setSound(RingtoneManager.getDefaultUri
                        (RingtoneManager.TYPE_NOTIFICATION));
            }
            retVal = builder.build();
        }
        return retVal;
    }

    @Override
    public boolean canRun(Context _c) {
        // without any location permission nothing can be tracked
        if (!AppUtils.isPermissionGranted(_c, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !AppUtils.isPermissionGranted(_c, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        }
        // With a permission granted, the result is true only when no monitor exists and either
        // location is inactive or no alert distance is set.
        return (!locationActive || !hasAlertDistance) &&
                activeMonitor == null;
    }

    void clearPendingAlerts() {
        pendingAlerts.clear();
    }

    @Subscribe
    public void onNewLocationUpdate(DistanceTracker.DistanceChangeEvent _e) {
        // lastLocation is written outside the lock; only the monitor update holds the write lock,
        // and refreshAlerts runs afterwards with the new point.
        lastLocation = new ElevationPoint(
                _e.location.getLatitude(),
                _e.location.getLongitude(),
                _e.location.getAltitude()
        );
        lock.writeLock().lock();
        if (activeMonitor != null)
            activeMonitor.updateLocation(lastLocation);
        lock.writeLock().unlock();
        refreshAlerts();
    }

    public boolean hasMonitor() {
        lock.readLock().lock();
        boolean retVal;
        try {
            retVal = activeMonitor != null;
        } finally {
            lock.readLock().unlock();
        }
        return retVal;

    }

    public boolean isMonitoringPoi(EditableContentProvider _poi) {
        lock.readLock().lock();
        boolean retVal;
        try {
            // Compares with the monitor poi's equals, so a null _poi simply gives false.
            retVal = activeMonitor != null && activeMonitor.getPoi().equals(_poi);
        } finally {
            lock.readLock().unlock();
        }
        return retVal;

    }

    public boolean isMonitorPaused() {
        lock.readLock().lock();
        boolean retVal;
        try {
            retVal = activeMonitor != null && activeMonitor.isPaused();
        } finally {
            lock.readLock().unlock();
        }
        return retVal;

    }

    public boolean isLocationActive() {
        return locationActive;
    }


    public ElevationPoint getLastLocation() {
        return lastLocation;
    }

    public void setPaused(boolean _pause) {
        lock.writeLock().lock();
        try {
            if (activeMonitor != null) {
                activeMonitor.setPaused(_pause);
                // Posts a sticky PoiEvent with the monitor's poi, which RouteTagHandler reads for
                // "c4w.10"; without a monitor, nothing happens.
                AppEvents.postPoi(activeMonitor.getPoi());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Posts the alert set again, so the foreground notification shows the monitor's current
     * state.
     */
    public void refreshMonitor() {
        // Unlike updateAlerts, this posts even when hasAlertDistance is false or nothing changed.
        AppEvents.postPoiSet(alertedPois);
    }

    public void loadDistance(Context _c, SharedPreferences _sp, String _key) {
        String defAlertDistance = _c.getString(StringIds.defaultAlertDistance);
        double aux = 0;
        try {
            // A non-string or unparseable preference falls back to the default string. If the
            // default itself cannot be parsed, NumberFormatException propagates. Example: "250"
            // gives alertDistance 250, searchRadius 500 and hasAlertDistance true, while "0" or a
            // negative value turns alert posting and alert lines off.
            aux = Double.parseDouble(_sp.getString(_key, defAlertDistance));
        } catch (ClassCastException | NumberFormatException _cce1) {
            aux = Double.parseDouble(defAlertDistance);
        }
        alertDistance = aux;
        searchRadius = 2 * alertDistance;
        hasAlertDistance = (alertDistance > 0);
        refreshAlerts();
    }

    public void loadAlertsEnabled(Context _c, SharedPreferences _sp, String _key) {
        boolean defEnableAlerts = _c.getResources().getBoolean(BoolIds.defaultAlertsEnabled);
        boolean aux = defEnableAlerts;
        try {
            // A preference stored as another type keeps the resource default.
            aux = _sp.getBoolean(_key, defEnableAlerts);
        } catch (ClassCastException _cce1) {}
        alertsEnabled = aux;
        refreshAlerts();
    }

    public void startMonitor(C4wApp _app, EditableContentProvider _poi) {
        lock.writeLock().lock();
        // Only one monitor at a time: a second call posts a monitorAlreadyActive ActionEvent
        // instead. The first RefreshTask runs after refreshIntervalMs on the calling thread's
        // Looper.
        if (activeMonitor == null) {
            activeMonitor = new PoiMonitor(_poi);
            C4wApp.setAssignment(_poi, activeMonitor);
            AppEvents.postPoi(_poi);
            new Handler().postDelayed(new RefreshTask(_app, activeMonitor), refreshIntervalMs);
        } else {
            AppEvents.postAction(StringIds.monitorAlreadyActive, null);
        }
        lock.writeLock().unlock();
    }

    public PoiAlertState stopMonitor() {
        lock.writeLock().lock();
        try {
            // Clears the monitor and returns a snapshot of the previous one, or null; any pending
            // RefreshTask ends on its next run.
            PoiMonitor prevMonitor = activeMonitor;
            activeMonitor = null;
            return PoiAlertState.snapshotOf(prevMonitor);
        } finally {
            lock.writeLock().unlock();
        }

    }
}
