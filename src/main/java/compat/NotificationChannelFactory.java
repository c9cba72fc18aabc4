package compat;

import android.app.NotificationChannel;

import androidx.annotation.RequiresApi;

/**
 * Creates notification channels whose id is their (localized) name.
 */
public abstract class NotificationChannelFactory {
    @RequiresApi(api = 26)
    public static NotificationChannel create(String name, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(name, name, importance);
        channel.setDescription(description);
        return channel;
    }
}
