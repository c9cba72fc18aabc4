/*
 * An immutable rectangle that is built directly or grown by around. Because around extends the box
 * one point at a time, each edge ends at the extreme value of its coordinate across all points.
 */
package app.geo;

/**
 * A latitude and longitude rectangle given by its north, east, south and west edges, in degrees.
 */
public class BoundingBox {
    private final double north;
    private final double east;
    private final double south;
    private final double west;

    public BoundingBox(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    /**
     * The smallest box that holds all the points, or null when there are none.
     */
    public static BoundingBox around(Iterable<? extends ElevationPoint> points) {
        BoundingBox box = null;
        for (ElevationPoint point : points) {
            double lat = point.getLatitude(), lon = point.getLongitude();
            // For points (10, 20) and (12, 18), the first box is 10, 20, 10, 20. The second point
            // raises north to 12 and lowers west to 18.
            box = (box == null) ? new BoundingBox(lat, lon, lat, lon) : new BoundingBox(Math.max(box.north, lat),
                    Math.max(box.east, lon), Math.min(box.south, lat), Math.min(box.west, lon));
        }
        return box;
    }

    public double getNorth() {
        return north;
    }

    public double getEast() {
        return east;
    }

    public double getSouth() {
        return south;
    }

    public double getWest() {
        return west;
    }

    public double centerLat() {
        // The centre is the plain average of the edges.
        return (north + south) / 2;
    }

    public double centerLon() {
        return (east + west) / 2;
    }

    /**
     * Points on an edge are inside.
     */
    public boolean contains(ElevationPoint point) {
        // Latitude must lie between south and north, and longitude between west and east.
        return point.getLatitude() <= north && point.getLatitude() >= south
                && point.getLongitude() <= east && point.getLongitude() >= west;
    }
}
