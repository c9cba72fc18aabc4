/*
 * Static geometry helpers: distanceBetween for two points on a sphere, isInside and
 * distanceToPolygon for areas, and zoomLevelFor to fit a span into a view. distanceToPolygon gives
 * the distance to the nearest edge whether the point is inside or outside, so isInside is needed
 * to tell the two cases apart.
 */
package app.geo;

import android.content.Context;

/**
 * Distances on the earth in metres. Polygons are flat arrays of latitude and longitude pairs, as
 * in the areas' "p" and "h" arrays; the last point joins back to the first.
 */
public abstract class GeoMath {
    /**
     * The earth's mean radius in metres.
     */
    private static final double EARTH_RADIUS = 6371008.8;
    // Length of the equator in the web mercator projection of the map tiles
    private static final double EQUATOR = 40075016.686;

    // Great-circle distance, by the haversine formula
    public static double distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double a = sinLat * sinLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
        // For example, two points one degree of latitude apart are about 111195 metres apart.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    // Even-odd rule: a point is inside when a ray from it crosses the edges an odd number of times
    public static boolean isInside(double lat, double lng, double[] polygon) {
        boolean inside = false;
        int count = polygon.length / 2;
        // j trails i, so the first pass checks the edge from the last vertex back to the first.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            double latI = polygon[i * 2], lngI = polygon[i * 2 + 1], latJ = polygon[j * 2], lngJ = polygon[j * 2 + 1];
            // The first test requires the two ends to differ in latitude, so the division never
            // divides by zero.
            if ((latI > lat) != (latJ > lat) && lng < (lngJ - lngI) * (lat - latI) / (latJ - latI) + lngI)
                inside = !inside;
        }
        return inside;
    }

    // Distance to the nearest edge, measured in a flat projection around the point, which is close
    // enough at the scale of a walk
    public static double distanceToPolygon(double lat, double lng, double[] polygon) {
        // Converting the radius to radians gives the metres in one degree of latitude, about
        // 111195.
        double metresPerLat = Math.toRadians(EARTH_RADIUS);
        // A degree of longitude shrinks with the cosine of the latitude, to about half a degree of
        // latitude at 60 degrees.
        double metresPerLng = metresPerLat * Math.cos(Math.toRadians(lat));
        // A polygon with no vertices returns Double.MAX_VALUE.
        double nearest = Double.MAX_VALUE;
        int count = polygon.length / 2;
        for (int i = 0, j = count - 1; i < count; j = i++) {
            double ax = (polygon[j * 2 + 1] - lng) * metresPerLng, ay = (polygon[j * 2] - lat) * metresPerLat;
            double dx = (polygon[i * 2 + 1] - lng) * metresPerLng - ax, dy = (polygon[i * 2] - lat) * metresPerLat - ay;
            double lengthSquared = dx * dx + dy * dy;
            // The point's projection on the edge, held to the edge's ends
            double t = (lengthSquared == 0) ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
            // The distance from the point to the nearest spot on this edge.
            nearest = Math.min(nearest, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return nearest;
    }

    // Zoom level at which a span of metres fills a view width in pixels, with tiles of 256 dp
    public static float zoomLevelFor(Context context, double latitude, double spanMetres, int widthPx) {
        double widthDp = widthPx / context.getResources().getDisplayMetrics().density;
        // For example, at the equator a 1000 m span in a 1080 px view at density 3 (360 dp) gives
        // log2(56355.5), about 15.78.
        return (float) (Math.log(EQUATOR * Math.cos(Math.toRadians(latitude)) * widthDp / (256 * spanMetres)) / Math.log(2));
    }
}
