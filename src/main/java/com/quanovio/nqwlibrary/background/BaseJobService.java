/*
 * Base Android Service that moves into and out of foreground mode and stops itself according to
 * the action of each start Intent. onCreate builds the binder and the subclass's ServiceState, and
 * on API 26 and up makes sure a notification channel exists. onStartCommand stamps the command
 * time and hands the action to handleCommand. The foreground start time in ServiceState acts as
 * the shared flag: startForegroundJob sets it, stopForegroundJob and stopService clear it, and
 * SAFE_STOP, the update path and the stop path read it. Subclasses supply the state, the
 * notification, its id and the channel string resources.
 */
package com.quanovio.nqwlibrary.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

import compat.NotificationChannelFactory;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseJobService extends Service {
    /**
     * Actions matched in handleCommand; a null or unmatched action does nothing and yields
     * START_NOT_STICKY.
     */
    private static final String NQW_JOB_ACTION = "com.quanovio.nqwlibrary.NqwService";
    private static final String START_FOREGROUND = NQW_JOB_ACTION + ".START_FOREGROUND";
    private static final String SAFE_STOP = NQW_JOB_ACTION + ".SAFE_STOP";
    private static final String STOP_IF_NOT_FOREGROUND = NQW_JOB_ACTION + ".STOP_IF_NOT_FOREGROUND";
    private static final String STOP_FOREGROUND = NQW_JOB_ACTION + ".STOP_FOREGROUND";

    public static abstract class ServiceState {
        /**
         * One read-write lock guards both timestamps, so readers on any thread see whole updates;
         * it is protected so subclass state can share it.
         */
        protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        private Long commandTime;
        /**
         * Non-null while the service counts as foreground, holding the epoch milliseconds at which
         * startForegroundJob ran.
         */
        private Long foregroundTime;

        public Long getForegroundTime() {
            this.lock.readLock().lock();
            try {
                return this.foregroundTime;
            } finally {
                this.lock.readLock().unlock();
            }
        }

        public boolean isForeground() {
            this.lock.readLock().lock();
            try {
                return this.foregroundTime != null;
            } finally {
                this.lock.readLock().unlock();
            }
        }

        public boolean hasCommandTime() {
            this.lock.readLock().lock();
            try  {
                return this.commandTime != null;
            } finally {
                this.lock.readLock().unlock();
            }
        }

        public void setForegroundTime(Long foregroundTime) {
            this.lock.writeLock().lock();
            try {
                this.foregroundTime = foregroundTime;
            } finally {
                this.lock.writeLock().unlock();
            }
        }

        public void setCommandTime(Long commandTime) {
            this.lock.writeLock().lock();
            try  {
                this.commandTime = commandTime;
            } finally {
                this.lock.writeLock().unlock();
            }
        }
    }

    public static final class LocalBinder extends Binder {
        /**
         * Filled only by onCreate, since the constructor is private to this class.
         */
        private final BaseJobService service;

        private LocalBinder(BaseJobService service) {
            this.service = service;
        }
    }

    private IBinder binder = null;
    protected ServiceState state;

    protected abstract ServiceState createState();

    protected abstract Notification buildNotification();

    protected abstract int getNotificationId();

    @RequiresApi(api = 26)
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String name = getString(getChannelNameRes());
        String description = getString(getChannelDescRes());
        // The name string is used as the channel id for the lookup, the same string
        // ForegroundJobService passes as channelId, and a channel is created only when none exists
        // yet.
        if (notificationManager.getNotificationChannel(name) == null) {
            NotificationChannel channel = NotificationChannelFactory.create(name, description, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected abstract int getChannelNameRes();

    protected abstract int getChannelDescRes();

    /**
     * Works whether or not the service is foreground: the notification is removed only if it was
     * foreground, and the time is then cleared before stopSelf.
     */
    public final void stopService() {
        if (this.state.isForeground()) {
            this.stopForegroundJob(true);
        }

        this.state.setForegroundTime(null);
        this.stopSelf();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Null until onCreate has run.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.binder = new LocalBinder(this);
        this.state = createState();
        // Notification channels exist only from API 26 (Android O), so older devices skip creating
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flag, int startId) {
        super.onStartCommand(intent, flag, startId);
        // Recorded for every command, including a null Intent, which reaches handleCommand with a
        // null action.
        this.state.setCommandTime(new Date().getTime());
        return handleCommand(intent, intent != null ? intent.getAction() : null, flag, startId);
    }

    protected int handleCommand(Intent intent, String action, int flag, int startId) {
        if (SAFE_STOP.equals(action)) {
            Long start = this.state.getForegroundTime();
            // The convert call truncates. If foreground began at 0 ms, SAFE_STOP at 4000 ms waits
            // 6000 ms more, at 12000 ms it stops at once, and at 10999 ms the value is 10, not
            // above 10, so it still waits.
            if (start == null || TimeUnit.SECONDS.convert(new Date().getTime() - start, TimeUnit.MILLISECONDS) > 10) {
                this.stopService();
            }
            else {
                stopAfterDelay(6000);
            }
        }
        else if (START_FOREGROUND.equals(action)) {
            return startForegroundJob();
        }
        else if (STOP_FOREGROUND.equals(action)) {
            return stopForegroundJob(true);
        }
        else if (STOP_IF_NOT_FOREGROUND.equals(action)) {
            if (!(this.state.isForeground())) {
                this.stopService();
            }
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * new Handler() binds to the calling thread's looper, which must exist. The stop then runs
     * once the delay passes, unless the service has been destroyed meanwhile.
     */
    protected final void stopAfterDelay(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // ForegroundJobService.onDestroy sets state to null; BaseJobService itself never
                // clears it.
                if (BaseJobService.this.state != null) BaseJobService.this.stopService();
            }
        }, (long)delay);
    }

    protected final int startForegroundJob() {
        // The stamp makes isForeground true and starts the 10-second grace that SAFE_STOP
        // measures.
        this.state.setForegroundTime(new Date().getTime());
        this.startForeground(getNotificationId(), buildNotification());
        return START_NOT_STICKY;
    }

    protected final int stopForegroundJob(boolean remove) {
        if (this.state.isForeground()) {
            // With remove true the foreground notification is taken down too; when not foreground
            // the method changes nothing.
            stopForeground(remove);
            this.state.setForegroundTime(null);
        }

        return START_NOT_STICKY;
    }

    protected final void updateNotificationIfRunning() {
        if (this.state.isForeground()) {
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same id replaces the notification already shown.
            manager.notify(getNotificationId(), buildNotification());
        }
    }
}
