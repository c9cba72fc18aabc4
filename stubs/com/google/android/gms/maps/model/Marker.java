// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device. The stand-in draws nothing, so the z-index is not kept.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private Object tag;

    /** A marker of the given map's marker list, as added by GoogleMap.addMarker. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setZIndex(float zIndex) {
    }

    public void remove() {
        map.remove(this);
    }
}
