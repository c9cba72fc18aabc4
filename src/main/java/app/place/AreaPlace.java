/*
 * Reads an area place from JSON as one or more polygons, each a flat outline plus optional holes,
 * and measures distances to it. The constructor parses every polygon, then builds one bounding box
 * over all outline vertices. distanceTo uses that box as a pre-check. Within the box, a point
 * inside a hole is measured to that hole's edge, and a point inside any outline scores 0. Every
 * other point gets the smallest rounded distance to an outline. The bounds are computed only in
 * the constructor, from the polygons present at that time.
 */
package app.place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.ElevationException;
import app.geo.ElevationPoint;
import app.geo.GeoMath;
import app.geo.BoundingBox;

public class AreaPlace extends Place {

    /**
     * One entry per element of the "p" array. Each entry is read by isInAnyPolygon,
     * findContainingHole and distanceTo.
     */
    public Polygon[] polygons;
    /**
     * Box around the outline vertices of every polygon, with hole vertices not counted. distanceTo
     * tests it before running any point-in-polygon test.
     */
    public final BoundingBox bounds;

    public static class Polygon {
        /**
         * Flat coordinate pairs. computeBounds reads the even index as latitude and the odd index
         * as longitude, as the maps draw them.
         */
        public final double[] outline;
        /**
         * One flat coordinate array per element of "h". It is empty when "h" is an empty array.
         */
        public final double[][] holes;

        /**
         * Both "p" and "h" must be present, or getJSONArray throws JSONException. Each coordinate
         * array passes through parseCoords, so outlines and holes alike need at least three pairs.
         */
        private Polygon(JSONObject j) throws ElevationException, JSONException {
            outline = AreaPlace.parseCoords(j.getJSONArray("p"));
            JSONArray jh = j.getJSONArray("h");
            holes = new double[jh.length()][];
            for (int i = 0; i < jh.length(); ++i)
            holes[i] = AreaPlace.parseCoords(jh.getJSONArray(i));
        }
    }

    public AreaPlace(JSONObject j) throws ElevationException, JSONException {
        super(j);
        JSONArray jp = j.getJSONArray("p");
        polygons = new Polygon[jp.length()];
        for (int i = 0; i < jp.length(); ++i)
        polygons[i] = new Polygon(jp.getJSONObject(i));
        // Must run after the loop has filled polygons. An empty "p" array makes computeBounds
        // throw, so an area with no polygon is rejected here.
        bounds = computeBounds(polygons);
    }

    /**
     * Tests outlines only, so a point inside a hole still counts as inside. distanceTo therefore
     * checks holes first.
     */
    private boolean isInAnyPolygon(ElevationPoint point) {
        for (int i = 0; i < polygons.length; ++i)
        if (GeoMath.isInside(point.getLatitude(), point.getLongitude(), polygons[i].outline))
        return true;

        return false;
    }

    /**
     * Copies the array pair by pair into an array of the same length, then rejects odd lengths and
     * lengths under 6. Example: 6 values give 3 pairs and are accepted. With 5 values, 2 pairs are
     * copied and then the odd length throws.
     */
    private static double[] parseCoords(JSONArray a) throws ElevationException, JSONException {
        int m = a.length();
        double[] c = new double[m];
        for (int i = 0; i < a.length() / 2; ++i) {
            double x = a.getDouble(i * 2);
            double y = a.getDouble(i * 2 + 1);
            c[i * 2] = x;
            c[i * 2 + 1] = y;
        }
        if (m < 6 || m % 2 != 0)
            throw new ElevationException();
        return c;
    }

    private static BoundingBox computeBounds(Polygon[] polygons) throws ElevationException {
        // Null means no vertex seen yet, so the first vertex sets all four extremes.
        Double maxlat = null, minlat = null, maxlng = null, minlng = null;
        for (int i = 0; i < polygons.length; ++i)
        for (int s = 0; s < polygons[i].outline.length / 2; ++s) {
            // Example: vertices (1,2), (3,-1) and (2,5) give north 3, east 5, south 1 and west -1.
            double lat = polygons[i].outline[s * 2], lng = polygons[i].outline[s * 2 + 1];
            if (maxlat == null || lat > maxlat)
                maxlat = lat;
            if (minlat == null || lat < minlat)
                minlat = lat;
            if (maxlng == null || lng > maxlng)
                maxlng = lng;
            if (minlng == null || lng < minlng)
                minlng = lng;
        }
        // Reached only when there are no polygons, because parseCoords guarantees each outline has
        // at least three pairs.
        if (minlat == null || maxlat == null || minlng == null || maxlng == null)
            throw new ElevationException();
        // BoundingBox takes north, east, south and west in that order.
        return new BoundingBox(maxlat, maxlng, minlat, minlng);
    }

    // Returns the first hole of any polygon that contains the point, or null.
    private double[] findContainingHole(ElevationPoint point) {
        for (Polygon p : polygons) {
            for (double[] q : p.holes) {
                if (GeoMath.isInside(point.getLatitude(), point.getLongitude(), q)) {
                    return q;
                }
            }
        }

        return null;
    }

    @Override
    public Double distanceTo(ElevationPoint point) {
        if (point == null)
            return null;
        double distance = 0.0;
        double[] closestPoly = null;
        // A point outside the box cannot lie in any outline, so it skips both containment tests
        // and falls through to the outline distances.
        if (bounds.contains(point)) {
            // Holes are checked before outlines, because a point in a hole also passes the outline
            // test. Such a point is measured to the hole's boundary, not given 0.
            closestPoly = findContainingHole(point);
            if (closestPoly != null) {
                distance = Math.round(GeoMath.distanceToPolygon(point.getLatitude(), point.getLongitude(), closestPoly));
                return distance;
            } else if (isInAnyPolygon(point))
                return 0.0;
        }

        // Each outline distance is rounded before the minimum is taken. Example: 120.4 and 87.6
        // become 120 and 88, and the result is 88.
        ArrayList distances = new ArrayList();
        for (Polygon p : polygons) {
            double d = GeoMath.distanceToPolygon(point.getLatitude(), point.getLongitude(), p.outline);
            distances.add(Double.valueOf(Math.round(d)));
        }
        try {
            // Collections.min throws NoSuchElementException on an empty list, which happens when
            // there are no polygons. The method then returns null.
            distance = (Double) Collections.min(distances);
        } catch (NoSuchElementException e) {
            e.printStackTrace();
            return null;
        }

        return distance;
    }

} // end class AreaPlace
