// Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device. The stand-in draws nothing, so the icon is not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    /**
     * Null until set; a null position is kept here, which the SDK's addMarker rejects.
     */
    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
