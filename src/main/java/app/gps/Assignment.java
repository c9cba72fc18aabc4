/*
 * Builds a chart series from track points. The constructor passes each point through add, which
 * keeps a running length and stores a TrackPoint with the distance travelled so far in kilometres.
 * The same point list feeds the bounding box, both map line formats and the GPX text, so all of
 * them follow the order in which points were added. getTitle returns GPX text that
 * ElevationPoint.fromFile can read back.
 */
package app.gps;

import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;

import app.geo.BoundingBox;
import app.geo.ElevationPoint;
import app.geo.GeoMath;
import app.profile.DetailedProfile;
import app.track.TrackPoint;
import chart.ChartView;
import data.DataSeries;

/**
 * The track of a route, read from its GPX file or recorded by GPS. Its chart points are
 * TrackPoints, each at its distance from the start. C4wApp keeps one per Track.
 */
public class Assignment extends DataSeries implements DetailedProfile {
    /**
     * Length of the track in metres.
     */
    private double distance;

    public Assignment(Collection<ElevationPoint> track) {
        for (ElevationPoint point : track) {
            add(point);
        }
    }

    /**
     * Appends a point; the length grows by its distance from the last point.
     */
    protected void add(ElevationPoint point) {
        // The first point adds no length, so it sits at distance 0.
        if (!points.isEmpty()) {
            TrackPoint last = (TrackPoint) points.get(points.size() - 1);
            distance += GeoMath.distanceBetween(last.getLatitude(), last.getLongitude(), point.getLatitude(), point.getLongitude());
        }
        // For example, points 500 m and then 700 m apart are placed at 0, 0.5 and 1.2 km.
        points.add(new TrackPoint(point, distance / 1000));
    }

    /**
     * Length of the track in metres.
     */
    public double getDistance() {
        return distance;
    }

    /**
     * The box around the track, or null without points.
     */
    public BoundingBox getBoundingBox() {
        return BoundingBox.around((ArrayList) points);
    }

    /**
     * The points as osmdroid GeoPoints, for the offline map's line.
     */
    public ArrayList<GeoPoint> getPoints() {
        ArrayList<GeoPoint> line = new ArrayList<>();
        // The line follows the order of the chart points.
        for (ChartView.DataPoint point : points) {
            line.add(new GeoPoint(((TrackPoint) point).getLatitude(), ((TrackPoint) point).getLongitude()));
        }
        return line;
    }

    @Override
    public ArrayList<LatLng> getDetailedPoints() {
        ArrayList<LatLng> line = new ArrayList<>();
        for (ChartView.DataPoint point : points) {
            line.add(new LatLng(((TrackPoint) point).getLatitude(), ((TrackPoint) point).getLongitude()));
        }
        return line;
    }

    /**
     * The track as the text of a GPX file, which ElevationPoint.fromFile reads back.
     */
    public String getTitle() {
        // The header declares the GPX 1.1 namespace, and every point goes into a single trkseg.
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"C4w\">\n<trk><trkseg>\n");
        for (ChartView.DataPoint item : points) {
            TrackPoint point = (TrackPoint) item;
            // The coordinates are written with Double's toString form, which Double.parseDouble in
            // fromFile reads back.
            gpx.append("<trkpt lat=\"").append(point.getLatitude()).append("\" lon=\"").append(point.getLongitude()).append("\">");
            if (point.getElevation() != null) {
                // ele is written only when the elevation is known, so fromFile reads a missing one
                // back as null.
                gpx.append("<ele>").append(point.getElevation()).append("</ele>");
            }
            gpx.append("</trkpt>\n");
        }
        return gpx.append("</trkseg></trk>\n</gpx>\n").toString();
    }
}
