/*
 * Static helpers the screen tests call to drive the app under Robolectric and read back what it
 * shows. Every helper that causes work ends with TestApp.idle, so the caller sees the screen after
 * queued main-thread tasks have run. Views are found through the fragment container, by id name
 * through TestApp.find, or by a tag walk over the window's views for action-bar items.
 */
package app.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;
import com.quanovio.coded4walking.views.C4wCustomLabel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * What the screen tests share: the shown screen, action-bar items, the open popup, list rows and
 * the user's own files.
 */
public final class Screens {
    /**
     * Private so the class holds only static helpers.
     */
    private Screens() {
    }

    public static Fragment shown(C4wMainActivity activity) {
        // The shown screen is whatever fragment occupies the content frame; null when none is
        // attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content_frame);
    }

    /**
     * Opens the section of that id name, unless it is open.
     */
    public static void openSection(C4wMainActivity activity, String label) throws InterruptedException {
        // The cast requires the id name to resolve to a C4wCustomLabel; because a click toggles
        // it, isOpen is checked first so an open section stays open.
        C4wCustomLabel section = (C4wCustomLabel) TestApp.find(activity.getWindow().getDecorView(), label);
        if (!section.isOpen()) {
            section.performClick();
            TestApp.idle();
        }
    }

    /**
     * The activity shown now, as after a restart.
     */
    public static C4wMainActivity resumed() {
        // Takes the first activity the lifecycle monitor reports as resumed; with none, next()
        // throws NoSuchElementException.
        return (C4wMainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .iterator().next();
    }

    /**
     * Taps the shown action-bar item of that icon.
     */
    public static void tapAction(C4wMainActivity activity, int icon) throws InterruptedException {
        View item = findAction(activity.getWindow().getDecorView(), icon);
        // the app's own bar shows a part of its icons; its arrow scrolls to the others
        for (int i = 0; item == null && i < 7; i++) {
            activity.findViewById(R.id.scrollbar).findViewById(view.ViewIds.nextButtonId).performClick();
            item = findAction(activity.getWindow().getDecorView(), icon);
        }
        if (item == null) {
            // A missing item fails here with the icon id instead of a null pointer later.
            throw new AssertionError("no action " + icon);
        }
        item.performClick();
        TestApp.idle();
    }

    /**
     * Depth-first search for the first shown view whose tag under view.ViewIds.tagKey equals the
     * icon id; hidden views never match, since isShown also requires visible ancestors.
     */
    private static View findAction(View node, int icon) {
        // Boxing the icon and calling equals gives false for a null or non-Integer tag.
        if (node.isShown() && Integer.valueOf(icon).equals(node.getTag(view.ViewIds.tagKey))) {
            return node;
        }
        if (node instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) node).getChildCount(); i++) {
                View found = findAction(((ViewGroup) node).getChildAt(i), icon);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The content of the popup window shown last, or null when it is closed.
     */
    public static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest window may already be dismissed, so isShowing decides between its content and
        // null.
        return window != null && window.isShowing() ? window.getContentView() : null;
    }

    /**
     * Taps the view of that text or id name in the open popup.
     */
    public static void tapInPopup(String name) throws InterruptedException {
        View view = TestApp.find(popup(), name);
        // A missing name fails with a message naming it.
        if (view == null) {
            throw new AssertionError("no " + name + " in the popup");
        }
        view.performClick();
        TestApp.idle();
    }

    /**
     * The labels of a list's items, in their order.
     */
    public static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item must implement C4wApp.Labeled, or the cast throws.
            labels.add(((C4wApp.Labeled) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    /**
     * Taps a list row as a user does.
     */
    public static void tapRow(ListView list, int position) throws InterruptedException {
        // Passes a freshly inflated row, with the position also used as the id, as the list does
        // on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestApp.idle();
    }

    /**
     * The user is at that place now: the location service reports it.
     */
    public static void moveTo(C4wMainActivity activity, double latitude, double longitude) throws InterruptedException {
        // the app asks for a fix at most every 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the clock just advanced, so it carries the current elapsed time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The location manager's shadow delivers the fix to registered listeners; idling then lets
        // the screen react.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestApp.idle();
    }

    /**
     * Writes the user's own files (Poi_* / Route_*) and reloads the catalogue as a new start does.
     */
    public static void writeUserFile(String name, String json) throws Exception {
        // The file goes into the user data directory; cached user content is forgotten before the
        // reload so the new file is read.
        Files.write(new File(C4wApp.getUserDataDir(), name).toPath(), json.getBytes(StandardCharsets.UTF_8));
        TestApp.forgetUserContent();
        C4wApp.reload();
    }
}
