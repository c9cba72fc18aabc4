// Stand-in for com.google.android.gms.maps.model.Dash of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
