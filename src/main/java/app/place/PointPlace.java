/*
 * A place at a single coordinate, optionally linked to an area through the "l" code, which
 * C4wApp.getAoi resolves. distanceTo gives the straight-line distance rounded to a whole number.
 * The intersection flag comes from the type or from "x".
 */
package app.place;

import com.quanovio.coded4walking.C4wApp;

import org.json.JSONException;
import org.json.JSONObject;

import common.ElevationException;
import app.geo.ElevationPoint;
import app.geo.GeoMath;

public class PointPlace extends Place {

    private final ElevationPoint location;
    private AreaPlace area;
    private boolean intersection;

    public PointPlace(JSONObject j) throws ElevationException, JSONException {
        super(j);
        // Latitude and longitude are required. The third argument is always null here.
        location = new ElevationPoint(j.getDouble("latitude"), j.getDouble("longitude"), null);

        try {
            // When type is INTERSECTION, "x" is never read. Otherwise a missing "x" leaves the
            // flag false.
            intersection = type.equals(PlaceType.INTERSECTION) || j.getBoolean("x");
        } catch (JSONException e) {
            intersection = false;
        }
        try {
            area = C4wApp.getAoi(j.getString("l"));
        } catch (JSONException e) {
            area = null;
        }
        // A POI2AOI place must resolve to an area. A missing "l", or a lookup that yields null,
        // makes construction fail.
        if (type.equals(PlaceType.POI2AOI) && area == null)
            throw new ElevationException();
    }

    public PointPlace(String c, String n, String l, ElevationPoint loc) {
        super(c,n,l);
        intersection = false;
        area = null;
        location = loc;
    }

    @Override
    public Double distanceTo(ElevationPoint point) {
        if (point == null)
            return null;
        double distance = GeoMath.distanceBetween(location.getLatitude(), location.getLongitude(), point.getLatitude(), point.getLongitude());
        // Example: 12.5 rounds to 13 and 12.4 rounds to 12.
        distance = Math.round(distance);

        return distance;
    }

    public AreaPlace getArea() {
        return area;
    }

    public ElevationPoint getLocation() {
        return location;
    }

    public boolean isIntersection() {
        return intersection;
    }

}
