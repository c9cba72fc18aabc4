/*
 * A track point that carries its distance along the track, so the chart can plot it.
 */
package app.track;

import app.geo.ElevationPoint;
import chart.ChartView;

/**
 * A point of a track, charted at its distance from the start in kilometres (x) against its
 * elevation in metres (y, null when unknown).
 */
public class TrackPoint extends ElevationPoint implements ChartView.DataPoint {
    private final double distance;

    public TrackPoint(ElevationPoint location, double distance) {
        // The latitude, longitude and elevation are copied from the given point. The distance
        // comes from the caller and is not computed here.
        super(location.getLatitude(), location.getLongitude(), location.getElevation());
        this.distance = distance;
    }

    @Override
    public double getX() {
        return distance;
    }

    @Override
    public Double getY() {
        // This can return null, as getElevation may, and the chart then has no y value for this
        // point.
        return getElevation();
    }
}
