/*
 * Wraps LocationManager. start picks a provider from the priority and subscribes this object, and
 * stop unsubscribes it. Every fix, including the provider's last known one, is posted as a sticky
 * event, so screens that register later can read the last fix at once.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives fixes from the platform's LocationManager and posts each one, sticky, as a
 * DistanceChangeEvent, so distances can follow the user.
 */
public class DistanceTracker implements LocationListener {

    /**
     * Carries the last fix.
     */
    public static class DistanceChangeEvent {
        public final Location location;

        DistanceChangeEvent(Location location) {
            this.location = location;
        }
    }

    private final LocationManager locationManager;

    public DistanceTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Priority 100 (high accuracy) listens to the GPS provider, any other to the network provider.
     * The listener hears whether updates were started: without a location permission they fail.
     * The provider's last known fix, if any, is posted at once.
     */
    @SuppressLint("MissingPermission")
    public void start(int priority, long intervalMs, OnCompleteListener listener) {
        String provider = priority == 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // A minimum distance of 0 gives a fix every interval even without movement; the main
            // looper delivers the fixes on the main thread.
            locationManager.requestLocationUpdates(provider, intervalMs, 0, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            listener.onComplete(Tasks.forException(e));
            return;
        }
        // Success is reported before the last known fix is posted.
        listener.onComplete(Tasks.forResult(null));
        // Null when the provider has no fix yet, in which case nothing is posted.
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null) {
            onLocationChanged(last);
        }
    }

    public void stop() {
        // Removes this listener from every provider it was requested on.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the previous sticky fix.
        EventBus.getDefault().postSticky(new DistanceChangeEvent(location));
    }

    // The three callbacks below are abstract before API 30; nothing is done on them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
