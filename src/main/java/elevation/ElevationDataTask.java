/*
 * Looks up elevations for the points in the shared points list by calling a web service, then
 * hands the results to a subclass. The dataset name picks the path: srtm90m sends every point in
 * one JSON POST, while srtm30m and eudem25m split the points into GET requests of up to 100
 * coordinates each, fetched one after another with a three-second pause. Both paths parse a
 * results array into ElevationPoint objects, keeping a null elevation where an entry has none.
 * Results are delivered only when their count matches the number of points; an unknown dataset or
 * a count mismatch raises ElevationException.
 */
package elevation;

import common.ElevationException;

import app.geo.ElevationPoint;

import app.util.IoUtils;

import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;
import com.quanovio.nqwlibrary.background.BackgroundTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ElevationDataTask extends BackgroundTask {

    private final String dataset;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * The points to look up, which must be filled before execute runs; both request paths read
     * them in list order.
     */
    protected final ArrayList points;


    public ElevationDataTask(String dataset, int connectTimeout, int readTimeout) {
        super(AbsNqwRunnableUpdateProgress.class);
        this.dataset = dataset;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        points = new ArrayList<>();

    }

    /**
     * Final and empty, so subclasses cannot add start-up work here; all work happens in execute.
     */
    @Override
    protected final void onStart() {
    }


    /**
     * Sends one GET to the given URL and parses the body's results array; lines are trimmed and
     * joined without separators before parsing, and each entry's nested location lat and lng
     * become the point's coordinates.
     */
    private ArrayList fetchElevations(String url)
            throws IOException, JSONException {

        HttpURLConnection connection = null;
        BufferedReader reader = null;

        ArrayList results = new ArrayList();
        try {

            connection = IoUtils.openHttpConnection(url, connectTimeout, readTimeout, "GET");
            connection.connect();


            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String readLine;

            while ((readLine = reader.readLine()) != null)
                sb.append(readLine.trim());


            JSONArray jsonArray
                    = new JSONObject(sb.toString()).getJSONArray("results");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Double elevation;
                try {
                    // An entry without a numeric elevation keeps its coordinates with a null
                    // elevation, so it still counts toward the size check in execute.
                    elevation = jsonObject.getDouble("elevation");
                } catch (final JSONException ignored) {
                    elevation = null;
                }
                // Unlike elevation, a missing location, lat or lng throws JSONException and fails
                // the whole request.
                JSONObject jsonLocation = jsonObject.getJSONObject("location");
                results.add(new ElevationPoint(jsonLocation.getDouble("lat"), jsonLocation.getDouble("lng"), elevation));

            }


        } finally {
            // Close errors are swallowed so they cannot replace an exception already thrown from
            // the try block.
            if (reader != null) try {
                reader.close();
            } catch (final IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }

        }
        return results;
    }

    // One request URL per batch of at most 100 points
    private ArrayList buildUrls() {

        int size = points.size();
        ArrayList requestUrls = new ArrayList();

        // With 250 points, i takes 0, 100 and 200, giving batches of 100, 100 and 50 points (the
        // last cut by Math.min), so three URLs.
        for (int i = 0; i < size; i += 100) {
            StringBuilder sb = new StringBuilder();
            List sublist = points.subList(i, Math.min(i + 100, size));

            for (Object element : sublist) {

                ElevationPoint coord = (ElevationPoint) element;

                if (sb.length() > 0)
                    sb.append("|");

                // Locale.ENGLISH keeps a dot as decimal separator whatever the default locale; %f
                // prints six decimals, so two points give 1.000000,2.000000|3.000000,4.000000.
                sb.append(String.format(Locale.ENGLISH, "%1$f,%2$f", coord.getLatitude(), coord.getLongitude()));

            }

            String encodedCoords = sb.toString();
            requestUrls.add(
                    String.format(getServiceUrl(false), dataset, encodedCoords));

        }

        return requestUrls;

    }


    /**
     * Posts every point in one body of the form {"locations":[{"latitude":..,"longitude":..}]} and
     * reads back results whose entries carry latitude and longitude at top level, not in a nested
     * location.
     */
    private ArrayList fetchPostElevations()
            throws ElevationException {

        HttpURLConnection connection = null;
        OutputStream output = null;
        BufferedReader reader = null;
        ArrayList results = new ArrayList();

        // The body is encoded before connecting so its exact byte length is known for fixed-length
        // streaming.
        byte[] contentBytes;
        try {

            JSONArray locations = new JSONArray();
            for (Object element : points) {
                ElevationPoint gp = (ElevationPoint) element;
                JSONObject location = new JSONObject();
                location.put("latitude", gp.getLatitude());
                location.put("longitude", gp.getLongitude());
                locations.put(location);
            }

            JSONObject payload = new JSONObject();
            payload.put("locations", locations);
            contentBytes = payload.toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException ex) {
            throw new ElevationException(ex);
        }

        try {
            connection = IoUtils.openHttpConnection(getServiceUrl(true), connectTimeout, readTimeout, "POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // Fixed-length streaming must be set before connect and needs the exact byte count,
            // which is why the body was built first.
            connection.setFixedLengthStreamingMode(contentBytes.length);
            connection.setDoOutput(true);
            connection.connect();

            output = connection.getOutputStream();
            output.write(contentBytes);

            // The input stream is opened before the status check, so an HTTP error status can
            // already surface here as IOException, which is wrapped below; the check then rejects
            // any status other than 200.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));


            final int respCode = connection.getResponseCode();
            if (respCode != HttpURLConnection.HTTP_OK) {
                throw new ElevationException(String.format(IoUtils.httpErrorFormat, respCode));
            }

            StringBuilder sb = new StringBuilder();
            String readLine;

            while ((readLine = reader.readLine()) != null)
                sb.append(readLine.trim());


            JSONObject jsonResults = new JSONObject(sb.toString());
            JSONArray jsonArray = jsonResults.getJSONArray("results");
            ElevationPoint gp;
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Double elevation;
                try {
                    elevation = jsonObject.getDouble("elevation");
                } catch (final JSONException ignored) {
                    elevation = null;
                }

                gp = new ElevationPoint(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"), elevation);
                results.add(gp);

            }


        } catch (final JSONException | IOException ex) {
            // Parse and I/O failures both become ElevationException, the only checked type execute
            // declares.
            throw new ElevationException(ex);
        } finally {
            if (output != null) try {
                output.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }

            if (reader != null) try {
                reader.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }

            if (connection != null) {
                connection.disconnect();
            }

        }

        return results;

    }

    /**
     * Fetches each batch URL in order and appends its points, so results follow the order of
     * points; the sleep also runs after the last batch, and any failure or interrupt discards
     * everything gathered so far.
     */
    private ArrayList fetchAllElevations() throws ElevationException {

        ArrayList results = new ArrayList();
        ArrayList uris = buildUrls();
        try {

            for (Object uri : uris) {

                results.addAll(fetchElevations((String) uri));
                // pause between consecutive requests
                TimeUnit.SECONDS.sleep(3);

            }

        } catch (final JSONException | IOException | InterruptedException ex) {

            throw new ElevationException(ex);
        }

        return results;

    }


    /**
     * Dataset names match exactly and case-sensitively; a null dataset reaches the final throw
     * because equals is called on the literals.
     */
    private ArrayList fetchForDataset() throws ElevationException {

        if ("srtm90m".equals(dataset))
            return fetchPostElevations();
        else if (("srtm30m".equals(dataset)) || ("eudem25m".equals(dataset)))
            return fetchAllElevations();

        throw new ElevationException();
    }

    /**
     * Receives one result per input point, and is called only after the size check in execute
     * passes.
     */
    protected abstract void deliverResults(ArrayList results);

    /**
     * The elevation service's address: the POST lookup when post is true, else the GET format
     * (%1$s data set, %2$s locations).
     */
    protected abstract String getServiceUrl(boolean post);


    @Override
    protected AbsNqwRunnableUpdateProgress execute() throws ElevationException {

        // Copies the fetched list into a fresh one before checking and delivering it.
        ArrayList results = new ArrayList(fetchForDataset());
        // Only counts are compared: 250 points need 250 results, and 249 fails the task without
        // calling deliverResults.
        if (results.size() != points.size())
            throw new ElevationException();

        deliverResults(results);
        // Delivered: a final state, which ends the task in its queue.
        return new AbsNqwRunnableUpdateProgress(-10001L);
    }


}
