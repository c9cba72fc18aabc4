// Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final PolylineOptions options;
    /**
     * Starts empty here; the real Polyline starts with the points its PolylineOptions were given.
     */
    private List<LatLng> points = new ArrayList<>();

    /** A polyline of the given map's polyline list, as added by GoogleMap.addPolyline. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<PatternItem> getPattern() {
        return options.getPattern();
    }

    public void remove() {
        map.remove(this);
    }
}
