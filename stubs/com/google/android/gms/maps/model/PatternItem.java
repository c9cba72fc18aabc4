// Stand-in for com.google.android.gms.maps.model.PatternItem of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device.
package com.google.android.gms.maps.model;

public class PatternItem {
    /** Length of the dash or gap in pixels. */
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
