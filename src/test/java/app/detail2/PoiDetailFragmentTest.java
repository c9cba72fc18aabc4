/*
 * Checks the place page under Robolectric: which description it shows for a place and a route, the
 * route picker that chooses one, the language switch and reading aloud, and the menu of a user
 * place. Every test goes through open, which shows a place under the place-page tag with an
 * optional route and waits for the transaction; text and texts then read the shown views. Some
 * tests rewrite a built-in place's description file before opening it, to set up route groups.
 */
package app.detail2;

import static app.viewer.Screens.popup;
import static app.viewer.Screens.shown;
import static app.viewer.Screens.tapInPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.viewer.Screens;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The place page (D3): its sections, the description per route with the route picker, the
 * language choice and reading aloud, and the menu of a user place.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailFragmentTest {
    private C4wMainActivity activity;

    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
    }

    /**
     * A null route shows the place without one, the case in which the page offers its route
     * picker.
     */
    private void open(String place, String route) throws InterruptedException {
        activity.onShowPlace("c4w.112", C4wApp.getPoi(place), route != null ? C4wApp.getRoute(route) : null);
        TestApp.idle();
    }

    private String text(int id) {
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString().trim();
    }

    /**
     * Collects texts depth first in child order; any view that is neither a TextView nor a
     * ViewGroup adds nothing, and since radio buttons are TextViews a radio group yields its
     * option labels.
     */
    private List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void placePageShowsTheDescriptionOfItsRoute() throws Exception {
        open("town_p1", "town_r1");
        assertEquals("Featured place", text(R.id.title_text));
        assertEquals("Fountain", text(R.id.subtitle_text));
        // With town_r1 given, the text is the description written for that route.
        assertEquals("On this walk, stop here for water.", text(R.id.c4w_tv_text));
        assertFalse(shown(activity).getView().findViewById(R.id.menu_button).isShown());
        Screens.openSection(activity, "links_label");
        Screens.openSection(activity, "collections_label");
        // The links are listed in this order.
        assertEquals(Arrays.asList("History", "Photos", "Guide", "Website"),
                texts(shown(activity).getView().findViewById(R.id.link_container)));
        assertTrue(texts(shown(activity).getView().findViewById(R.id.collection_container)).contains("Old Town Walk"));
        // the description in another language
        TestApp.tap(activity, "c4w_tv_expand");
        ((View) TestApp.find(activity.getWindow().getDecorView(), "it").getParent()).findViewById(R.id.check_box).performClick();
        TestApp.idle();
        assertEquals("Fermati qui per bere.", text(R.id.c4w_tv_text));
        // read aloud, by the device's speech engine
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The speech engine is initialised by hand and Italian made available before the
        // read-aloud taps, so the Italian text reaches synthesizeToFile.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        TestApp.tap(activity, "c4w_tv_icon");
        TestApp.tap(activity, "c4w_tv_action");
        assertEquals("Fermati qui per bere.", speech.getLastSynthesizeToFileText().trim());
        // a route through the place opens its page
        ((View) TestApp.find(activity.getWindow().getDecorView(), "Old Town Walk").getParent()).performClick();
        TestApp.idle();
        assertEquals("c4w.111", shown(activity).getTag());
    }

    @Test
    public void routePickerChoosesTheDescription() throws Exception {
        open("town_p1", null);
        // Without a route the hint says none is selected and the description stays hidden.
        assertEquals(activity.getString(R.string.no_route_selected), text(R.id.route_hint));
        assertFalse(shown(activity).getView().findViewById(R.id.description_text).isShown());
        TestApp.tap(activity, "route_hint");
        RadioGroup options = popup().findViewById(R.id.popup_options);
        assertEquals(Arrays.asList("Old Town Walk", "River Park Loop"), texts(options));
        // Checking the second option, River Park Loop, closes the popup and shows that route's
        // description.
        options.check(options.getChildAt(1).getId());
        TestApp.idle();
        assertNull(popup());
        assertEquals("The loop starts nearby.", text(R.id.c4w_tv_text));
        // the choice is kept for this page
        open("town_p2", null);
        open("town_p1", null);
        assertEquals("The loop starts nearby.", text(R.id.c4w_tv_text));
    }

    @Test
    public void descriptionGroupsFollowTheRoutesTheyName() throws Exception {
        // Five groups, each naming its routes in c; park_r2 is named in both the first and the
        // fourth group, and the page shows the later one, Both again.
        Files.write(C4wApp.getPoi("town_p3").getFile().toPath(), ("[{\"c\": [\"park_r2\", \"town_r1\"], \"d\": {\"en\": \"Both\"}},"
                + " {\"c\": [\"nowhere\"], \"d\": {\"en\": \"Unknown\"}}, {\"c\": \"town_r3\"},"
                + " {\"c\": [\"town_r1\", \"park_r2\"], \"d\": {\"en\": \"Both again\"}},"
                + " {\"c\": [\"town_r3\", \"nowhere\"], \"d\": {\"en\": \"Church\"}}]").getBytes(StandardCharsets.UTF_8));
        open("town_p3", "park_r2");
        assertEquals("Both again", text(R.id.c4w_tv_text));
        open("town_p3", null);
        TestApp.tap(activity, "route_hint");
        RadioGroup options = popup().findViewById(R.id.popup_options);
        // The picker lists two options: Church Tour, and one entry for the group shared by two
        // routes, shown as Old Town Walk with a count of 2.
        assertEquals(Arrays.asList("Church Tour", "Old Town Walk (2 routes)"), texts(options));
        options.check(options.getChildAt(0).getId());
        TestApp.idle();
        // Choosing Church Tour shows the text of the group that names town_r3 beside the unknown
        // code.
        assertEquals("Church", text(R.id.c4w_tv_text));
        // a route without a description of its own says so
        Files.write(C4wApp.getPoi("town_p2").getFile().toPath(),
                "[{\"c\": [\"town_r1\"], \"d\": {\"en\": \"From the walk\"}}]".getBytes(StandardCharsets.UTF_8));
        // town_p2 now only has a town_r1 group, so opening it with town_r3 shows the
        // no-description hint naming Church Tour and hides the description.
        open("town_p2", "town_r3");
        assertEquals(activity.getString(R.string.no_description_for_route, "Church Tour"), text(R.id.route_hint));
        assertFalse(shown(activity).getView().findViewById(R.id.description_text).isShown());
    }

    @Test
    public void userPlaceMenuEditsAndDeletes() throws Exception {
        Screens.writeUserFile("Poi_1.txt", "{\"code\": \"Poi_1\", \"name\": {\"en\": \"My bench\"},"
                + " \"latitude\": 45.002, \"longitude\": 9.01, \"type\": \"g\", \"d\": {\"en\": \"A quiet bench\"}}");
        Screens.writeUserFile("Route_1.txt", "{\"code\": \"Route_1\", \"name\": {\"en\": \"My walk\"}, \"points\": [\"Poi_1\"]}");
        // the user's own text stands for every route through the place
        open("Poi_1", "Route_1");
        assertEquals("My bench", text(R.id.subtitle_text));
        // The user place's own d text is shown even though Route_1 is given.
        assertEquals("A quiet bench", text(R.id.c4w_tv_text));
        TestApp.tap(activity, "menu_button");
        tapInPopup("Delete place");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the delete confirmation keeps the place, so the menu can still be used for
        // Edit place.
        ShadowDialog.getLatestDialog().cancel();
        TestApp.idle();
        TestApp.tap(activity, "menu_button");
        tapInPopup("Edit place");
        assertEquals("c4w.504", shown(activity).getTag());
    }
}
