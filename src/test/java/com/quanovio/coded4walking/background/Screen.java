/*
 * Static helpers that find a view by name under some root, click it and then wait on
 * TestApp.idle(), so the caller checks the screen only after the click's work has run. click does
 * the finding, checking and waiting; dialog and menu give it the root of the latest dialog or
 * popup window, icon searches the action bar's tagged children and row searches a list's shown
 * rows. text reads the text of a named TextView. A missing target fails the test with an assertion
 * that names what was sought.
 */
package com.quanovio.coded4walking.background;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Taps in the windows beside the activity's own (TestApp.tap): the latest dialog, the latest
 * popup menu, the icons of the bottom action bar; the text of a shown view.
 */
public final class Screen {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Screen() {
    }

    /**
     * Looks the view up with TestApp.find, fails with "no view" plus the name when nothing
     * matches, and idles after the click so work the click posted is done before the caller looks.
     */
    public static void click(View root, String name) throws InterruptedException {
        View view = TestApp.find(root, name);
        assertNotNull("no view " + name, view);
        view.performClick();
        TestApp.idle();
    }

    /**
     * Gives the whole window of the dialog Robolectric recorded last, so click and text can search
     * it; a dialog must have been shown first.
     */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Searches the content view of the popup window the application opened last, so the entry must
     * be in the popup shown most recently.
     */
    public static void menu(String entry) throws InterruptedException {
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    /**
     * The action bar's items are tagged with their icon.
     */
    public static void icon(Activity activity, int icon) throws InterruptedException {
        ViewGroup bar = activity.findViewById(R.id.scrollbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Boxing the icon and calling equals on it means a child with no tag, or a tag of
            // another type, simply does not match; only the first matching child is clicked.
            if (Integer.valueOf(icon).equals(bar.getChildAt(i).getTag(R.id.scroll_tag))) {
                bar.getChildAt(i).performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no icon " + icon);
    }

    /**
     * Clicks the shown row of the list that holds that text.
     */
    public static void row(ListView list, String name) throws InterruptedException {
        // Only the list's current children are searched, so a row scrolled out of view is reported
        // as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.find(list.getChildAt(i), name) != null) {
                // Child index i counts from the first visible row, so with row 4 first on screen
                // and a match at i = 2 the adapter position is 6, the value performItemClick and
                // getItemIdAtPosition need.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    public static String text(Object root, String idName) {
        // The root must be a View and the named view a TextView, or the casts throw; for example
        // the intro's "page_counter" gives "1/3".
        View view = TestApp.find((View) root, idName);
        assertNotNull("no view " + idName, view);
        return ((TextView) view).getText().toString();
    }
}
