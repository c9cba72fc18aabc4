/*
 * Builds a notification channel object. It is only registered once it is passed to
 * NotificationManager.createNotificationChannel.
 */
package compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Creates notification channels whose id is their (localized) name.
 */
public abstract class NotificationChannelFactory {
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel create(String name, String description, int importance) {
        // The name is both the id and the visible label. A name in another language therefore
        // makes a different channel rather than renaming this one.
        NotificationChannel channel = new NotificationChannel(name, name, importance);
        channel.setDescription(description);
        return channel;
    }
}
