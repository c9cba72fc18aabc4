/*
 * Checks the text viewers reached from a place's link, from a route's track file, from the actions
 * menu and from the intro's terms link. Each test starts from an isolated install; most start the
 * activity past the intro, while the intro test grants permissions and builds the activity itself
 * so the intro runs. Text is read through text from the shown fragment's own view, trimmed. Broken
 * or missing files are written or deleted under the files root just before the screen that reads
 * them is opened.
 */
package app.viewer;

import static app.viewer.Screens.shown;
import static app.viewer.Screens.tapAction;
import static app.viewer.Screens.tapInPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;
import com.quanovio.coded4walking.views.C4wTextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.collect.LocaleStrings;
import app.content.Track;
import appbase.AppDirs;
import navigation.SortHelper;

/**
 * The text viewers (D5): a text in several languages with or without a header, and an HTML file
 * with a close button, from the actions menu and from the intro's terms.
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewersTest {
    @Before
    public void install() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
    }

    private static String text(C4wMainActivity activity, int id) {
        // Searches only the shown fragment's view, so a view with the same id on another screen is
        // not read.
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString().trim();
    }

    @Test
    public void multilingualTextOpensFromAPlaceLink() throws Exception {
        C4wMainActivity activity = TestApp.startPastIntro();
        activity.onShowPlace("c4w.112", C4wApp.getPoi("town_p1"), null);
        TestApp.idle();
        Screens.openSection(activity, "links_label");
        TestApp.tap(activity, "History");
        // The History link opens the multilingual viewer showing the English text.
        assertEquals("c4w.9", shown(activity).getTag());
        assertEquals("The fountain was built in 1600.", text(activity, R.id.c4w_tv_text));
        TestApp.tap(activity, "c4w_tv_expand");
        ((View) TestApp.find(shown(activity).getView(), "it").getParent()).findViewById(R.id.check_box).performClick();
        TestApp.idle();
        assertEquals("La fontana fu costruita nel 1600.", text(activity, R.id.c4w_tv_text));
        // a missing text says it cannot be read
        activity.onStateRestored(SortHelper.sortOrderFor("c4w.9", new File(AppDirs.getFilesRoot(), "none.txt").getPath()));
        TestApp.idle();
        assertEquals(activity.getString(R.string.text_error), text(activity, R.id.c4w_tv_text));
        // a text that is no language object cannot be read; the header variant names the file
        File notes = new File(AppDirs.getFilesRoot(), "park_r2.txt");
        // A JSON list instead of an object of languages, written as the text of park_r2.
        Files.write(notes.toPath(), "[\"not a text\"]".getBytes(StandardCharsets.UTF_8));
        // The cast requires park_r2 to be a Track.
        activity.onShowTrackFile("c4w.115", (Track) C4wApp.getRoute("park_r2"));
        TestApp.idle();
        assertEquals(activity.getString(R.string.text_error), text(activity, R.id.c4w_tv_text));
        Files.write(new File(AppDirs.getFilesRoot(), "town_r1.txt").toPath(), "{\"en\": \"Notes of the walk\"}".getBytes(StandardCharsets.UTF_8));
        // Pops the error screen before the next track file is shown.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.onShowTrackFile("c4w.115", (Track) C4wApp.getRoute("town_r1"));
        TestApp.idle();
        assertEquals("c4w.115", shown(activity).getTag());
        // The header reads "Track file", and the body is the English entry of the file just
        // written.
        assertEquals("Track file", text(activity, R.id.text_header));
        assertEquals("Notes of the walk", text(activity, R.id.c4w_tv_text));
        // a link tapped before any listener is set does nothing
        C4wTextView plain = new C4wTextView(activity, null);
        plain.bind("n", new LocaleStrings(new JSONObject("{\"en\": \"<a href='https://a.org'>a</a>\"}")), null);
        TextView linked = plain.findViewById(R.id.c4w_tv_text);
        ((Spanned) linked.getText()).getSpans(0, linked.length(), ClickableSpan.class)[0].onClick(linked);
    }

    @Test
    public void infoDocumentOpensFromTheActionsMenuAndCloses() throws Exception {
        C4wMainActivity activity = TestApp.startPastIntro();
        // The actions icon opens a popup whose entries are tapped by their text.
        tapAction(activity, R.drawable.ic_me_actions);
        tapInPopup("Privacy policy");
        assertEquals("c4wTag.m3", shown(activity).getTag());
        assertTrue(text(activity, R.id.text_content).startsWith("Privacy policy"));
        TestApp.tap(activity, "exit_button");
        // exit_button returns to the screen tagged c4wTag.m1.
        assertEquals("c4wTag.m1", shown(activity).getTag());
        // a missing document says so
        assertTrue(AppDirs.getFile(2).delete());
        tapAction(activity, R.drawable.ic_me_actions);
        tapInPopup("About");
        assertEquals(activity.getString(R.string.text_unavailable), text(activity, R.id.text_content));
    }

    @Test
    public void introTermsOpenTheirDocument() throws Exception {
        // The activity is built with setup instead of TestApp.startPastIntro so the intro screens
        // show; the permissions are granted beforehand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        C4wMainActivity activity = Robolectric.buildActivity(C4wMainActivity.class).setup().get();
        TestApp.idle();
        TestApp.tap(activity, "Continue");
        // child_message holds the terms text with its link span.
        TextView terms = (TextView) TestApp.find(activity.getWindow().getDecorView(), "child_message");
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        TestApp.idle();
        TextView document = (TextView) TestApp.find(activity.getWindow().getDecorView(), "text_content");
        // Only the first line is compared: the document starts with its title.
        assertEquals("Terms of use", document.getText().toString().split("\n")[0]);
        TestApp.tap(activity, "exit_button");
        // Accepting after the document closes ends the intro on the home screen.
        TestApp.tap(activity, "Accept");
        assertEquals("c4wTag.m1", shown(activity).getTag());
    }
}
