/*
 * Drives the app's scrolling widgets inside the running main activity: paging, badge and popup of
 * the NqwActionBar, and the route editor's NqwRadioGroup and NqwCheckboxArray writing into a
 * route. Each test isolates, installs the example data and starts past the intro; tap idles after
 * every click so widget state and the route are up to date before the checks.
 */
package com.quanovio.nqwlibrary.widgets.scrolling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanovio.coded4walking.AppEvents;
import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.content.EditableContentProvider;
import app.place.HistoryEntry;
import app.route.Amenity;
import app.route.Difficulty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static View icon(NqwScrollBar bar, int key) {
        // Action bar items are found by the drawable id they were added with.
        return bar.findView(key);
    }

    private static void tap(View view) throws InterruptedException {
        view.performClick();
        TestApp.idle();
    }

    @Test
    public void actionBarPagesAndShowsBadgesAndPopups() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        C4wMainActivity activity = TestApp.startPastIntro();
        NqwActionBar bar = activity.findViewById(R.id.scrollbar);
        View next = bar.findViewById(R.id.scroll_next);
        View previous = bar.findViewById(R.id.scroll_prev);
        // Taken before paging, so its position can be compared with the badge's later.
        View alerts = icon(bar, R.drawable.mn_notifications);
        assertTrue(icon(bar, R.drawable.mn_latest).isShown());
        assertFalse(icon(bar, R.drawable.mn_exit).isShown());
        assertFalse(previous.isEnabled());
        // the arrow, shown, pages on to the last icon
        assertTrue(next.isShown() && next.getWidth() > 0);
        // Pages until the arrow disables, so the test does not depend on how many pages there are.
        while (next.isEnabled()) {
            tap(next);
        }
        assertTrue(icon(bar, R.drawable.mn_exit).isShown());
        assertFalse(icon(bar, R.drawable.mn_latest).isShown());
        assertTrue(previous.isEnabled());

        // the badge counts the alerted places at the alerts icon's right edge
        HashSet<HistoryEntry> alerted = new HashSet<>(Arrays.asList(new HistoryEntry(C4wApp.getPoi("town_p1")),
                new HistoryEntry(C4wApp.getPoi("town_p2"))));
        // Two distinct places, so the badge is expected to read "2".
        AppEvents.postPoiSet(alerted);
        TestApp.idle();
        TextView badge = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Keeps the last TextView child of the bar, which is taken as the badge.
            badge = bar.getChildAt(i) instanceof TextView ? (TextView) bar.getChildAt(i) : badge;
        }
        assertEquals("2", badge.getText().toString());
        // The badge's left edge equals the alerts icon's right edge.
        assertEquals(alerts.getRight(), badge.getLeft());

        // the actions icon opens a list popup beside it; a choice closes it
        tap(icon(bar, R.drawable.ic_me_actions));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup items = (ViewGroup) popup.getContentView();
        // The entry at child index 1 is the text editor, and choosing it must close the popup.
        assertEquals(activity.getString(R.string.me_text_editor), ((TextView) items.getChildAt(1)).getText().toString());
        tap(items.getChildAt(1));
        assertFalse(popup.isShowing());
    }

    @Test
    public void radioGroupAndCheckboxArrayInTheRouteEditor() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        C4wMainActivity activity = TestApp.startPastIntro();
        EditableContentProvider route = new EditableContentProvider("en", "My walk");
        // The new route is added to the app before the editor opens it.
        C4wApp.addItem(route);
        activity.onRouteAction("c4w.505", route);
        TestApp.idle();

        // one difficulty at a time; the checked one stays checked when tapped again
        NqwRadioGroup difficulty = activity.findViewById(R.id.primary_group);
        // checkBoxes is read directly from the widget, in order of the options shown.
        List<?> boxes = difficulty.checkBoxes;
        tap((CheckBox) boxes.get(1));
        tap((CheckBox) boxes.get(3));
        // Tapping the checked box a second time keeps index 3, which maps to HARD, checked.
        tap((CheckBox) boxes.get(3));
        assertEquals(Difficulty.HARD, route.getDifficulty());
        assertEquals(3, difficulty.getCheckedItemIndex());
        assertFalse(((CheckBox) boxes.get(1)).isChecked());
        assertTrue(((CheckBox) boxes.get(3)).isChecked());

        // amenities are checked each on its own; the last shows after paging on
        NqwCheckboxArray amenities = activity.findViewById(R.id.accessibility_group);
        CheckBox walk = (CheckBox) amenities.checkBoxes.get(0);
        CheckBox pets = (CheckBox) amenities.checkBoxes.get(3);
        tap(walk);
        // pets, at index 3, is on the next page until the array pages on.
        assertFalse(pets.isShown());
        tap(amenities.findViewById(R.id.scroll_next));
        assertTrue(pets.isShown());
        tap(pets);
        // Amenities are kept in the order they were checked, and unchecking walk removes only it.
        assertEquals(Arrays.asList(Amenity.WALK, Amenity.PETS), route.getAmenities());
        tap(walk);
        assertEquals(Arrays.asList(Amenity.PETS), route.getAmenities());
    }
}
