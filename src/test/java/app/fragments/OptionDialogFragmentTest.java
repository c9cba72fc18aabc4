/*
 * Drives the option dialogs through the main activity under Robolectric: each test opens a dialog
 * by its screen or route-action id, reads the newest dialog from ShadowDialog and presses its
 * radio choices or buttons. The setup isolates the app, installs the example data and starts past
 * the intro before every test, so each test begins from the same content. TestApp.idle follows
 * every step so that queued work has run before the next assertion.
 */
package app.fragments;

import static app.viewer.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.viewer.Screens;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The option dialogs (D9): create a place or a route, choose an elevation data set.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionDialogFragmentTest {
    private C4wMainActivity activity;

    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
    }

    /**
     * Always the latest dialog, so it must be called again after each reopening; a reference kept
     * from before would point at the closed one.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void createDialogMakesANewRoute() throws Exception {
        // The route set is taken before any dialog opens, so cancelling can be checked to add
        // nothing.
        HashSet<ContentProvider> before = C4wApp.getRoutes();
        activity.onShowScreen("c4w.512");
        TestApp.idle();
        dialog().cancel();
        TestApp.idle();
        assertEquals(before, C4wApp.getRoutes());
        activity.onShowScreen("c4w.512");
        TestApp.idle();
        ((RadioGroup) dialog().findViewById(R.id.export_options)).check(R.id.option_create_route);
        dialog().findViewById(android.R.id.button1).performClick();
        TestApp.idle();
        HashSet<ContentProvider> after = C4wApp.getRoutes();
        // Removing the earlier routes leaves only what the dialog added: exactly one editable
        // route, with the activity moved on to screen c4w.5.
        after.removeAll(before);
        assertEquals(1, after.size());
        assertTrue(after.iterator().next() instanceof EditableContentProvider);
        assertEquals("c4w.5", shown(activity).getTag());
    }

    @Test
    public void elevationDialogStartsTheRequest() throws Exception {
        // A user route with an empty points list, looked up afterwards by its code.
        Screens.writeUserFile("Route_1.txt", "{\"code\": \"Route_1\", \"name\": {\"en\": \"My walk\"}, \"points\": []}");
        EditableContentProvider route = (EditableContentProvider) C4wApp.getRoute("Route_1");
        activity.onRouteAction("c4w.514", route);
        TestApp.idle();
        // The 30 m set is the preselected choice, and each choice's label holds two lines.
        assertTrue(((RadioButton) dialog().findViewById(R.id.elevation_srtm30)).isChecked());
        assertEquals("SRTM 90 m\nWorldwide, coarse grid",
                ((RadioButton) dialog().findViewById(R.id.elevation_srtm90)).getText().toString());
        // button2 is the negative button and must close the dialog without starting anything.
        dialog().findViewById(android.R.id.button2).performClick();
        TestApp.idle();
        assertFalse(dialog().isShowing());
        activity.onRouteAction("c4w.514", route);
        TestApp.idle();
        ((RadioGroup) dialog().findViewById(R.id.elevation_options)).check(R.id.elevation_eudem);
        dialog().findViewById(android.R.id.button1).performClick();
        TestApp.idle();
        // the route has no recorded track yet: the request ends with a message
        assertEquals("Elevations could not be added to My walk.",
                ((TextView) dialog().findViewById(R.id.textView)).getText().toString());
    }
}
