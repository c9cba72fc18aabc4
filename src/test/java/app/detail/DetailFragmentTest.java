/*
 * Drives the main activity under Robolectric to check the route page, the place list of a route
 * and the elevation chart, using the same taps, Back presses and direct onShowRoute calls a user's
 * actions would cause. Each test starts from setup, which isolates the app, installs the shared
 * data set, writes one user place and one user route into the user data folder, and starts the
 * activity past its intro. The helpers read views from whichever fragment Screens.shown reports,
 * so they are called only after TestApp.idle has let a fragment change settle. Screens are
 * identified only by fragment tag and by visible texts.
 */
package app.detail;

import static app.viewer.Screens.labels;
import static app.viewer.Screens.popup;
import static app.viewer.Screens.shown;
import static app.viewer.Screens.tapInPopup;
import static app.viewer.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.viewer.Screens;

import app.geo.ElevationPoint;
import app.track.TrackPoint;
import chart.ChartView;
import data.DataSeries;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;
import com.quanovio.coded4walking.views.C4wChart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The route page (D1), a route's places (D2), the elevation chart (D7) and the sections, rows and
 * cards they are built of (D8).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {
    /**
     * Recreated for every test by start; every helper looks up views through it, so none can run
     * before setup.
     */
    private C4wMainActivity activity;

    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        // The user place and route are written before the activity starts, so the later lookups of
        // Poi_1 and Route_1 find them; Route_1 puts Poi_1 between the built-in places town_p2 and
        // town_p4, giving the place-list tests a mixed route of three entries.
        Screens.writeUserFile("Poi_1.txt", "{\"code\": \"Poi_1\", \"name\": {\"en\": \"My bench\"},"
                + " \"latitude\": 45.002, \"longitude\": 9.01, \"type\": \"g\"}");
        Screens.writeUserFile("Route_1.txt", "{\"code\": \"Route_1\", \"name\": {\"en\": \"My walk\"},"
                + " \"points\": [\"town_p2\", \"Poi_1\", \"town_p4\"], \"difficulty\": \"easy\", \"amenities\": []}");
        activity = TestApp.startPastIntro();
    }

    /**
     * Searches only inside the view of the fragment Screens.shown reports, so a view with the same
     * id elsewhere in the activity is never picked up.
     */
    private View view(int id) {
        return shown(activity).getView().findViewById(id);
    }

    private String text(int id) {
        // Trimmed so comparisons ignore any leading or trailing whitespace in the bound text.
        return ((TextView) view(id)).getText().toString().trim();
    }

    /** The texts of a container's rows, dividers left out. */
    private List<String> rows(int container, int text) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = (ViewGroup) view(container);
        // Walks the container's direct children in layout order and looks for the text id inside
        // each one.
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView row = group.getChildAt(i).findViewById(text);
            // Children without the text id, such as dividers, give null and are skipped, so the
            // list holds only real rows.
            if (row != null) {
                rows.add(row.getText().toString());
            }
        }
        return rows;
    }

    private void back() throws InterruptedException {
        // Goes through the dispatcher, the same path as the system Back key, so fragment
        // back-stack handling runs; idle then lets the resulting transaction finish before the
        // next view lookup.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
    }

    @Test
    public void routePageShowsItsSections() throws Exception {
        ListView routes = activity.findViewById(R.id.list_view);
        // The row is found by its label rather than by position, so a change in the list's order
        // doesn't break the test.
        tapRow(routes, labels(routes).indexOf("Old Town Walk"));
        assertEquals("c4w.111", shown(activity).getTag());
        assertEquals("Track", text(R.id.detail_title));
        assertEquals("A walk through the old town. See the town site.", text(R.id.detail_description));
        assertTrue(view(R.id.detail_description).isShown());
        // The sections start closed, so each one must be opened before its contents are shown and
        // can be checked.
        Screens.openSection(activity, "detail_chart_label");
        Screens.openSection(activity, "detail_photos_label");
        Screens.openSection(activity, "detail_tracks_label");
        Screens.openSection(activity, "detail_waypoints_label");
        assertTrue(view(R.id.detail_chart).isShown());
        assertEquals(1, ((ViewGroup) view(R.id.detail_photo_container)).getChildCount());
        assertEquals(Arrays.asList("Audio guide", "Guide", "Old Town map"), rows(R.id.detail_tracks_container, R.id.download_title));
        assertEquals(Arrays.asList("Fountain", "Cathedral", "Museum"), rows(R.id.detail_waypoints_container, R.id.waypoint_label));
        // Numbers count from 1 in the route's order and line up with the labels checked just
        // above.
        assertEquals(Arrays.asList("1", "2", "3"), rows(R.id.detail_waypoints_container, R.id.waypoint_number));
        // Hidden for this built-in route; userRoutePageOffersItsMenu shows that the button works
        // for the user route.
        assertFalse(view(R.id.detail_menu_button).isShown());
        // a waypoint opens its page seen from the route; coming back keeps the open sections
        ((ViewGroup) view(R.id.detail_waypoints_container)).getChildAt(2).performClick();
        TestApp.idle();
        assertEquals("c4w.112", shown(activity).getTag());
        assertEquals("Cathedral", text(R.id.subtitle_text));
        back();
        // Both sections opened before leaving are still shown after Back from the place page.
        assertTrue(view(R.id.detail_photo_container).isShown());
        assertTrue(view(R.id.detail_waypoints_container).isShown());
        // and after Back to the list and another route's page
        back();
        // The list view is fetched again after each Back, since the earlier reference may belong
        // to a view that has since been replaced.
        routes = activity.findViewById(R.id.list_view);
        tapRow(routes, labels(routes).indexOf("River Park Loop"));
        back();
        routes = activity.findViewById(R.id.list_view);
        tapRow(routes, labels(routes).indexOf("Old Town Walk"));
        // The waypoints section is still open after visiting River Park Loop, so the open state
        // belongs to the route rather than to one visit of the page.
        assertTrue(view(R.id.detail_waypoints_container).isShown());
        // the page shows another route with its own sections, and the first one's again
        activity.onShowRoute("c4w.111", C4wApp.getRoute("town_r3"));
        TestApp.idle();
        assertEquals("Route", text(R.id.detail_title));
        assertTrue(view(R.id.detail_description).isShown());
        assertFalse(view(R.id.detail_chart_label).isShown());
        assertFalse(view(R.id.detail_waypoints_container).isShown());
        // Back on town_r1, the sections opened earlier for it reappear.
        activity.onShowRoute("c4w.111", C4wApp.getRoute("town_r1"));
        TestApp.idle();
        assertTrue(view(R.id.detail_chart_label).isShown());
        assertTrue(view(R.id.detail_waypoints_container).isShown());
        // the header opens the route's map, also for a route without an offline map
        activity.onShowRoute("c4w.111", C4wApp.getRoute("park_r2"));
        TestApp.idle();
        TestApp.tap(activity, "detail_action_button");
        assertEquals("c4w.5", shown(activity).getTag());
    }

    @Test
    public void chartSelectsThePointNearestToATouchOnItsAxis() throws Exception {
        activity.onShowRoute("c4w.111", C4wApp.getRoute("town_r1"));
        TestApp.idle();
        Screens.openSection(activity, "detail_chart_label");
        C4wChart chart = (C4wChart) view(R.id.detail_chart);
        // Records the x value of every selected point and a marker for each double tap, in arrival
        // order, so later assertions can read the last entry.
        final List<Object> picked = new ArrayList<>();
        ChartView.ChartListener listener = new ChartView.ChartListener() {
            @Override
            public void onSelect(ChartView.DataPoint point) {
                picked.add(point.getX());
            }

            @Override
            public void onDoubleTap() {
                picked.add("double tap");
            }
        };
        chart.setListener(listener);
        // drawn on screen, as a touch finds it
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // One pixel above the bottom padding lies on the x axis, where a touch selects the point
        // nearest to it in x.
        float bottom = chart.getHeight() - chart.getPaddingBottom() - 1;
        touch(chart, MotionEvent.ACTION_DOWN, 0, chart.getWidth() - 1, bottom);
        touch(chart, MotionEvent.ACTION_DOWN, 0, 0, bottom);
        assertEquals(2, picked.size());
        // A touch at the right edge picks a larger x than one at the left edge; no exact values
        // are asserted.
        assertTrue((Double) picked.get(0) > (Double) picked.get(1));
        // far from the axis a double tap goes to the listener
        for (int i = 0; i < 4; i++) {
            // Four events at 0, 100, 200 and 300 ms alternate down and up at mid-width, one pixel
            // from the top and far from the axis, so they form two quick taps that the chart
            // reports as a double tap, not a selection.
            touch(chart, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, i * 100, chart.getWidth() / 2f, 1);
        }
        assertEquals("double tap", picked.get(picked.size() - 1));

        // a chart made without attributes draws and selects too
        C4wChart plain = new C4wChart(activity, null);
        DataSeries series = new DataSeries();
        // Two points at the same position, 100 m and 120 m high, at x 1 and 2; the touch at the
        // bottom-right corner, 399 by 199, selects x 2.0.
        series.points.add(new TrackPoint(new ElevationPoint(45, 9, 100.0), 1));
        series.points.add(new TrackPoint(new ElevationPoint(45, 9, 120.0), 2));
        plain.setChartData(series, true);
        plain.setListener(listener);
        plain.layout(0, 0, 400, 200);
        plain.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        touch(plain, MotionEvent.ACTION_DOWN, 0, 399, 199);
        assertEquals(2.0, picked.get(picked.size() - 1));
        // a single point past 10 km still gets an axis
        series.points.remove(0);
        // After the removal one point is left, and it is replaced by one at x 25, so the series
        // has a single x value with no span; a touch at x 0 must still select 25.0.
        series.points.set(0, new TrackPoint(new ElevationPoint(45, 9, 120.0), 25));
        plain.setChartData(series, true);
        touch(plain, MotionEvent.ACTION_DOWN, 0, 0, 199);
        assertEquals(25.0, picked.get(picked.size() - 1));
    }

    private static void touch(View view, int action, long later, float x, float y) {
        // The down time is now and the event time lies the given number of milliseconds later,
        // which is what spaces the events of a double tap apart.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now + later, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // obtain takes the event from a pool, so it is handed back once dispatched.
        event.recycle();
    }

    @Test
    public void userRoutePageOffersItsMenu() throws Exception {
        // Route_1 is the user route written in setup, so its page shows the menu button.
        activity.onShowRoute("c4w.111", C4wApp.getRoute("Route_1"));
        TestApp.idle();
        TestApp.tap(activity, "detail_menu_button");
        tapInPopup("List places");
        // List places opens the place list, the tag the place-list tests below start from.
        assertEquals("c4w.114", shown(activity).getTag());
        back();
        TestApp.tap(activity, "detail_menu_button");
        tapInPopup("Share route");
        // Robolectric records the send intent instead of launching anything, so its action can be
        // read back.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        TestApp.tap(activity, "detail_menu_button");
        tapInPopup("Delete route");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The delete confirmation is cancelled, which keeps the route so the menu can still be
        // used for Edit route.
        ShadowDialog.getLatestDialog().cancel();
        TestApp.idle();
        TestApp.tap(activity, "detail_menu_button");
        tapInPopup("Edit route");
        assertEquals("c4w.505", shown(activity).getTag());
    }

    @Test
    public void placeListOfAUserRouteMovesAndRemovesPlaces() throws Exception {
        activity.onShowRoute("c4w.114", C4wApp.getRoute("Route_1"));
        TestApp.idle();
        ListView list = (ListView) view(R.id.content_list);
        // The stored codes town_p2, Poi_1 and town_p4 appear by their names, in the route's order.
        assertEquals(Arrays.asList("Cathedral", "My bench", "Bridge"), labels(list));
        View card = list.getAdapter().getView(1, null, list);
        // The card for position 1 shows rank 2, so ranks count from 1.
        assertEquals("2", ((TextView) card.findViewById(R.id.rank)).getText().toString());
        tapRow(list, 0);
        assertNotNull(TestApp.find(popup(), "Move down"));
        // The first row offers Move down but no Move up, since nothing is above it.
        assertEquals(null, TestApp.find(popup(), "Move up"));
        tapInPopup("Move down");
        // Moving row 0 down swaps the first two entries.
        assertEquals(Arrays.asList("My bench", "Cathedral", "Bridge"), labels(list));
        tapRow(list, 2);
        tapInPopup("Remove from route");
        assertEquals(Arrays.asList("My bench", "Cathedral"), labels(list));
        // the route is saved as changed
        String saved = new String(Files.readAllBytes(new File(C4wApp.getUserDataDir(), "Route_1.txt").toPath()));
        // Whitespace is stripped so the check doesn't depend on how the file is formatted; after
        // the move and the removal of town_p4 the points are Poi_1 then town_p2, and the saved
        // file is the failure message.
        assertTrue(saved, saved.replaceAll("\\s", "").contains("\"points\":[\"Poi_1\",\"town_p2\"]"));
        // only a user place can be edited
        tapRow(list, 1);
        // Row 1 is now the built-in Cathedral, whose popup has no Edit entry, unlike the user
        // place in row 0.
        assertEquals(null, TestApp.find(popup(), "Edit"));
        popup().performClick();
        tapRow(list, 0);
        tapInPopup("Edit");
        assertEquals("c4w.504", shown(activity).getTag());
    }

    @Test
    public void placeListOfARouteOpensThePlace() throws Exception {
        activity.onShowRoute("c4w.114", C4wApp.getRoute("park_r2"));
        TestApp.idle();
        ListView list = (ListView) view(R.id.content_list);
        assertEquals(Arrays.asList("Museum", "Bridge", "Picnic meadow"), labels(list));
        View card = list.getChildAt(0);
        // The subtitle counts the routes that pass through the place.
        assertEquals("On 2 routes", ((TextView) card.findViewById(R.id.subtitle)).getText().toString());
        Screens.moveTo(activity, 45.004, 9.013);
        // The card read before the move shows the new distance, so distances are refreshed on the
        // existing row.
        assertEquals("0 m away", ((TextView) card.findViewById(R.id.distance)).getText().toString());
        tapRow(list, 2);
        assertEquals("c4w.112", shown(activity).getTag());
        // Tapping the third row opens the place page for Picnic meadow.
        assertEquals("Picnic meadow", text(R.id.subtitle_text));
    }
}
