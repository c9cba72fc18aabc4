// Stand-in for com.google.android.gms.maps.model.PolygonOptions of the Google Maps SDK (play-services-maps),
// which needs Google Play services on the device. Stroke width and colour are not drawn by the stand-in.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final ArrayList<LatLng> points = new ArrayList<>();
    private boolean clickable;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    /**
     * Dropped here; the real PolygonOptions keeps the width for getStrokeWidth.
     */
    public PolygonOptions strokeWidth(float width) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isClickable() {
        return clickable;
    }
}
