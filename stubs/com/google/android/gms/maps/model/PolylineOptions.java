// Stand-in for com.google.android.gms.maps.model.PolylineOptions of the Google Maps SDK (play-services-maps),
// which needs Google Play services on the device. Width and colour are not drawn by the stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class PolylineOptions {
    private List<PatternItem> pattern;

    /**
     * Dropped here; the real PolylineOptions keeps the width for getWidth.
     */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
