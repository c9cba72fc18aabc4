// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK (play-services-maps),
// which needs Google Play services on the device.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
