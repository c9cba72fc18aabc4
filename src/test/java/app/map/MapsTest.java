/*
 * Exercises a route's two map screens as a user does: start prepares the app with an optional
 * archive, open shows the map as the route page's button does, and small helpers tap action-bar
 * buttons, popups, markers and the chart, then idle the looper before anything is asserted. Screen
 * tags tell the maps apart: "c4w.6" is the osmdroid map with an OfflineTileProvider, "c4w.5" the
 * Google map. BaseMapFragment's static caches and the back stack are cleared around each test,
 * because class statics and the activity outlive a single test here. Markers are found by place,
 * offline by exact coordinates and online by tag identity.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.place.HistoryEntry;
import app.place.PointPlace;
import app.resources.ActionIds;

/**
 * The two maps of a route as a user works them: the route page's "show on map" (c4w.100) opens the
 * offline map when the route's map archive is downloaded, else the Google map (its SDK a stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
    /**
     * Tests write these bytes, whole or damaged, as town_map.zip in the map data dir, where the
     * offline-map tests expect the app to find town_r1's archive.
     */
    private static final File ARCHIVE = new File(TestApp.DATA, "stubs/downloads/town_map.zip");

    private C4wMainActivity activity;

    /** The example data with the given bytes as the downloaded map archive of town_r1 (none if null). */
    private void start(byte[] archive) throws Exception {
        // A new process: nor the maps' shared caches of an earlier test in this JVM.
        TestApp.isolate();
        // Both caches are static, so a camera view or area choice left by an earlier test would
        // otherwise reach the tests that check kept views and kept choices.
        BaseMapFragment.viewStates.clear();
        // The field is read with get(null), so it is static; setAccessible lets the test reach it
        // whatever its access.
        Field areas = BaseMapFragment.class.getDeclaredField("selectionMap");
        areas.setAccessible(true);
        ((Map<?, ?>) areas.get(null)).clear();
        TestApp.install(TestApp.DATA);
        // With null nothing is written and open shows the Google map; mkdirs is needed because the
        // directory may not exist after isolate.
        if (archive != null) {
            C4wApp.getMapDataDir().mkdirs();
            Files.write(new File(C4wApp.getMapDataDir(), "town_map.zip").toPath(), archive);
        }
        // The activity starts only after data and archive are in place, so it sees both.
        activity = TestApp.startPastIntro();
    }

    /** The activity stays on in this JVM: its screens leave, so no map of this test hears the next one. */
    @After
    public void leave() {
        // Activity is still null when start failed before the activity was assigned.
        if (activity != null) {
            // A null name together with POP_BACK_STACK_INCLUSIVE pops every back-stack entry,
            // leaving no map screen subscribed.
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** What the route page's map button does. */
    private void open(String route) throws Exception {
        activity.onShowRoute("c4w.100", C4wApp.getRoute(route));
        TestApp.idle();
    }

    private Fragment screen() {
        // The fragment in the content frame is the current screen; its tag is the screen id the
        // tests compare.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content_frame);
    }

    private void back() throws Exception {
        // popBackStack is asynchronous; the idle call lets the transaction run before the caller
        // looks at screen().
        activity.getSupportFragmentManager().popBackStack();
        TestApp.idle();
    }

    /** Taps the button of that action in the map's action bar. */
    private void action(int action) throws Exception {
        // Each bar button carries its action id as a tag under R.id.scroll_tag;
        // Integer.valueOf(...).equals compares the boxed id with the Object tag and is false for
        // untagged children.
        ViewGroup bar = screen().requireView().findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (Integer.valueOf(action).equals(bar.getChildAt(i).getTag(R.id.scroll_tag))) {
                // A disabled button fails the test here instead of receiving a click that does
                // nothing.
                assertTrue(bar.getChildAt(i).isEnabled());
                bar.getChildAt(i).performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    private static View popup() {
        // Cards, menus and choosers all open as popup windows, so this reads whichever opened last
        // and must be called after the tap that opens the wanted one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static boolean popupShown() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
    }

    /** The view showing that text (TestApp.find fails on the generated ids of radio buttons). */
    private static View child(View root, String text) {
        // Depth-first in child order, returning the first match; contentEquals compares the text
        // as a CharSequence, so styled text matches too. Null when absent, which the tests use to
        // assert a choice is not offered.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = child(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        TestApp.idle();
    }

    private static void check(View root, String text, boolean checked) throws Exception {
        // The text is the failure message; the cast fails if the found view is not a
        // CompoundButton, and setChecked fires its listener as a tap would.
        assertNotNull(text, child(root, text));
        ((CompoundButton) child(root, text)).setChecked(checked);
        TestApp.idle();
    }

    private GoogleMap googleMap() throws Exception {
        // A one-element array lets the callback assign the map; the idle call lets a posted
        // callback run, and null is returned if it still has not.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen().getChildFragmentManager().findFragmentById(R.id.map_fragment))
                .getMapAsync(ready -> map[0] = ready);
        TestApp.idle();
        return map[0];
    }

    private static Marker marker(GoogleMap map, String place) {
        for (Marker marker : map.getMarkers()) {
            // Identity comparison: the marker's tag must be the very object C4wApp returns for
            // that place code.
            if (marker.getTag() == C4wApp.getPoi(place)) {
                return marker;
            }
        }
        return null;
    }

    private static List<Polyline> lines(GoogleMap map) {
        return map.getPolylines();
    }

    private MapView mapView() {
        return screen().requireView().findViewById(R.id.map_view);
    }

    /**
     * isInstance also matches subclasses of the given overlay type.
     */
    private List<Overlay> overlays(Class<?> type) {
        List<Overlay> found = new ArrayList<>();
        for (Overlay overlay : mapView().getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(overlay);
            }
        }
        return found;
    }

    private org.osmdroid.views.overlay.Marker offlineMarker(String place) {
        PointPlace point = (PointPlace) C4wApp.getPoi(place);
        for (Overlay overlay : overlays(org.osmdroid.views.overlay.Marker.class)) {
            GeoPoint at = ((org.osmdroid.views.overlay.Marker) overlay).getPosition();
            // Exact double comparison: a marker counts as the place's only when it sits on the
            // place's coordinates unchanged; null when none does, which
            // alertedPlacesAreHighlighted uses to see a marker removed.
            if (at.getLatitude() == point.getLocation().getLatitude() && at.getLongitude() == point.getLocation().getLongitude()) {
                return (org.osmdroid.views.overlay.Marker) overlay;
            }
        }
        return null;
    }

    /** Draws the view as the screen does, each view on a canvas of its own size. */
    private static void draw(View view) {
        // The bitmap has the view's current size, so the view must already be laid out;
        // createBitmap throws on a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, float x, float y) throws Exception {
        draw(view);
        // A DOWN and an UP at one point 50 ms apart make a tap; drawing first lets the view render
        // what it will hit-test.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    /** Taps the marker icon of the place on the offline map. */
    private void tapOffline(String place) throws Exception {
        // toPixels with null allocates the result point; y - 10 moves the tap up onto the icon
        // drawn over the marker's position.
        Point at = mapView().getProjection().toPixels(offlineMarker(place).getPosition(), null);
        touch(mapView(), at.x, at.y - 10);
    }

    private static boolean onScreen(GoogleMap map, View view, LatLng point) {
        // Bounds are inclusive: in a view 1080 px wide, x = 1080 still counts as on screen.
        Point at = map.getProjection().toScreenLocation(point);
        return at.x >= 0 && at.x <= view.getWidth() && at.y >= 0 && at.y <= view.getHeight();
    }

    /** The tile events the offline map is sent. */
    public static class TileEvents {
        final List<MapFragment.TileEvent> received = new ArrayList<>();

        @Subscribe
        public void onTiles(MapFragment.TileEvent event) {
            received.add(event);
        }
    }

    @Test
    public void offlineMapShowsTheRouteOnItsDownloadedArchive() throws Exception {
        // The intact archive, so the offline map is expected.
        start(Files.readAllBytes(ARCHIVE.toPath()));
        open("town_r1");
        assertEquals("c4w.6", screen().getTag());
        MapView map = mapView();
        assertTrue(map.getTileProvider() instanceof OfflineTileProvider);
        // Zoom is held between 14 and 15 and scrolling is limited in both directions, as the
        // archive's coverage is fixed.
        assertEquals(14, map.getMinZoomLevel(), 0);
        assertEquals(15, map.getMaxZoomLevel(), 0);
        assertTrue(map.isScrollableAreaLimitLatitude() && map.isScrollableAreaLimitLongitude());
        assertEquals(1, overlays(org.osmdroid.views.overlay.CopyrightOverlay.class).size());
        assertEquals(1, overlays(org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay.class).size());
        // One marker per place of town_r1.
        assertEquals(3, overlays(org.osmdroid.views.overlay.Marker.class).size());
        // The solid line is the track, the dashed preview line is empty.
        List<Overlay> lines = overlays(org.osmdroid.views.overlay.Polyline.class);
        // Overlay order fixes the indices: the track's polyline first, the preview second.
        assertEquals(10, ((org.osmdroid.views.overlay.Polyline) lines.get(0)).getActualPoints().size());
        assertEquals(0, ((org.osmdroid.views.overlay.Polyline) lines.get(1)).getActualPoints().size());
        // Every marker inside the view's bounds means the first camera frames the whole route.
        for (String place : new String[]{"town_p1", "town_p2", "town_p3"}) {
            Point at = map.getProjection().toPixels(offlineMarker(place).getPosition(), null);
            assertTrue(place, at.x >= 0 && at.x <= map.getWidth() && at.y >= 0 && at.y <= map.getHeight());
        }

        // A tap on a marker opens its card; its details button the place page.
        tapOffline("town_p2");
        View card = offlineMarker("town_p2").getInfoWindow().getView();
        assertEquals("Cathedral", ((TextView) card.findViewById(R.id.item_subtitle)).getText().toString());
        // The card's item_add button opens the place page, c4w.112.
        click(card, R.id.item_add);
        assertEquals("c4w.112", screen().getTag());

        // Back on the map, the tiles are there again, also when the archive's event reaches the
        // map twice, as one posted while the map registers does.
        TileEvents events = new TileEvents();
        EventBus.getDefault().register(events);
        back();
        EventBus.getDefault().unregister(events);
        EventBus.getDefault().post(events.received.get(0));
        TestApp.idle();
        assertEquals("c4w.6", screen().getTag());
        assertTrue(mapView().getTileProvider() instanceof OfflineTileProvider);
        // Drawing asks the provider for tiles; after idling, a non-empty tile cache shows they
        // were read from the archive again.
        draw(mapView());
        TestApp.idle();
        assertTrue(mapView().getTileProvider().getTileCache().getSize() > 0);
        assertEquals(3, overlays(org.osmdroid.views.overlay.Marker.class).size());

        // The map source: the online map, and from there back to the offline one.
        action(ActionIds.ic_add_menu);
        assertTrue(((CompoundButton) child(popup(), "Offline map")).isChecked());
        check(popup(), "Online map", true);
        assertEquals("c4w.5", screen().getTag());
        // Choosing a source closes the chooser as well as switching the screen.
        assertFalse(popupShown());
        action(ActionIds.ic_add_menu);
        assertTrue(child(popup(), "Offline map").isEnabled());
        check(popup(), "Offline map", true);
        assertEquals("c4w.6", screen().getTag());
    }

    @Test
    public void googleMapKeepsMapTypeAndViewPerRoute() throws Exception {
        start(null);
        // The preference is set before the map opens, so type 4 on the map shows it was restored
        // from there.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("KEY_mapType_v1", 4).apply();
        open("town_r1");
        assertEquals("c4w.5", screen().getTag());
        GoogleMap map = googleMap();
        View view = screen().requireView().findViewById(R.id.map_fragment);
        assertEquals(4, map.getMapType());
        assertTrue(map.isMyLocationEnabled());
        assertEquals(3, map.getMarkers().size());
        assertEquals(10, lines(map).get(0).getPoints().size());
        assertEquals(0, lines(map).get(1).getPoints().size());
        // The preview line has a two-item stroke pattern, unlike the solid track.
        assertEquals(2, lines(map).get(1).getPattern().size());
        // The camera shows the whole route, its width filling more than half the map.
        for (String place : new String[]{"town_p1", "town_p2", "town_p3"}) {
            assertTrue(place, onScreen(map, view, marker(map, place).getPosition()));
        }
        // town_p1 is the westernmost and town_p3 the easternmost place; in a 1080 px view their
        // gap must exceed 540 px.
        int west = map.getProjection().toScreenLocation(marker(map, "town_p1").getPosition()).x;
        int east = map.getProjection().toScreenLocation(marker(map, "town_p3").getPosition()).x;
        assertTrue(east - west > view.getWidth() / 2);

        // The map type chooser: no offline choice without the archive; the type is kept.
        action(ActionIds.ic_add_menu);
        assertFalse(child(popup(), "Offline map").isEnabled());
        check(popup(), "Terrain", true);
        assertEquals(3, map.getMapType());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("KEY_mapType_v1", 0));

        // The view the user left a route in is where the route opens again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.0, 9.0), 17));
        open("park_r2");
        assertTrue(onScreen(map, view, marker(map, "park_p5").getPosition()));
        open("town_r1");
        assertEquals(17, map.getCameraPosition().zoom, 1e-3);
        assertEquals(45.0, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(9.0, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void damagedArchiveIsNotOfferedAsOfflineMap() throws Exception {
        byte[] archive = Files.readAllBytes(ARCHIVE.toPath());
        // Flipping the lowest bit of the middle byte (byte 500 of 1000) damages the archive while
        // keeping its name and size.
        archive[archive.length / 2] ^= 1;
        start(archive);
        open("town_r1");
        // The offline map refuses the archive and says so.
        assertFalse(mapView().getTileProvider() instanceof OfflineTileProvider);
        // The failure dialog is found by its fragment tag and searched for the map_load_failed
        // text.
        assertNotNull(child(((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.quanovio.c4w.main.ignore")).requireDialog().getWindow().getDecorView(),
                activity.getString(R.string.map_load_failed)));
        action(ActionIds.ic_add_menu);
        check(popup(), "Online map", true);
        action(ActionIds.ic_add_menu);
        // After the failure the offline choice stays disabled even from the online map.
        assertFalse(child(popup(), "Offline map").isEnabled());
    }

    @Test
    public void leavingTheGoogleMapBeforeItIsReady() throws Exception {
        start(null);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // executePendingTransactions adds the map screen at once and popBackStackImmediate removes
        // it before the map's async callback can run; idling then delivers that callback with the
        // screen already gone.
        activity.onShowRoute("c4w.100", C4wApp.getRoute("town_r1"));
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        TestApp.idle();
        open("town_r1");
        // Reopening must still frame the route, so the earlier callback left no state that breaks
        // the next map.
        GoogleMap map = googleMap();
        assertTrue(onScreen(map, screen().requireView().findViewById(R.id.map_fragment), marker(map, "town_p3").getPosition()));
    }

    @Test
    public void cardsOfPointsAndAreas() throws Exception {
        start(null);
        open("town_r1");
        GoogleMap map = googleMap();
        // The click must report itself handled, and the card opens as a popup.
        assertTrue(map.clickMarker(marker(map, "town_p1")));
        View card = popup();
        assertEquals("Fountain", ((TextView) card.findViewById(R.id.item_subtitle)).getText().toString());
        // The route count is a plain number in the text, without singular wording.
        assertEquals("On 1 routes", ((TextView) card.findViewById(R.id.item_routes)).getText().toString());
        // Its area's switch reads off; the routes button needs a second route.
        assertEquals(ActionIds.ic_unchecked, card.findViewById(R.id.item_toggle).getTag());
        assertEquals(View.GONE, card.findViewById(R.id.item_display).getVisibility());
        click(card, R.id.item_add);
        // Opening the place page also closes the card.
        assertFalse(popupShown());
        assertEquals("c4w.112", screen().getTag());
        back();

        // An area shown on the map has a card of its own; its switch hides it.
        action(ActionIds.ic_select_areas);
        check(popup(), "Old Town", true);
        // The area's outline is the first polygon; a click on it opens the area's own card.
        map.clickPolygon(map.getPolygons().get(0));
        card = popup();
        assertEquals("Old Town", ((TextView) card.findViewById(R.id.item_subtitle)).getText().toString());
        assertEquals(ActionIds.ic_checked, card.findViewById(R.id.item_toggle).getTag());
        // Switching the area off removes all its polygons, hole included.
        click(card, R.id.item_toggle);
        assertEquals(0, map.getPolygons().size());
        click(card, R.id.item_add);
        assertEquals("c4w.112", screen().getTag());
    }

    @Test
    public void areasShowWithHolesAndKeepTheirChoice() throws Exception {
        start(null);
        open("town_r1");
        GoogleMap map = googleMap();
        View view = screen().requireView().findViewById(R.id.map_fragment);
        action(ActionIds.ic_select_areas);
        assertFalse(((CompoundButton) child(popup(), "Old Town")).isChecked());
        check(popup(), "Old Town", true);
        // The outline and its hole, and the camera on the area.
        assertEquals(2, map.getPolygons().size());
        List<Double> hole = new ArrayList<>();
        for (LatLng point : map.getPolygons().get(1).getPoints()) {
            hole.addAll(Arrays.asList(point.latitude, point.longitude));
        }
        // The hole's corners as latitude/longitude pairs in drawing order: four corners of a
        // rectangle 0.002 degrees on a side.
        assertEquals(Arrays.asList(44.999, 9.004, 44.999, 9.006, 44.997, 9.006, 44.997, 9.004), hole);
        for (LatLng corner : map.getPolygons().get(0).getPoints()) {
            assertTrue(onScreen(map, view, corner));
        }
        Point northWest = map.getProjection().toScreenLocation(new LatLng(45.001, 9.001));
        Point southEast = map.getProjection().toScreenLocation(new LatLng(44.995, 9.01));
        // The area spans 45.001/9.001 to 44.995/9.01; more than 80% of the width or height means
        // the camera zoomed to it.
        assertTrue(southEast.x - northWest.x > view.getWidth() * 0.8 || southEast.y - northWest.y > view.getHeight() * 0.8);
        // Coming back draws the outlines once.
        action(ActionIds.ic_details);
        back();
        map = googleMap();
        assertEquals(2, map.getPolygons().size());

        // A checked area stays checked on the next route, whose own areas come unchecked.
        open("park_r2");
        action(ActionIds.ic_select_areas);
        assertTrue(((CompoundButton) child(popup(), "Old Town")).isChecked());
        assertFalse(((CompoundButton) child(popup(), "River Park")).isChecked());
        check(popup(), "Old Town", false);
        assertEquals(0, map.getPolygons().size());
        // Unchecked areas of other routes are dropped when a route opens.
        open("town_r1");
        action(ActionIds.ic_select_areas);
        assertNull(child(popup(), "River Park"));
        assertFalse(((CompoundButton) child(popup(), "Old Town")).isChecked());
    }

    @Test
    public void chartPointIsMarkedOnTheMap() throws Exception {
        start(null);
        open("town_r1");
        GoogleMap map = googleMap();
        // ic_chart toggles the elevation chart panel.
        action(ActionIds.ic_chart);
        View chart = screen().requireView().findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // A touch at the end of the x axis picks the track's last point.
        touch(chart, chart.getWidth() - 1, chart.getHeight() - 1);
        // The chosen chart point adds a fourth marker, after the route's three.
        assertEquals(4, map.getMarkers().size());
        LatLng at = map.getMarkers().get(3).getPosition();
        // The track's last point, compared to within 1e-9.
        assertEquals(45.0034, at.latitude, 1e-9);
        assertEquals(9.0122, at.longitude, 1e-9);
        // The chart is part of the view kept for the route.
        action(ActionIds.ic_details);
        back();
        chart = screen().requireView().findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        action(ActionIds.ic_chart);
        assertEquals(View.GONE, chart.getVisibility());
        // Hiding the chart also removes its point marker.
        assertEquals(3, googleMap().getMarkers().size());
    }

    @Test
    public void relatedRoutesArePreviewedAndPicked() throws Exception {
        start(null);
        // town_r1 is opened first, so park_r2's related list can offer it; target keeps the camera
        // to compare after the preview.
        open("town_r1");
        open("park_r2");
        GoogleMap map = googleMap();
        LatLng target = map.getCameraPosition().target;
        action(ActionIds.ic_related);
        View picker = screen().requireView().findViewById(R.id.item_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // The route being shown is not offered among its own related routes.
        assertNull(child(picker, "River Park Loop"));
        // The picked route's points and its track preview, the camera on it.
        check(picker, "Old Town Walk", true);
        assertNotNull(marker(map, "town_p1"));
        // Index 1 is the preview polyline, now holding the picked route's 10 track points.
        assertEquals(10, lines(map).get(1).getPoints().size());
        assertEquals(45.001, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(9.009, map.getCameraPosition().target.longitude, 1e-6);
        // OK drops the preview and returns to the route.
        click(picker, R.id.item_picker_confirm);
        assertEquals(View.GONE, picker.getVisibility());
        assertNull(marker(map, "town_p1"));
        assertEquals(3, map.getMarkers().size());
        assertEquals(0, lines(map).get(1).getPoints().size());
        assertEquals(target.latitude, map.getCameraPosition().target.latitude, 1e-6);

        // A place on two routes offers the other; info shows it, edit opens its page.
        map.clickMarker(marker(map, "town_p3"));
        click(popup(), R.id.item_display);
        check(picker, "Old Town Walk", true);
        click(picker, R.id.item_picker_edit);
        assertEquals("c4w.111", screen().getTag());
        // Back rebuilds the view, so picker() is looked up afresh instead of reusing the old local
        // view.
        back();
        action(ActionIds.ic_related);
        check(picker(), "Old Town Walk", true);
        // Info shows the picked route: its places including town_p1, without town_p4.
        click(picker(), R.id.item_picker_info);
        map = googleMap();
        assertEquals(3, map.getMarkers().size());
        assertNotNull(marker(map, "town_p1"));
        assertNull(marker(map, "town_p4"));
    }

    private View picker() {
        // Read from the current view on every call, so it stays valid after the screen is rebuilt.
        return screen().requireView().findViewById(R.id.item_picker);
    }

    /** A user route through a user place and two places of the catalogue, as the app saves them. */
    private static void userRoute() throws Exception {
        // Poi_1 is saved in the user data dir and sits in the middle of Route_1's points; reload
        // makes C4wApp read both files.
        File dir = C4wApp.getUserDataDir();
        Files.writeString(new File(dir, "Poi_1.txt").toPath(),
                "{\"code\": \"Poi_1\", \"name\": {\"en\": \"Bench\"}, \"latitude\": 45.002, \"longitude\": 9.009, \"type\": \"g\"}");
        Files.writeString(new File(dir, "Route_1.txt").toPath(),
                "{\"code\": \"Route_1\", \"name\": {\"en\": \"My walk\"}, \"points\": [\"town_p1\", \"Poi_1\", \"town_p3\"]}");
        C4wApp.reload();
    }

    private static String points(String route) {
        // Keys joined in route order with one space each; trim drops the trailing one, and an
        // empty route gives an empty string.
        StringBuilder keys = new StringBuilder();
        for (Object point : C4wApp.getRoute(route).getPoints()) {
            keys.append(((PointPlace) point).getKey()).append(' ');
        }
        return keys.toString().trim();
    }

    @Test
    public void actionBarOpensTheRoutesScreens() throws Exception {
        start(null);
        open("town_r1");
        // Parallel arrays: action i must open screen i, and back() returns to the map before the
        // next action.
        int[] actions = {ActionIds.ic_details, ActionIds.ic_edit_content, ActionIds.ic_open_file, ActionIds.ic_gpx};
        String[] screens = {"c4w.114", "c4w.111", "c4w.116", "c4w.115"};
        for (int i = 0; i < actions.length; i++) {
            action(actions[i]);
            assertEquals(screens[i], screen().getTag());
            back();
        }
    }

    @Test
    public void userRouteIsEditedOnTheMap() throws Exception {
        start(null);
        userRoute();
        open("Route_1");
        GoogleMap map = googleMap();
        map.clickMarker(marker(map, "Poi_1"));
        View card = popup();
        // The card's edit button turns it into an edit card in place, its buttons retagged with
        // location and remove icons.
        click(card, R.id.item_edit);
        assertTrue(popupShown());
        assertEquals(ActionIds.ic_location, card.findViewById(R.id.item_add).getTag());
        assertEquals(ActionIds.ic_remove_from_route, card.findViewById(R.id.item_edit).getTag());
        assertTrue(card.findViewById(R.id.item_toggle).isEnabled() && card.findViewById(R.id.item_display).isEnabled());
        // In edit mode the toggle moves Poi_1 one step up, turning "town_p1 Poi_1 town_p3" into
        // "Poi_1 town_p1 town_p3"; the saved file, read with whitespace removed, must hold the new
        // order.
        click(card, R.id.item_toggle);
        assertEquals("Poi_1 town_p1 town_p3", points("Route_1"));
        assertTrue(Files.readString(new File(C4wApp.getUserDataDir(), "Route_1.txt").toPath())
                .replaceAll("\\s", "").contains("[\"Poi_1\",\"town_p1\",\"town_p3\"]"));

        map.clickMarker(marker(map, "Poi_1"));
        click(popup(), R.id.item_edit);
        // Poi_1 is now first, so moving it up is disabled.
        assertFalse(popup().findViewById(R.id.item_toggle).isEnabled());
        // In edit mode item_add carries the location icon and opens screen c4w.504.
        click(popup(), R.id.item_add);
        assertEquals("c4w.504", screen().getTag());
        back();
        map = googleMap();
        map.clickMarker(marker(map, "town_p3"));
        click(popup(), R.id.item_edit);
        // The second press on item_edit, the remove button, takes town_p3 off the route and off
        // the map.
        click(popup(), R.id.item_edit);
        assertEquals("Poi_1 town_p1", points("Route_1"));
        assertEquals(2, map.getMarkers().size());

        // A place of a related route is added from its preview.
        action(ActionIds.ic_related);
        check(picker(), "Old Town Walk", true);
        map.clickMarker(marker(map, "town_p2"));
        // A place shown only by the related preview gets the add-to-route icon; adding appends it
        // at the end.
        assertEquals(ActionIds.ic_add_to_route, popup().findViewById(R.id.item_edit).getTag());
        click(popup(), R.id.item_edit);
        assertEquals("Poi_1 town_p1 town_p2", points("Route_1"));
        // A user place off its last route: the app offers to delete it.
        map.clickMarker(marker(map, "Poi_1"));
        click(popup(), R.id.item_edit);
        // Removing Poi_1 leaves it on no route, so the delete-place dialog is shown under its tag.
        click(popup(), R.id.item_edit);
        assertEquals("town_p1 town_p2", points("Route_1"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("com.quanovio.c4w.DIALOG_TAG_DELETE_POI"));

        // The edit menu and the edit button.
        action(ActionIds.ic_edit_menu);
        child(popup(), "Edit route").performClick();
        TestApp.idle();
        assertEquals("c4w.505", screen().getTag());
        back();
        action(ActionIds.ic_edit);
        // ic_edit opens the dialog fragment tagged c4w.503.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("c4w.503"));
    }

    @Test
    public void gpsPanelOnTheMapOfAUserRoute() throws Exception {
        start(null);
        userRoute();
        open("Route_1");
        View panel = screen().requireView().findViewById(R.id.gps_controls);
        TextView status = panel.findViewById(R.id.gps_status);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Not recorded yet", status.getText().toString());
        click(panel, R.id.gps_button);
        child(popup(), "Start recording").performClick();
        TestApp.idle();
        // Starting a recording from the panel's menu makes the background service monitor this
        // route.
        assertTrue(C4wApp.backgroundService.isMonitoringPoi((app.content.EditableContentProvider) C4wApp.getRoute("Route_1")));
        assertEquals("Recording", status.getText().toString());

        action(ActionIds.ic_edit_menu);
        child(popup(), "Hide GPS panel").performClick();
        TestApp.idle();
        assertEquals(View.GONE, panel.getVisibility());
        // Leaving for details and returning rebuilds the view; the panel must stay hidden, so the
        // choice outlives the view.
        action(ActionIds.ic_details);
        back();
        panel = screen().requireView().findViewById(R.id.gps_controls);
        assertEquals(View.GONE, panel.getVisibility());
        action(ActionIds.ic_edit_menu);
        child(popup(), "Show GPS panel").performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void alertedPlacesAreHighlighted() throws Exception {
        start(Files.readAllBytes(ARCHIVE.toPath()));
        open("town_r1");
        HashSet<HistoryEntry> alerts = new HashSet<>();
        // Two places and an area are alerted: town_p2 is on town_r1, town_p4 is not.
        for (String place : new String[]{"town_p2", "town_p4", "park_a2"}) {
            alerts.add(new HistoryEntry(C4wApp.getPoi(place)));
        }
        AppEvents.postPoiSet(alerts);
        TestApp.idle();
        // Marker icons are compared by colour: alerted places use selected, others on the route
        // in_route.
        int selected = activity.getColor(R.color.selected), inRoute = activity.getColor(R.color.in_route);
        assertEquals(selected, colour("town_p2"));
        assertEquals(inRoute, colour("town_p1"));
        // An alerted place off the route gets its own marker in the selected colour.
        assertEquals(selected, colour("town_p4"));
        // An alerted area new to the map is switched on, though this map's archive does not cover it.
        int outlined = 0;
        for (Overlay outline : overlays(org.osmdroid.views.overlay.Polygon.class)) {
            // Summed point count of all polygon overlays, 5 once the alerted area is drawn.
            outlined += ((org.osmdroid.views.overlay.Polygon) outline).getActualPoints().size();
        }
        assertEquals(5, outlined);
        action(ActionIds.ic_select_areas);
        assertTrue(((CompoundButton) child(popup(), "River Park")).isChecked());
        // The alerted area is checked and locked in the chooser, while the route's own area can
        // still be toggled.
        assertFalse(child(popup(), "River Park").isEnabled());
        assertTrue(child(popup(), "Old Town").isEnabled());

        // An empty alert set turns the highlight off again and removes the marker added for
        // town_p4.
        AppEvents.postPoiSet(new HashSet<>());
        TestApp.idle();
        assertEquals(inRoute, colour("town_p2"));
        assertNull(offlineMarker("town_p4"));
    }

    /** The background colour of the place's marker on the offline map. */
    private int colour(String place) {
        // The pixel at (0, 0) of the icon's bitmap is taken as its background colour; an icon that
        // is not a BitmapDrawable fails the cast.
        return ((BitmapDrawable) offlineMarker(place).getIcon()).getBitmap().getPixel(0, 0);
    }
}
