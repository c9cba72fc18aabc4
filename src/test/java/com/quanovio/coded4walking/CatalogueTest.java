/*
 * Checks the catalogue that C4wApp builds from the installed example data: routes, places, areas
 * and tags, user files beside the bundled ones, and the look-ups by key, by route and by distance.
 * Each test starts from install, which resets the static state earlier tests left and then copies
 * the data root and reloads, so every test sees a catalogue built fresh from the same files. The
 * helpers keys and set turn results into key lists and key sets, so order is asserted only where a
 * list is compared, as for a track's points and amenities.
 */
package com.quanovio.coded4walking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.content.Track;
import app.geo.ElevationPoint;
import app.place.AreaPlace;
import app.place.UserPlace;
import app.route.Amenity;
import app.route.Difficulty;
import app.util.IoUtils;

/**
 * The catalogue (S2) and the look-ups every screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * isolate must come first, so the reload inside install reads this test's user files instead
     * of keeping the user content an earlier test left in the static catalogue.
     */
    @Before
    public void install() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
    }

    /**
     * Keys in iteration order, so a List result keeps its order, while a result of unstable order
     * is compared through set instead.
     */
    private static List<String> keys(Iterable<? extends C4wApp.Labeled> items) {
        List<String> keys = new ArrayList<>();
        for (C4wApp.Labeled item : items) {
            keys.add(item.getKey());
        }
        return keys;
    }

    /**
     * Duplicates among the arguments collapse, so a set comparison checks membership only and
     * cannot catch a key that appears twice.
     */
    private static Set<String> set(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    @Test
    public void everyTypeLoads() {
        // The cast throws if town_r1 did not load as a Track, failing the test before any field is
        // compared.
        Track walk = (Track) C4wApp.getRoute("town_r1");
        assertEquals("Old Town Walk", walk.getLabel());
        assertEquals(Difficulty.EASY, walk.getDifficulty());
        assertEquals(Arrays.asList(Amenity.WALK, Amenity.PETS), walk.getAmenities());
        assertEquals(Arrays.asList("town_p1", "town_p2", "town_p3"), keys(walk.getPoints()));
        assertTrue(walk.hasTag(C4wApp.getTag("t_hist")));
        assertEquals("Jane Doe", C4wApp.getRoute("town_r3").getAuthor().getLabel());
        // town_r3 is a route, but not a Track.
        assertFalse(C4wApp.getRoute("town_r3") instanceof Track);
        // Areas load before maps, which name the areas they cover.
        assertTrue(walk.getMapAsset().hasRegion(C4wApp.getAoi("town_a1")));
        assertEquals("Fountain", C4wApp.getPoi("town_p1").getLabel());
        // getPoi finds areas as well, and gives an area equal to the one getAoi gives for the same
        // key.
        assertEquals(C4wApp.getAoi("town_a1"), C4wApp.getPoi("town_a1"));
        assertEquals(set("town_r1", "park_r2", "town_r3", "town_p1", "town_p2", "town_p3", "town_p4", "park_p5",
                "town_a1", "park_a2", "t_hist", "t_nat", "a1"), new HashSet<>(keys(C4wApp.getAllItems())));

        // A pack lists the routes of the latest load, once.
        C4wApp.reload();
        // Even after a second load the pack holds two routes, and each is the very instance
        // getRoute returns, so nothing left over from the earlier load remains in it.
        Set<ContentProvider> pack = C4wApp.getPackFor(C4wApp.getRoute("park_r2"));
        assertEquals(set("town_r1", "park_r2"), new HashSet<>(keys(pack)));
        for (ContentProvider route : pack) {
            assertSame(C4wApp.getRoute(route.getKey()), route);
        }
        assertTrue(C4wApp.getPackFor(C4wApp.getRoute("town_r3")).isEmpty());
    }

    @Test
    public void jsonShadowsUserFilesAndRoutesHoldTheirPlaces() throws Exception {
        // Everything written below is read as user content by the one reload that follows,
        // including a key clash with bundled data and a file that cannot be parsed.
        File user = C4wApp.getUserDataDir();
        // Poi_1 reuses the bundled key town_p1; the Fountain label checked after the reload shows
        // the bundled place won and the user file was not used.
        IoUtils.writeString(new File(user, "Poi_1.txt"),
                "{\"code\": \"town_p1\", \"name\": {\"en\": \"Mine\"}, \"type\": \"g\", \"latitude\": 1, \"longitude\": 1}", false);
        IoUtils.writeString(new File(user, "Poi_2.txt"),
                "{\"code\": \"Poi_2\", \"name\": {\"en\": \"Bench\"}, \"type\": \"g\", \"latitude\": 45.002, \"longitude\": 9.011}", false);
        IoUtils.writeString(new File(user, "Route_1.txt"), "{\"code\": \"town_r1\", \"name\": {\"en\": \"Mine\"}}", false);
        IoUtils.writeString(new File(user, "Route_2.txt"),
                "{\"code\": \"Route_2\", \"name\": {\"en\": \"Bench walk\"}, \"points\": [\"Poi_2\", \"town_p3\"]}", false);
        // Not JSON: the reload skips it and carries on, so no Route_3 exists while the other user
        // files still load.
        IoUtils.writeString(new File(user, "Route_3.txt"), "not json", false);
        C4wApp.reload();

        assertEquals("Fountain", C4wApp.getPoi("town_p1").getLabel());
        assertFalse(C4wApp.getRoute("town_r1") instanceof EditableContentProvider);
        assertTrue(C4wApp.getPoi("Poi_2") instanceof UserPlace);
        assertTrue(C4wApp.getRoute("Route_2") instanceof EditableContentProvider);
        assertNull(C4wApp.getRoute("Route_3"));

        // A user route that lists a bundled place counts among that place's routes, next to the
        // bundled routes.
        assertEquals(set("town_r1", "park_r2", "Route_2"),
                new HashSet<>(keys(C4wApp.getRoutesContaining(C4wApp.getPoi("town_p3")))));
        assertEquals(Arrays.asList("Route_2"), keys(C4wApp.getRoutesContaining(C4wApp.getPoi("Poi_2"))));
        assertEquals(Arrays.asList("park_r2"), keys(C4wApp.getRoutesContaining(C4wApp.getAoi("park_a2"))));

        // User files are read once, also when there are places but no routes: a place removed in
        // memory stays removed.
        TestApp.forgetUserContent();
        // With both route files gone, Poi_2.txt is the only user file left, which is the case of
        // places and no routes.
        assertTrue(new File(user, "Route_1.txt").delete() && new File(user, "Route_2.txt").delete());
        C4wApp.reload();
        // Removed between two reloads while its file still exists: the second reload must not
        // bring Poi_2 back.
        C4wApp.removeUserPlace("Poi_2");
        C4wApp.reload();
        assertNull(C4wApp.getPoi("Poi_2"));
    }

    @Test
    public void distancesAndAreas() {
        // The fountain stands in the hole of the old town, 0.001 degrees from the hole's west and east edges.
        ElevationPoint fountain = new ElevationPoint(44.998, 9.005, null);
        AreaPlace town = C4wApp.getAoi("town_a1");
        // A point in the hole counts as outside: 79 m is 0.001 degrees of longitude at latitude
        // 45, about 111 km times cos 45 degrees. Results are whole metres, so they are compared
        // with no tolerance.
        assertEquals(79.0, town.distanceTo(fountain), 0);
        // A point on or inside the outline and outside the hole gives 0.
        assertEquals(0.0, town.distanceTo(new ElevationPoint(45.0, 9.002, null)), 0);
        // Outside: to the nearest edge, 0.001 degrees north of the outline (111 m).
        assertEquals(111.0, town.distanceTo(new ElevationPoint(45.002, 9.005, null)), 0);
        // No point gives no distance, rather than 0.
        assertNull(town.distanceTo(null));
        // town_p1 stands exactly at the fountain's coordinates.
        assertEquals(0.0, C4wApp.getPoi("town_p1").distanceTo(fountain), 0);
        assertEquals(324.0, C4wApp.getPoi("town_p2").distanceTo(fountain), 0);

        ContentProvider walk = C4wApp.getRoute("town_r1");
        // A location update makes the route measure the distance to the nearest of its points; a
        // null location clears it, so getDistance gives null rather than a stale value.
        walk.updateLocation(new ElevationPoint(45.004, 9.0135, null));
        // The museum, its nearest point, 39 m east.
        assertEquals(39.0, walk.getDistance(), 0);
        walk.updateLocation(null);
        assertNull(walk.getDistance());
    }
}
