/*
 * Drives the home screen's route list under Robolectric and checks what it shows as preferences,
 * the user's position and the search box change. Each test starts from an isolated install of the
 * test data plus one user route named only in Italian, then reads the list through its adapter
 * instead of looking at drawn rows. Preference changes go through set, which applies each change
 * and idles the main thread so the list has rebuilt before the next assertion. Search is driven
 * through the action bar's search icon, the autocomplete input and its adapter, and the sort popup
 * is read as the latest popup window.
 */
package app.search;

import static app.viewer.Screens.labels;
import static app.viewer.Screens.popup;
import static app.viewer.Screens.shown;
import static app.viewer.Screens.tapAction;
import static app.viewer.Screens.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.viewer.Screens;

import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The route list, its search and its sort popup (L1-L3), from the app's home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * Set again by start before every test; searchOutlivesARestart reassigns activity and list
     * after recreate, because the old views belong to the destroyed activity.
     */
    private C4wMainActivity activity;
    private ListView list;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // Isolation and install come before the user file is written, so the catalogue reload it
        // triggers sees the test data plus this one route.
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        // a user route for everyone, named only in Italian
        Screens.writeUserFile("Route_1.txt", "{\"code\": \"Route_1\", \"name\": {\"it\": \"Giro mio\"},"
                + " \"points\": [\"town_p4\"], \"difficulty\": \"everyone\", \"amenities\": [\"walk\"]}");
        // The list and preferences are looked up only once the activity is past its intro and
        // showing the home screen.
        activity = TestApp.startPastIntro();
        list = activity.findViewById(R.id.list_view);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Picks the typed setter by runtime type: Boolean and Integer get their own, and anything else
     * is cast to String, so another type throws ClassCastException. Each call applies one edit and
     * then idles, so the app's listeners have run before the caller asserts.
     */
    private void set(String key, Object value) throws InterruptedException {
        if (value instanceof Boolean) {
            prefs.edit().putBoolean(key, (Boolean) value).apply();
        } else if (value instanceof Integer) {
            prefs.edit().putInt(key, (Integer) value).apply();
        } else {
            prefs.edit().putString(key, (String) value).apply();
        }
        TestApp.idle();
    }


    /** The rows as shown: label and, when given, why the route matched. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a new row each time; the reason text is
            // looked up through the name's parent, so both views must sit in the same parent.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.poi_name);
            TextView why = ((View) name.getParent()).findViewById(R.id.poi_message);
            // A hidden reason adds nothing, so a row reads either "Old Town Walk" or "Old Town
            // Walk (Place: Fountain)".
            rows.add(name.getText() + (why.getVisibility() == View.VISIBLE ? " (" + why.getText() + ")" : ""));
        }
        return rows;
    }

    @Test
    public void routeListOpensTheTappedRoute() throws Exception {
        // The default list is alphabetical and lacks Giro mio, whose name exists only in Italian.
        assertEquals(Arrays.asList("Church Tour", "Old Town Walk", "River Park Loop"), labels(list));
        // Position 2 is the third label above, so the detail screen must show River Park Loop.
        tapRow(list, 2);
        assertTrue(shown(activity) instanceof app.detail.DetailFragment);
        assertEquals("River Park Loop", ((TextView) activity.findViewById(R.id.poi_name)).getText().toString());
    }

    @Test
    public void preferencesFilterTheRouteList() throws Exception {
        // easy admits routes for everyone; routes without a track need no difficulty filter
        set("c4w.all_languages", true);
        // With all languages allowed Giro mio appears, sorted between Church Tour and Old Town
        // Walk.
        assertEquals(Arrays.asList("Church Tour", "Giro mio", "Old Town Walk", "River Park Loop"), labels(list));
        set("c4w.difficulty_filter", "easy");
        assertEquals(Arrays.asList("Giro mio", "Old Town Walk"), labels(list));
        set("c4w.difficulty_filter", "any");
        set("c4w.user_filter", "bike");
        // With difficulty reset to any, only the bike filter narrows the list, to two routes.
        assertEquals(Arrays.asList("Church Tour", "River Park Loop"), labels(list));
        set("c4w.user_filter", "any");
        set("c4w.c_o", true);
        // This switch alone leaves a single route; it is turned off again before the next step.
        assertEquals(Arrays.asList("Old Town Walk"), labels(list));
        set("c4w.c_o", false);
        set("c4w.all_languages", false);
        // Back at the defaults the list equals the opening one, Giro mio gone again.
        assertEquals(Arrays.asList("Church Tour", "Old Town Walk", "River Park Loop"), labels(list));
        // nothing left: the empty view says so
        set("c4w.difficulty_filter", "moderate");
        // An empty adapter must bring up the list's empty view with the no-results text.
        assertEquals(0, list.getCount());
        assertEquals(activity.getString(R.string.no_search_results),
                ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
    }

    @Test
    public void distanceOrderFollowsTheUser() throws Exception {
        set("c4w.sorting_order", 1);
        // Distance order is value 1 of c4w.sorting_order; the expected order after each fix has
        // the nearest route first.
        Screens.moveTo(activity, 45.0045, 9.015);
        assertEquals(Arrays.asList("River Park Loop", "Old Town Walk", "Church Tour"), labels(list));
        // A second fix must resort the list without any preference change: Old Town Walk now leads
        // and River Park Loop drops to last.
        Screens.moveTo(activity, 44.998, 9.005);
        assertEquals(Arrays.asList("Old Town Walk", "Church Tour", "River Park Loop"), labels(list));
    }

    @Test
    public void searchSuggestsFiltersAndClears() throws Exception {
        // The search icon opens the input; once a search is applied the same icon clears it.
        tapAction(activity, R.drawable.search);
        AutoCompleteTextView input = activity.findViewById(R.id.search_input);
        assertTrue(input.isShown());
        input.setText("old");
        TestApp.idle();
        // Suggestions mix areas and routes: "old" matches the area Old Town and the route Old Town
        // Walk.
        assertEquals(Arrays.asList("Old Town", "Old Town Walk"), suggestions(input));
        // picking an area lists the routes through it
        ListView dropDown = new ListView(activity);
        // A separate ListView holding the input's adapter is passed as the parent to onItemClick,
        // so position 0 resolves to Old Town through the same adapter.
        dropDown.setAdapter(input.getAdapter());
        input.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        TestApp.idle();
        // Choosing a suggestion closes the input, and a row found through an area shows no reason
        // text.
        assertFalse(input.isShown());
        assertEquals(Arrays.asList("Old Town Walk"), rows());
        // the search icon now clears
        tapAction(activity, R.drawable.search);
        // Clearing brings back all three default routes.
        assertEquals(3, list.getCount());
        // the keyboard's search applies every suggestion, and each row tells why it matched
        tapAction(activity, R.drawable.search);
        input.setText("ou");
        TestApp.idle();
        // "ou" matches inside words: the route Church Tour and the place Fountain.
        assertEquals(Arrays.asList("Church Tour", "Fountain"), suggestions(input));
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.idle();
        // Each row's reason names the kind and label of the suggestion it matched, so Old Town
        // Walk is listed through the place Fountain.
        assertEquals(Arrays.asList("Church Tour (Route: Church Tour)", "Old Town Walk (Place: Fountain)"), rows());
        // a route filter hides a match: the notice offers to show all
        set("c4w.difficulty_filter", "easy");
        assertEquals(Arrays.asList("Old Town Walk (Place: Fountain)"), rows());
        TestApp.tap(activity, "hidden_items_notice");
        // Tapping the notice shows both matches again despite the easy filter, and the notice
        // hides itself.
        assertEquals(2, list.getCount());
        assertFalse(activity.findViewById(R.id.hidden_items_notice).isShown());
        tapAction(activity, R.drawable.search);
        // Clearing the search keeps the easy filter, so only Old Town Walk is left.
        assertEquals(Arrays.asList("Old Town Walk"), labels(list));
    }

    @Test
    public void suggestionsMatchWholeWordsAndTheWordBeingTyped() throws Exception {
        tapAction(activity, R.drawable.search);
        AutoCompleteTextView input = activity.findViewById(R.id.search_input);
        // Each case is the typed text followed by the expected suggestions, an empty tail meaning
        // none. Word order and case don't matter, the last word may be a prefix ("W", "lo"), a
        // hyphen splits words, a finished word must match whole so "tow walk" gives nothing, and
        // "old old" also gives nothing.
        String[][] cases = {{"town old", "Old Town", "Old Town Walk"}, {"OLD TOWN W", "Old Town Walk"},
            {"park-lo", "River Park Loop"}, {"tow walk"}, {"old old"}};
        for (String[] expected : cases) {
            input.setText(expected[0]);
            TestApp.idle();
            // The typed text is the assertion message, so a failure names its case.
            assertEquals(expected[0], Arrays.asList(expected).subList(1, expected.length), suggestions(input));
        }
    }

    @Test
    public void searchOutlivesARestart() throws Exception {
        tapAction(activity, R.drawable.search);
        AutoCompleteTextView input = activity.findViewById(R.id.search_input);
        input.setText("jane");
        TestApp.idle();
        // The search is applied before the filter changes, so both must survive the recreate.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        set("c4w.difficulty_filter", "hard");
        activity.recreate();
        TestApp.idle();
        // After recreate the old activity and its views are gone, so the resumed activity and its
        // list are fetched again.
        activity = Screens.resumed();
        list = activity.findViewById(R.id.list_view);
        // Only River Park Loop passes the hard filter, and the notice still offers the hidden
        // match.
        assertEquals(Arrays.asList("River Park Loop"), labels(list));
        assertTrue(activity.findViewById(R.id.hidden_items_notice).isShown());
    }

    /**
     * Inflates every suggestion row through the input's adapter, with list passed only as the
     * parent, and requires each row to carry an icon before reading its title.
     */
    private List<String> suggestions(AutoCompleteTextView input) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            View row = input.getAdapter().getView(i, null, list);
            assertTrue(((ImageView) row.findViewById(R.id.suggestion_icon)).getDrawable() != null);
            labels.add(((TextView) row.findViewById(R.id.suggestion_title)).getText().toString());
        }
        return labels;
    }

    @Test
    public void sortPopupSwitchesOrderListAndFilterScreen() throws Exception {
        Screens.moveTo(activity, 45.0045, 9.015);
        // Checking a radio button stores the choice at once and closes the popup, which the next
        // assertions check.
        tapAction(activity, R.drawable.ic_action_sort);
        ((RadioGroup) popup().findViewById(R.id.sorting_order_group)).check(R.id.sort_by_distance);
        TestApp.idle();
        // sort_by_distance stores 1, the same value distanceOrderFollowsTheUser sets directly.
        assertEquals(1, prefs.getInt("c4w.sorting_order", 0));
        assertEquals(null, popup());
        assertEquals(Arrays.asList("River Park Loop", "Old Town Walk", "Church Tour"), labels(list));
        // the link opens the filter screen of the list shown
        tapAction(activity, R.drawable.ic_action_sort);
        tapLink();
        // While the route list is shown, the link opens the screen tagged c4w.3.
        assertEquals("c4w.3", shown(activity).getTag());
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        tapAction(activity, R.drawable.ic_action_sort);
        ((RadioGroup) popup().findViewById(R.id.list_type_group)).check(R.id.list_type_history);
        TestApp.idle();
        assertEquals("c4wTag.m2", shown(activity).getTag());
        tapAction(activity, R.drawable.ic_action_sort);
        // The chosen order stays checked after the list type changed.
        assertTrue(((RadioGroup) popup().findViewById(R.id.sorting_order_group)).getCheckedRadioButtonId() == R.id.sort_by_distance);
        tapLink();
        // With history shown, the same link opens a different filter screen.
        assertEquals("c4w.4", shown(activity).getTag());
    }

    /**
     * Calls onClick of the first ClickableSpan in the link's text with the link view, then idles;
     * the popup must be open, or popup() is null and the lookup throws.
     */
    private void tapLink() throws InterruptedException {
        TextView link = popup().findViewById(R.id.list_options_link);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        TestApp.idle();
    }
}
