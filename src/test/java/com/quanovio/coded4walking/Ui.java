/*
 * Static helpers that drive the running app in Robolectric tests the way a user would. They scroll
 * a bar to a tagged item and tap it, find a view by its text or resource id name and tap it, and
 * reach the latest popup, the latest dialog and the top fragment. They can also feed a GPS fix to
 * the shadow location manager. Each tapping helper ends with TestApp.idle(), so the next
 * Ui.dialog() or Ui.popup() call sees what the tap opened.
 */
package com.quanovio.coded4walking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does beside tapping the activity's own views: the bottom bar's icons, popups,
 * dialogs, a GPS fix.
 */
final class Ui {
    /**
     * No instances: every helper is static.
     */
    private Ui() {
    }

    /**
     * Taps the bottom bar's icon of that drawable.
     */
    static void bar(C4wMainActivity activity, int icon) throws InterruptedException {
        // The item is boxed to an Integer and compared with each child's scroll_tag, so it only
        // matches children tagged with that drawable id as an Integer.
        pick(activity.findViewById(R.id.scrollbar), icon);
    }

    /**
     * Taps the item of a scrolling bar or group (its check box, if it has one), scrolling the bar
     * back to its start, then forward until the item shows.
     */
    static void pick(ViewGroup bar, Object item) throws InterruptedException {
        // Twenty presses of scroll_prev bring the bar back to its start from wherever an earlier
        // test or tap left it, so the forward scan below sees every page.
        for (int i = 0; i < 20; i++) {
            bar.findViewById(R.id.scroll_prev).performClick();
        }
        // Each pass checks only the children shown on the current page, then moves one page
        // forward; after 20 pages with no match the AssertionError below ends the test.
        for (int i = 0; i < 20; i++) {
            for (int n = 0; n < bar.getChildCount(); n++) {
                View view = bar.getChildAt(n);
                if (view.isShown() && item.equals(view.getTag(R.id.scroll_tag))) {
                    // Where the item holds a check box the click goes to the box, so its checked
                    // state toggles; otherwise the item view itself is clicked.
                    View box = view.findViewById(R.id.check_box);
                    (box != null ? box : view).performClick();
                    TestApp.idle();
                    return;
                }
            }
            bar.findViewById(R.id.scroll_next).performClick();
        }
        throw new AssertionError("no item " + item);
    }

    /**
     * Taps the view with that text or id name; a row of a list is tapped through its list.
     */
    static void tap(View root, String name) throws InterruptedException {
        View view = find(root, name);
        assertNotNull("no view " + name, view);
        // A matched text is often not clickable itself, so this climbs to the nearest clickable
        // ancestor. It stops at a child of an AdapterView, because list rows take clicks through
        // their list rather than through their own listener.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // performItemClick fires the list's item click listener with the row's position and id, as
        // a real tap on the row would.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        TestApp.idle();
    }

    /**
     * As TestApp.find, but views with ids made at run time (no resource) are matched by text only.
     */
    static View find(View view, String name) {
        // Resource ids carry a nonzero top byte, while ids from View.generateViewId stay below
        // 0x01000000, so the shift is zero for them and they are never looked up by name.
        if (view.isShown() && (view instanceof TextView && name.contentEquals(((TextView) view).getText())
                || view.getId() >>> 24 != 0 && name.equals(TestApp.idName(view)))) {
            return view;
        }
        // Depth first, children in order, so the first match in layout order wins; isShown also
        // checks ancestors, so nothing under a hidden parent matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View popup() {
        // Only the most recent popup window counts, so callers tap it right after the action that
        // opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static View dialog() {
        // The decor view holds the dialog's whole layout, its buttons included, so find and tap
        // can reach "OK" or "Yes".
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static Fragment top(C4wMainActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The top fragment is the one tagged with the name of the last back stack entry. This
        // needs at least one entry and fragments added with their back stack name as tag.
        return manager.findFragmentByTag(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
    }

    static void locate(Context context, double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered with the shadow manager; idling
        // then runs whatever the app posted in response.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestApp.idle();
    }

}
