/*
 * Supplies a foreground service's notification, or null, plus the canRun check used when deciding
 * to stop.
 */
package com.quanovio.nqwlibrary.background;

import android.app.Notification;
import android.content.Context;

public interface JobNotifier {
    Notification createNotification(ForegroundJobService service, String channelId);
    boolean canRun(Context context);
}
