// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device: a camera move, to a point at a zoom or onto bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move on a map of the given size in pixels, zoom held to 2..21 as the SDK does. */
    CameraPosition apply(int width, int height, float density) {
        if (bounds == null) {
            // The SDK's zoom limits also follow the map type, the place and any zoom preference;
            // here they are fixed.
            return new CameraPosition(target, Math.max(2, Math.min(21, zoom)));
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        }
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        // The zoom at which the bounds fill the map less the padding; a world is 256 dp wide at zoom 0.
        double scale = Math.min((width - 2.0 * padding) / (east - west), (height - 2.0 * padding) / (south - north));
        float fitZoom = (float) (Math.log(scale / (256 * density)) / Math.log(2));
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(centre, Math.max(2, Math.min(21, fitZoom)));
    }
}
