// Stand-in for com.google.android.gms.maps.Projection of the Google Maps SDK (play-services-maps), which
// needs Google Play services on the device: the Web Mercator projection of the camera onto the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    /** Pixels per world width: 256 dp at zoom 0, doubling with each zoom level. */
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.scale = 256 * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((x(location.longitude) - x(camera.target.longitude)) * scale + width / 2.0),
                (int) Math.round((y(location.latitude) - y(camera.target.latitude)) * scale + height / 2.0));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0)));
    }

    /**
     * Public in the SDK; here only getVisibleRegion calls it.
     */
    private LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(y(camera.target.latitude) + (point.y - height / 2.0) / scale),
                (x(camera.target.longitude) + (point.x - width / 2.0) / scale) * 360 - 180);
    }

    /** Share of the world width west of the longitude. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Share of the world height north of the latitude. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
