// Stand-in for com.google.android.gms.maps.model.LatLng of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK's LatLng, equals compares identity, not coordinates.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /** As in the SDK, the latitude is held to -90..90 and the longitude wrapped into -180..180. */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = (-180 <= longitude && longitude < 180) ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }
}
