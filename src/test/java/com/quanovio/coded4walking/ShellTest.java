/*
 * Drives the main activity from start through the intro and checks the shell around the screens:
 * which fragment is on top, the bottom bar's icons and badge, screen history across activity
 * restarts, the actions menu, messages, links, exit, settings and the personal data request. Every
 * test gets the installed example data and a fresh activity that is already past the intro. Steps
 * go through Ui for taps, bar icons, popups and dialogs, then TestApp.idle so work handed to the
 * main looper lands before an assertion; text reads a screen as its lines of shown text. recreate
 * swaps the activity field for the new instance whenever a test restarts it.
 */
package com.quanovio.coded4walking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.detail.DetailFragment;
import app.fragments.ActivityListFragment;
import app.fragments.DownloadableListFragment;
import app.fragments.FileInfoFragment;
import app.fragments.MenuFragment;
import app.fragments.SettingsFragment;
import app.fragments.TextFileFragment;
import app.map.RouteMapFragment;
import app.search.SearchFragment;
import app.viewer.GalleryFragment;
import appbase.AppDirs;
import app.util.IoUtils;
import navigation.SortHelper;

/**
 * The shell (S1-S10): start, screen history, bottom bar, actions menu, messages, links, exit,
 * settings, personal data.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Replaced by recreate in tests that restart the activity; every later step must use the new
     * instance.
     */
    private C4wMainActivity activity;

    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
    }

    /**
     * Collects the text of every shown TextView, depth first, one per line. The isShown check
     * drops hidden views, so only what the user sees is matched; the menu assertion in
     * actionsMenuOpensDocuments relies on this exact line form.
     */
    private String text(View root) {
        StringBuilder text = new StringBuilder();
        if (root.isShown() && root instanceof TextView) {
            text.append(((TextView) root).getText()).append('\n');
        }
        // The ViewGroup check comes first in the loop condition, so a leaf view ends the recursion
        // before any cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            text.append(text(((ViewGroup) root).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void startShowsRouteListAndBar() {
        assertTrue(Ui.top(activity) instanceof SearchFragment);
        assertTrue(text(activity.getWindow().getDecorView()).contains("Old Town Walk"));
        // Only children that carry a scroll_tag count as icons; the tag holds the icon's drawable
        // id, and the list is compared in bar order.
        ViewGroup bar = activity.findViewById(R.id.scrollbar);
        List<Object> icons = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getTag(R.id.scroll_tag) != null) {
                icons.add(bar.getChildAt(i).getTag(R.id.scroll_tag));
            }
        }
        assertEquals(Arrays.asList(R.drawable.mn_latest, R.drawable.mn_route_overview, R.drawable.mn_notifications,
                R.drawable.mn_downloads, R.drawable.mn_settings, R.drawable.ic_me_actions, R.drawable.mn_exit), icons);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The media controls stay hidden while nothing is playing at start.
        assertEquals(View.GONE, activity.findViewById(R.id.n_media_ui).getVisibility());
    }

    @Test
    public void backAndRestartFollowTheHistory() throws Exception {
        // Tapping the route's shown label opens its detail screen.
        Ui.tap(activity.getWindow().getDecorView(), "Old Town Walk");
        assertTrue(Ui.top(activity) instanceof DetailFragment);
        // The screen and the history come through a restart of the activity.
        activity = recreate();
        assertTrue(Ui.top(activity) instanceof DetailFragment);
        // Back after the restart still leads to the list, so the history was restored as well as
        // the top screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        assertTrue(Ui.top(activity) instanceof SearchFragment);

        // The text viewer and the gallery too, the gallery on the same photo.
        File text = new File(AppDirs.getFilesRoot(), "town_p1_txt.txt");
        // The first link of town_p1 opens that text file; its sort order carries the screen key
        // and the file path, and both must survive the restart.
        activity.onAssetSelected(C4wApp.getPoi("town_p1").getLinkList().get(0));
        TestApp.idle();
        activity = recreate();
        assertEquals(Arrays.asList("c4w.9", text.getPath()), Arrays.asList(((TextFileFragment) Ui.top(activity)).sortOrder().getKey(),
                ((TextFileFragment) Ui.top(activity)).sortOrder().getArgs()[0]));
        // Opened at index 1, so after the restart the counter must read the second of two photos.
        activity.onShowImage(new File(AppDirs.getFilesRoot(), "town_p1_gal.txt"), 1);
        TestApp.idle();
        activity = recreate();
        assertTrue(Ui.top(activity) instanceof GalleryFragment);
        assertNotNull(TestApp.find(activity.getWindow().getDecorView(), "2 / 2"));

        // Unknown states fall back to the menu screen, without the bar; its close button shows the list.
        activity.onStateRestored(SortHelper.sortOrderFor("c4w.111", "no_such_route"));
        TestApp.idle();
        assertTrue(Ui.top(activity) instanceof MenuFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.scrollbar).getVisibility());
        // menu_close is matched by its id name, since find accepts id names as well as texts.
        Ui.tap(activity.getWindow().getDecorView(), "menu_close");
        assertTrue(Ui.top(activity) instanceof SearchFragment);
    }

    /**
     * Recreates the activity, as a change of configuration does, and gives the new one.
     */
    private C4wMainActivity recreate() throws InterruptedException {
        // recreate builds a new instance; the field keeps the old one until the new one is found
        // below.
        activity.recreate();
        TestApp.idle();
        // The new instance is the resumed C4wMainActivity that is not the old one; if there is
        // none, the restart failed.
        for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (resumed != activity && resumed instanceof C4wMainActivity) {
                return (C4wMainActivity) resumed;
            }
        }
        throw new AssertionError("not recreated");
    }

    @Test
    public void barOpensEachScreen() throws Exception {
        // Settings hide the bar, so Back is needed before the next bar icon can be tapped.
        Ui.bar(activity, R.drawable.mn_settings);
        assertTrue(Ui.top(activity) instanceof SettingsFragment);
        // Settings cover the bar: Back shows it again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        Ui.bar(activity, R.drawable.mn_downloads);
        assertTrue(Ui.top(activity) instanceof DownloadableListFragment);
        Ui.bar(activity, R.drawable.mn_notifications);
        assertTrue(Ui.top(activity) instanceof ActivityListFragment);
        Ui.bar(activity, R.drawable.mn_latest);
        assertTrue(Ui.top(activity) instanceof SearchFragment);
        // No route seen yet: the overview is the map without a route.
        Ui.bar(activity, R.drawable.mn_route_overview);
        assertTrue(Ui.top(activity) instanceof RouteMapFragment);
        // Once a route has been shown, the overview icon offers a popup of routes, and picking one
        // opens its map with the route key as its first argument.
        activity.onShowRoute("c4w.5", C4wApp.getRoute("park_r2"));
        TestApp.idle();
        Ui.bar(activity, R.drawable.mn_route_overview);
        Ui.bar(activity, R.drawable.mn_latest);
        Ui.bar(activity, R.drawable.mn_route_overview);
        Ui.tap(Ui.popup(), "River Park Loop");
        assertTrue(Ui.top(activity) instanceof RouteMapFragment);
        assertEquals("park_r2", ((RouteMapFragment) Ui.top(activity)).sortOrder().getArgs()[0]);

        // The badge counts the places alerted near the user: the museum, the bridge, the
        // meadow and the park around them.
        Ui.locate(activity, 45.0045, 9.0145);
        // The badge is found by its text, so the count must read exactly 4.
        TextView badge = (TextView) TestApp.find(activity.findViewById(R.id.scrollbar), "4");
        assertNotNull(badge);
    }

    @Test
    public void downloadsIconShowsTheBusyDownloadManager() throws Exception {
        ViewGroup bar = activity.findViewById(R.id.scrollbar);
        // The bar's last child shows the download manager's state; no drawable means it is idle.
        ImageView downloads = (ImageView) bar.getChildAt(bar.getChildCount() - 1);
        assertNull(downloads.getDrawable());
        // A download server that takes the request and answers nothing until it is closed.
        AtomicReference<Socket> request = new AtomicReference<>();
        // The same port StartApp gives its downloads server; here a bare socket accepts the
        // connection and never answers, so the download stays busy while the icon is checked.
        try (ServerSocket server = new ServerSocket(18080)) {
            // accept blocks until the app connects, so it runs on its own thread.
            new Thread(() -> {
                try {
                    request.set(server.accept());
                } catch (IOException ignored) {
                }
            }).start();
            activity.onDownloadAction("c4w.700", C4wApp.getMap("town_map"));
            TestApp.idle();
            // Confirming the dialog starts the download.
            Ui.tap(Ui.dialog(), "OK");
            assertEquals(R.drawable.mn_offline_pin, shadowOf(downloads.getDrawable()).getCreatedFromResId());
            // Closing the socket ends the request; after the idle that follows, the manager is no
            // longer busy and the icon is cleared.
            request.get().close();
        }
        TestApp.idle();
        assertNull(downloads.getDrawable());
    }

    @Test
    public void actionsMenuOpensDocuments() throws Exception {
        Ui.bar(activity, R.drawable.ic_me_actions);
        // The popup's shown texts in menu order, each ended by the newline that text adds.
        assertEquals("New place or route\nTerms of use\nPrivacy policy\nAbout\nDelete personal data\n", text(Ui.popup()));
        Ui.tap(Ui.popup(), "About");
        assertTrue(Ui.top(activity) instanceof FileInfoFragment);
        assertTrue(text(activity.getWindow().getDecorView()).contains("The about of this example data set."));
    }

    @Test
    public void messagePostedAnywhereIsShown() throws Exception {
        // Posted from a thread other than main; join and then idle let the bus deliver it on the
        // main looper, which the fresh poster set up by TestApp.isolate makes possible.
        Thread poster = new Thread(() -> AppEvents.postAction(R.string.t_share_failed, "Old Town Walk"));
        poster.start();
        poster.join();
        TestApp.idle();
        assertTrue(text(Ui.dialog()).contains("Old Town Walk could not be shared."));
    }

    @Test
    public void linkOpensAfterConfirmation() throws Exception {
        activity.onOpenLink("https://example.org/town");
        TestApp.idle();
        // Nothing starts until the dialog is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Ticking the box stores the answer, so the second link opens with no dialog.
        Ui.tap(Ui.dialog(), "checkBox");
        Ui.tap(Ui.dialog(), "Yes");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/town", view.getDataString());
        // Not asked again.
        ShadowDialog.reset();
        activity.onOpenLink("https://example.org/park");
        TestApp.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("https://example.org/park", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitAsksUnlessToldNotTo() throws Exception {
        // Location tracking runs after the intro, and exiting must stop it.
        assertTrue(C4wApp.backgroundService.isLocationActive());
        // Back on the first screen asks first; "No" stays.
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        Ui.tap(Ui.dialog(), "No");
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        // Ticking the box before Exit turns the question off. The read defaults to true, so false
        // can only come from a stored false.
        Ui.tap(Ui.dialog(), "checkBox");
        Ui.tap(Ui.dialog(), "Exit");
        assertTrue(activity.isFinishing());
        assertFalse(C4wApp.backgroundService.isLocationActive());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_exit_confirm), true));
    }

    @Test
    public void exitIconFinishes() throws Exception {
        Ui.bar(activity, R.drawable.mn_exit);
        // Finishing is checked right after the icon, with no dialog answered.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsApplyAlertDistance() throws Exception {
        // A location is set first, so the alert count after the distance changes has places to
        // count.
        Ui.locate(activity, 45.0045, 9.0145);
        Ui.bar(activity, R.drawable.mn_settings);
        SettingsFragment settings = (SettingsFragment) Ui.top(activity);
        EditTextPreference distance = settings.findPreference(activity.getString(R.string.pref_key_change_distance));
        // The summary shows the stored distance, 200 m here.
        assertEquals("200 m.", distance.getSummary());
        // The field takes whole metres only.
        distance.performClick();
        TestApp.idle();
        EditText field = Ui.dialog().findViewById(android.R.id.edit);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        // An emptied field is not taken.
        field.setText("");
        Ui.tap(Ui.dialog(), "OK");
        // Summary and stored text both keep 200, so the empty value was refused and not saved.
        assertEquals("200 m.", distance.getSummary());
        assertEquals("200", distance.getText());
        // 1000 m also alerts the cathedral and the old town; the fountain is 1040 m away.
        assertTrue(distance.callChangeListener("1000"));
        distance.setText("1000");
        TestApp.idle();
        assertEquals("1000 m.", distance.getSummary());
        // 0 is accepted and turns alerts off in the summary, but 1000 stays stored, since no
        // setText follows.
        assertTrue(distance.callChangeListener("0"));
        assertEquals("Off: no alerts near places", distance.getSummary());
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestApp.idle();
        // Back on the list, the badge counts with the stored 1000 m: the four places alerted
        // before plus the cathedral and the old town make 6.
        assertNotNull(TestApp.find(activity.findViewById(R.id.scrollbar), "6"));
    }

    @Test
    public void personalDataDeletionIsReported() throws Exception {
        Ui.bar(activity, R.drawable.ic_me_actions);
        Ui.tap(Ui.popup(), "Delete personal data");
        Ui.tap(Ui.dialog(), "Yes");
        // The request is a silent report, stored for ACRA's sender.
        File[] reports = activity.getDir("ACRA-approved", 0).listFiles();
        assertEquals(1, reports.length);
        assertTrue(IoUtils.readFile(reports[0], -1).contains("Personal Data Deletion Request"));
    }
}
