// Stand-in for com.google.android.gms.maps.model.Polygon of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private final PolygonOptions options;
    private Object tag;

    /** A polygon of the given map's polygon list, as added by GoogleMap.addPolygon. */
    public Polygon(List<Polygon> map, PolygonOptions options) {
        this.map = map;
        // Later edits to these options show here; the SDK copies them when adding.
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public boolean isClickable() {
        return options.isClickable();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }
}
