/*
 * Sends route tracks through C4wApp.syncManager's elevation requests to local servers on port
 * 18082 and reads the points back from the route's file. route writes a track with a chosen number
 * of points; elevations queues the route and idles until the sync manager no longer holds it, then
 * parses the file. One server answers from a stub file; a second answers with a single result that
 * has no elevation.
 */
package elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.TestApp;
import com.quanovio.coded4walking.background.Screen;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import app.content.EditableContentProvider;
import app.geo.ElevationPoint;
import app.gps.Assignment;
import server.ElevationServer;

/**
 * Elevation requests of recorded routes as the app's SyncManager makes them, and what is done
 * with the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ElevationDataTaskTest {
    @Before
    public void start() throws Exception {
        // Each test starts from an isolated app state.
        TestApp.isolate();
    }

    /**
     * A route whose track has these points, each at 5 m.
     */
    private EditableContentProvider route(int points) throws Exception {
        EditableContentProvider route = new EditableContentProvider("en", "Track " + points);
        ArrayList<ElevationPoint> track = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // Points are 0.0001 degrees of latitude apart from 44.995, all at longitude 9.0 and
            // 5.0 m.
            track.add(new ElevationPoint(44.995 + i * 0.0001, 9.0, 5.0));
        }
        // The route file holds the text Assignment.getTitle gives for the track, which
        // ElevationPoint.fromFile reads back.
        Files.write(route.getFile().toPath(), new Assignment(track).getTitle().getBytes());
        return route;
    }

    private ArrayList<ElevationPoint> elevations(EditableContentProvider route, String dataset) throws Exception {
        C4wApp.syncManager.addElevations(route, dataset);
        // At most 50 idles, so a request that never finishes stops the loop instead of hanging;
        // the file is read either way.
        for (int i = 0; i < 50 && C4wApp.syncManager.isQueued(route); i++) {
            TestApp.idle();
        }
        return ElevationPoint.fromFile(route.getFile());
    }

    /**
     * More than 100 points go in several GET requests.
     */
    @Test
    public void batches() throws Exception {
        ElevationServer server = new ElevationServer(new File(TestApp.DATA, "stubs/elevation.txt"), 18082);
        server.start();
        try {
            // 150 points exceed 100, so they go in more than one request.
            ArrayList<ElevationPoint> track = elevations(route(150), "srtm30m");
            assertEquals(150, track.size());
            assertEquals(112, track.get(0).getElevation(), 1e-6);
            // The first and last points carry the stub's elevations, so every request was answered
            // and written back in order.
            assertEquals(141.8, track.get(149).getElevation(), 1e-6);
        } finally {
            server.stop();
        }
    }

    /**
     * An answer without an elevation keeps the point without one; an answer with another number
     * of points changes nothing.
     */
    @Test
    public void answers() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18082), 0);
        server.createContext("/", exchange -> {
            // One result with a location but no elevation field.
            byte[] answer = "{\"results\": [{\"location\": {\"lat\": 44.995, \"lng\": 9.0}}]}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        });
        server.start();
        try {
            // One point against one result: the counts match and the point is left without an
            // elevation.
            assertNull(elevations(route(1), "eudem25m").get(0).getElevation());
            // Two points against one result: the answer is ignored and the first point keeps its
            // 5.0 m.
            assertEquals(5.0, elevations(route(2), "eudem25m").get(0).getElevation(), 0);
        } finally {
            server.stop(0);
        }
    }
}
