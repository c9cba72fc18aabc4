// Stand-in for com.google.android.gms.maps.model.VisibleRegion of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device.
package com.google.android.gms.maps.model;

/**
 * The real one adds nearRight, farLeft and latLngBounds.
 */
public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
    }
}
