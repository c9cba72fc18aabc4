/*
 * Robolectric tests of places and routes the user makes. Each test starts from an isolated app
 * with the test data installed and the intro passed, then drives menus and dialogs through Ui and
 * reads results back from C4wApp lookups and from the user data files. Restarts are imitated by
 * TestApp.forgetUserContent followed by C4wApp.reload, so any check made after that proves what
 * was written to disk. userFiles writes a prepared earlier session straight to the user folder for
 * the delete, share and failure tests.
 */
package com.quanovio.coded4walking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.content.EditableContentProvider;
import app.map.RouteMapFragment;
import app.place.Place;
import app.place.PlaceType;
import app.place.UserPlace;
import app.route.Amenity;
import app.route.Difficulty;
import app.search.SearchFragment;
import app.util.IoUtils;
import fragment.edit.AccessibilityFragment;
import fragment.edit.CategoryFragment;
import navigation.SortHelper;

/**
 * The user's own places and routes (U1-U8): create, edit, save, delete, share.
 */
@RunWith(RobolectricTestRunner.class)
public class UserContentTest {
    /**
     * Rebuilt in start() before every test, so no state passes between tests.
     */
    private C4wMainActivity activity;

    @Before
    public void start() throws Exception {
        // The order matters: the app is isolated and the data installed before the activity
        // starts, so the activity loads the installed data.
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
    }

    /**
     * The bottom bar's icon opens a popup, its item opens a choice dialog, and OK confirms; every
     * tap idles, so each Ui.dialog() is the one the previous tap opened.
     */
    private void create(String choice) throws InterruptedException {
        Ui.bar(activity, R.drawable.ic_me_actions);
        Ui.tap(Ui.popup(), "New place or route");
        Ui.tap(Ui.dialog(), choice);
        Ui.tap(Ui.dialog(), "OK");
    }

    /**
     * The key of what the screen on top shows.
     */
    private String shown() {
        // Only fragments that implement SortHelper.SortCallbacks work here; any other top fragment
        // fails the cast. The first sort argument is taken as the key of the shown place or route.
        return ((SortHelper.SortCallbacks) Ui.top(activity)).sortOrder().getArgs()[0];
    }

    private void type(int input, String text) {
        ((EditText) activity.findViewById(input)).setText(text);
    }

    private void back() throws InterruptedException {
        // The dispatcher pops the top screen, and idling lets the edit screen's work on leaving
        // run before the next step.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
    }

    /**
     * User places and routes of an earlier session: the bench and the kiosk in the bench walk,
     * the kiosk also in the kiosk walk.
     */
    private void userFiles() throws Exception {
        // All places share one position and type; %s slots take the number and the English name,
        // and a route's points slot takes a comma-separated list of quoted keys.
        String place = "{\"code\": \"Poi_%s\", \"name\": {\"en\": \"%s\"}, \"type\": \"g\", \"latitude\": 45.002, \"longitude\": 9.011}";
        String route = "{\"code\": \"Route_%s\", \"name\": {\"en\": \"%s\"}, \"points\": [%s]}";
        File user = C4wApp.getUserDataDir();
        IoUtils.writeString(new File(user, "Poi_1.txt"), String.format(place, 1, "Bench"), false);
        IoUtils.writeString(new File(user, "Poi_2.txt"), String.format(place, 2, "Kiosk"), false);
        // Bench walk holds Poi_1, Poi_2 and the catalogue place town_p3, while Kiosk walk holds
        // Poi_2 only. So the kiosk is in 2 routes and the bench in 1.
        IoUtils.writeString(new File(user, "Route_1.txt"), String.format(route, 1, "Bench walk", "\"Poi_1\", \"Poi_2\", \"town_p3\""), false);
        IoUtils.writeString(new File(user, "Route_2.txt"), String.format(route, 2, "Kiosk walk", "\"Poi_2\""), false);
        // In-memory user content is dropped first, so the reload reads the files just written;
        // idling lets the loading finish.
        TestApp.forgetUserContent();
        C4wApp.reload();
        TestApp.idle();
    }

    @Test
    public void createPlaceAtMyLocation() throws Exception {
        // With no fix yet, the choice is refused with a dialog; the same menu path succeeds once
        // Ui.locate has supplied a fix.
        create("A place at my position");
        assertTrue(TestApp.find(Ui.dialog(), "No location yet. Wait for a GPS fix and try again.") != null);
        Ui.tap(Ui.dialog(), "OK");

        Ui.locate(activity, 45.0045, 9.0145);
        create("A place at my position");
        assertTrue(Ui.top(activity) instanceof CategoryFragment);
        // The new place is found through the key of the edit screen now on top, so the lookup also
        // proves that this screen belongs to it.
        UserPlace place = (UserPlace) C4wApp.getPoi(shown());
        assertEquals("New point", place.getLabel());
        assertEquals(45.0045, place.getLocation().getLatitude(), 0);
        assertTrue(place.getDirectory().getName().startsWith("Poi_"));
        assertTrue(place.getDirectory().exists());
    }

    @Test
    public void createEmptyRouteAndGiveItAStartPoint() throws Exception {
        Ui.locate(activity, 45.0045, 9.0145);
        create("An empty route");
        assertTrue(Ui.top(activity) instanceof RouteMapFragment);
        EditableContentProvider route = (EditableContentProvider) C4wApp.getRoute(shown());
        assertTrue(route.getPoints().isEmpty());
        assertTrue(route.getDirectory().exists());

        // The edit icon sits in the action bar, which scrolls like the bottom bar, so pick is used
        // here too.
        Ui.pick(activity.findViewById(R.id.action_bar), R.drawable.ic_edit);
        assertNotNull(TestApp.find(Ui.dialog(), "This route has no points yet. Add your location as its start point?"));
        Ui.tap(Ui.dialog(), "Yes");
        Place start = route.getPoints().get(0);
        assertEquals(9.0145, ((UserPlace) start).getLocation().getLongitude(), 0);
        // The start point's key is written into the route's file right away, not only on leaving
        // the editor.
        assertTrue(IoUtils.readFile(route.getDirectory(), -1).contains(start.getKey()));
        // The box was checked: the new start point is open for editing.
        assertTrue(Ui.top(activity) instanceof CategoryFragment);
    }

    @Test
    public void editedPlaceAndRouteComeBackAfterRestart() throws Exception {
        Ui.locate(activity, 45.0045, 9.0145);
        create("An empty route");
        EditableContentProvider route = (EditableContentProvider) C4wApp.getRoute(shown());
        Ui.pick(activity.findViewById(R.id.action_bar), R.drawable.ic_edit);
        Ui.tap(Ui.dialog(), "Yes");
        UserPlace place = (UserPlace) route.getPoints().get(0);

        // The name field holds one language at a time: the English name is typed first, and
        // switching to "it" shows an empty field for the Italian name and description.
        type(R.id.name_input, "Bench");
        Ui.pick(activity.findViewById(R.id.language_group), "it");
        type(R.id.name_input, "Panchina");
        type(R.id.description_input, "Una panchina all'ombra");
        Ui.pick(activity.findViewById(R.id.primary_group), PlaceType.PICNIC);
        // Leaving the place editor is what saves the place before the route is opened for editing.
        back();

        // This route action opens the route's editor, checked by the AccessibilityFragment
        // assertion; here the English description is typed before the switch to Italian.
        activity.onRouteAction("c4w.505", route);
        TestApp.idle();
        assertTrue(Ui.top(activity) instanceof AccessibilityFragment);
        type(R.id.name_input, "Shady walk");
        type(R.id.description_input, "A walk in the shade");
        Ui.pick(activity.findViewById(R.id.language_group), "it");
        type(R.id.name_input, "Passeggiata all'ombra");
        Ui.pick(activity.findViewById(R.id.primary_group), Difficulty.MODERATE);
        Ui.pick(activity.findViewById(R.id.accessibility_group), Amenity.PETS);
        back();

        // A new start reads the user files again.
        TestApp.forgetUserContent();
        // A null lookup here shows the forget step took effect, so every value read after the
        // reload comes from the files.
        assertNull(C4wApp.getRoute(route.getKey()));
        C4wApp.reload();
        TestApp.idle();
        UserPlace readPlace = (UserPlace) C4wApp.getPoi(place.getKey());
        // getString gives the name in a language and getPath the description, as the typed values
        // show.
        assertEquals(Arrays.asList("Bench", "Panchina", "Una panchina all'ombra", PlaceType.PICNIC),
                Arrays.asList(readPlace.getString("en"), readPlace.getString("it"), readPlace.getPath("it"), readPlace.getType()));
        assertEquals(place.getLocation().getLatitude(), readPlace.getLocation().getLatitude(), 0);
        EditableContentProvider readRoute = (EditableContentProvider) C4wApp.getRoute(route.getKey());
        assertEquals(Arrays.asList("Shady walk", "Passeggiata all'ombra", "A walk in the shade", Difficulty.MODERATE,
                Arrays.asList(Amenity.PETS), Arrays.asList(readPlace)), Arrays.asList(readRoute.getString("en"),
                readRoute.getString("it"), readRoute.getPath("en"), readRoute.getDifficulty(), readRoute.getAmenities(),
                readRoute.getPoints()));
        // Comparing the whole JSON also covers any fields the lists above leave out.
        assertEquals(route.toJson().toString(), readRoute.toJson().toString());

        Ui.bar(activity, R.drawable.mn_latest);
        assertTrue(Ui.top(activity) instanceof SearchFragment);
        assertNotNull(TestApp.find(activity.getWindow().getDecorView(), "Shady walk"));
    }

    @Test
    public void deletePlaceDetachesItFromRoutes() throws Exception {
        userFiles();
        UserPlace kiosk = (UserPlace) C4wApp.getPoi("Poi_2");
        // The place's page is opened first, so the test can check that deleting the place leaves
        // that page.
        activity.onShowPlace("c4w.112", kiosk, null);
        TestApp.idle();
        activity.onPlaceAction("c4w.508", kiosk);
        TestApp.idle();
        // The count is 2 because both Bench walk and Kiosk walk list Poi_2.
        assertNotNull(TestApp.find(Ui.dialog(), "This place is in 2 routes. Delete it?"));
        Ui.tap(Ui.dialog(), "Delete");
        assertNull(C4wApp.getPoi("Poi_2"));
        assertFalse(kiosk.getDirectory().exists());
        EditableContentProvider benchWalk = (EditableContentProvider) C4wApp.getRoute("Route_1");
        // Only the deleted place leaves the route; the other points keep their order, and the
        // route's file is rewritten without the key.
        assertEquals(Arrays.asList(C4wApp.getPoi("Poi_1"), C4wApp.getPoi("town_p3")), benchWalk.getPoints());
        assertFalse(IoUtils.readFile(benchWalk.getDirectory(), -1).contains("Poi_2"));
        // Its page is left.
        assertTrue(Ui.top(activity) instanceof SearchFragment);

        // From the map, only a place in no route is offered for deletion.
        UserPlace bench = (UserPlace) C4wApp.getPoi("Poi_1");
        activity.onPlaceAction("c4w.513", bench);
        TestApp.idle();
        // The bench is still in Bench walk, so no dialog opens; after setInRoute detaches it, the
        // same action offers deletion.
        assertNull(TestApp.find(Ui.dialog(), "Bench is in no route now. Delete it?"));
        benchWalk.setInRoute(bench, false);
        activity.onPlaceAction("c4w.513", bench);
        TestApp.idle();
        Ui.tap(Ui.dialog(), "Delete");
        assertNull(C4wApp.getPoi("Poi_1"));
        assertFalse(bench.getDirectory().exists());
    }

    @Test
    public void deleteRouteWithItsOrphanPlaces() throws Exception {
        userFiles();
        EditableContentProvider benchWalk = (EditableContentProvider) C4wApp.getRoute("Route_1");
        // Refused while recorded.
        activity.onRouteAction("c4w.601", benchWalk);
        TestApp.idle();
        activity.onRouteAction("c4w.508", benchWalk);
        TestApp.idle();
        assertNotNull(TestApp.find(Ui.dialog(), "This route is being recorded and can't be changed now."));
        activity.onRouteAction("c4w.602", benchWalk);
        TestApp.idle();

        activity.onRouteAction("c4w.508", benchWalk);
        TestApp.idle();
        assertNotNull(TestApp.find(Ui.dialog(), "Delete this route?"));
        Ui.tap(Ui.dialog(), "OK");
        assertNull(C4wApp.getRoute("Route_1"));
        assertFalse(benchWalk.getDirectory().exists());
        // The bench was only in this route; the kiosk is still in the kiosk walk, the museum is the catalogue's.
        assertNull(C4wApp.getPoi("Poi_1"));
        // The orphan's file goes along with its in-memory entry.
        assertFalse(new File(C4wApp.getUserDataDir(), "Poi_1.txt").exists());
        assertNotNull(C4wApp.getPoi("Poi_2"));
        assertNotNull(C4wApp.getPoi("town_p3"));
    }

    @Test
    public void shareRouteAsJson() throws Exception {
        userFiles();
        EditableContentProvider benchWalk = (EditableContentProvider) C4wApp.getRoute("Route_1");
        // Sharing writes the route's JSON into the shared folder and starts an ACTION_SEND whose
        // stream URI goes through the app's provider authority.
        activity.onRouteAction("c4w.509", benchWalk);
        TestApp.idle();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getString(R.string.provider_authority), stream.getAuthority());
        File json = new File(C4wApp.getSharedDir(), stream.getLastPathSegment());
        assertEquals("c4w_Route_1.json", json.getName());
        // Both sides pass through JSONObject.toString, so the file's spacing doesn't affect the
        // comparison.
        assertEquals(benchWalk.toJson().toString(), new JSONObject(IoUtils.readFile(json, -1)).toString());
    }

    @Test
    public void failedSaveAndShareAreShown() throws Exception {
        userFiles();
        // The bench's file and the shared folder can't be written: a folder and a file stand in their place.
        UserPlace bench = (UserPlace) C4wApp.getPoi("Poi_1");
        // delete() succeeds only on a file, and mkdir() then puts a folder in its place; asserting
        // both makes the test fail at once if this setup fails.
        assertTrue(bench.getDirectory().delete() && bench.getDirectory().mkdir());
        activity.onPlaceAction("c4w.507", bench);
        TestApp.idle();
        assertNotNull(TestApp.find(Ui.dialog(), "Bench could not be saved."));
        Ui.tap(Ui.dialog(), "OK");
        IoUtils.delete(C4wApp.getSharedDir(), true);
        // An empty file now sits at the shared folder's path, so no file can be written under it.
        IoUtils.writeString(C4wApp.getSharedDir(), "", false);
        activity.onRouteAction("c4w.509", (EditableContentProvider) C4wApp.getRoute("Route_1"));
        TestApp.idle();
        assertNotNull(TestApp.find(Ui.dialog(), "Bench walk could not be shared."));
        // A failed share starts no send activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
