/*
 * An immutable point value, plus a reader that turns a GPX file into points. fromFile walks the
 * XML with a pull parser and keeps the latitude, longitude and elevation of the trkpt being read.
 * It adds a point when that element closes, so each elevation belongs to the trkpt that encloses
 * it.
 */
package app.geo;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A location in degrees, with its elevation in metres when it is known.
 */
public class ElevationPoint {
    private final double latitude;
    private final double longitude;
    private final Double elevation;

    public ElevationPoint(double latitude, double longitude, Double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * null when the elevation is not known.
     */
    public Double getElevation() {
        return elevation;
    }

    /**
     * Reads the track points of a GPX file in their order: each trkpt element with its lat and lon
     * attributes and, when present, its ele child.
     */
    public static ArrayList<ElevationPoint> fromFile(File file) throws IOException {
        ArrayList<ElevationPoint> points = new ArrayList<>();
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream input = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(input, null);
            double lat = 0, lon = 0;
            Double ele = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "trkpt".equals(parser.getName())) {
                    lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                    lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    // Resetting here gives a trkpt with no ele a null elevation instead of the
                    // previous point's.
                    ele = null;
                } else if (event == XmlPullParser.START_TAG && "ele".equals(parser.getName())) {
                    // nextText reads the element's text, and trim drops surrounding whitespace
                    // before parsing.
                    ele = Double.valueOf(parser.nextText().trim());
                } else if (event == XmlPullParser.END_TAG && "trkpt".equals(parser.getName())) {
                    // The point is added only when the trkpt closes, after any ele child has been
                    // read.
                    points.add(new ElevationPoint(lat, lon, ele));
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            // Parser and number errors become IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
        return points;
    }
}
