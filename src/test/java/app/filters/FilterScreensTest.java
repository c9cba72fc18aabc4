/*
 * Checks the route filter screen, the place-type screen and the places list under Robolectric,
 * showing each screen by tag through onShowScreen and reading the filtered list after Back.
 * Choices are made by tapping views by their id names through TestApp.tap, and lists are read with
 * Screens.labels. A list is read only after back has let the return transaction finish, since the
 * filter takes effect on the list screen that Back returns to.
 */
package app.filters;

import static app.viewer.Screens.labels;
import static app.viewer.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.place.PlaceType;
import app.search.SortingFragment;

import app.viewer.Screens;

import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The places list (L4) and the two filter screens (L5, L6), each left with Back to the list it
 * filters.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterScreensTest {
    private C4wMainActivity activity;

    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
    }

    private ListView list() {
        return activity.findViewById(R.id.list_view);
    }

    private void open(String tag) throws InterruptedException {
        activity.onShowScreen(tag);
        TestApp.idle();
    }

    private void back() throws InterruptedException {
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
    }

    private CheckBox box(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void routeFilterScreenChangesTheRouteList() throws Exception {
        open("c4w.3");
        // Any difficulty is the default choice.
        assertTrue(box(R.id.difficulty_any).isChecked());
        TestApp.tap(activity, "difficulty_hard");
        back();
        // Hard alone leaves a single route.
        assertEquals(Arrays.asList("River Park Loop"), labels(list()));
        open("c4w.3");
        assertTrue(box(R.id.difficulty_hard).isChecked());
        // The user_walk choice combined with hard leaves no route, and the empty view shows its
        // text.
        TestApp.tap(activity, "user_walk");
        back();
        assertEquals(Collections.emptyList(), labels(list()));
        assertEquals("No results", ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
    }

    @Test
    public void eachGroupKeepsOneChoice() throws Exception {
        open("c4w.3");
        TestApp.tap(activity, "difficulty_easy");
        // A second tap on easy keeps it checked: each group always keeps one choice, so tapping
        // the checked box does not clear it.
        TestApp.tap(activity, "difficulty_easy");
        TestApp.tap(activity, "user_bike");
        TestApp.tap(activity, "sort_order_second");
        TestApp.tap(activity, "filter_option");
        assertFalse(box(R.id.difficulty_any).isChecked());
        assertTrue(box(R.id.difficulty_easy).isChecked());
        assertTrue(box(R.id.user_bike).isChecked());
        assertFalse(box(R.id.user_any).isChecked());
        assertFalse(box(R.id.sort_order_first).isChecked());
        // Each choice is stored in the default preferences; the second sort order is stored as 1,
        // and the filter option as true.
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("easy", prefs.getString("c4w.difficulty_filter", null));
        assertEquals("bike", prefs.getString("c4w.user_filter", null));
        assertEquals(1, prefs.getInt("c4w.sorting_order", 0));
        assertTrue(prefs.getBoolean("c4w.c_o", false));
    }

    @Test
    public void placeTypeScreenChangesThePlacesList() throws Exception {
        // This tag shows a SortingFragment with one entry.
        open("c4wTag.m2");
        assertTrue(shown(activity) instanceof SortingFragment);
        assertEquals(Arrays.asList("Old Town"), labels(list()));
        open("c4w.4");
        ViewGroup[] columns = {activity.findViewById(R.id.poi_column_first),
                activity.findViewById(R.id.poi_column_second), activity.findViewById(R.id.poi_column_third)};
        // The 18 type boxes are spread over three columns.
        assertEquals(18, columns[0].getChildCount() + columns[1].getChildCount() + columns[2].getChildCount());
        assertTrue(typeBox(columns, PlaceType.GEN).isChecked());
        typeBox(columns, PlaceType.WATER).performClick();
        // Checking water unchecks GEN, which was checked by default.
        assertFalse(typeBox(columns, PlaceType.GEN).isChecked());
        back();
        assertEquals(Arrays.asList("Fountain"), labels(list()));
        // a tap on a place opens its page
        app.viewer.Screens.tapRow(list(), 0);
        assertEquals("c4w.112", shown(activity).getTag());
        back();
        open("c4w.4");
        // The columns are fetched again because the earlier array belongs to the screen shown
        // before; adding bar to the filter leaves no place.
        typeBox(columns(), PlaceType.BAR).performClick();
        back();
        assertEquals(Collections.emptyList(), labels(list()));
        assertEquals("No results", ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
    }

    private ViewGroup[] columns() {
        return new ViewGroup[] {activity.findViewById(R.id.poi_column_first),
                activity.findViewById(R.id.poi_column_second), activity.findViewById(R.id.poi_column_third)};
    }

    /**
     * Returns the first box in any column whose tag equals the type; when no column has one it
     * throws an AssertionError naming the type, so the test fails with a clear message.
     */
    private static CheckBox typeBox(ViewGroup[] columns, PlaceType type) {
        for (ViewGroup column : columns) {
            for (int i = 0; i < column.getChildCount(); i++) {
                View box = column.getChildAt(i);
                if (type.equals(box.getTag())) {
                    return (CheckBox) box;
                }
            }
        }
        throw new AssertionError("no box for " + type);
    }
}
