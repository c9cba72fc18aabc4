/*
 * Checks under Robolectric how a place page opens its links, with a file server serving the
 * stubs/downloads folder of the data set on port 18080. Setup starts the server before the app is
 * isolated, installed and started, and teardown stops it, so each test runs against its own
 * server. openPlace shows a place under the place-page tag and opens its links section; download
 * then taps a link, confirms the download question and polls the image cache until the asset
 * reports ready, so links that need a file are tapped only after it.
 */
package app.detail2;

import static app.viewer.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;

import app.content.Asset;
import app.viewer.Screens;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.FileServer;

/**
 * Opening a place's links (D6): a web page after asking, a document or audio guide once
 * downloaded, a video in place. Texts and photos open their viewers (TextViewersTest,
 * GalleryFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceLinksTest {
    private C4wMainActivity activity;
    /**
     * Stopped after every test so the fixed port is free again for the next one.
     */
    private FileServer downloads;

    @Before
    public void start() throws Exception {
        // Started before the app, so any download the app begins already finds it listening.
        downloads = new FileServer(new File(TestApp.DATA, "stubs/downloads"), 18080);
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
    }

    @After
    public void stop() {
        downloads.stop();
    }

    private void openPlace(String place) throws InterruptedException {
        activity.onShowPlace("c4w.112", C4wApp.getPoi(place), null);
        TestApp.idle();
        Screens.openSection(activity, "links_label");
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still on screen counts; a cancelled or dismissed latest dialog gives null,
        // which lets tests assert that no question appeared.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the link, answers the download question with OK, waits for the files. */
    private void download(String link, String code) throws InterruptedException {
        TestApp.tap(activity, link);
        // The download question for a document or an audio guide uses the same default-map
        // download message.
        assertEquals(activity.getString(R.string.dialog_message_download_default_map),
                ((android.widget.TextView) dialog().findViewById(R.id.textView)).getText().toString());
        // button1 is the dialog's positive button, the OK answer.
        dialog().findViewById(android.R.id.button1).performClick();
        // At most 20 idle rounds; if the asset isn't ready by then the assertion below fails
        // instead of the test waiting forever.
        for (int i = 0; i < 20 && !C4wApp.imageCache.progressFor(C4wApp.getMap(code)).isReady(); i++) {
            TestApp.idle();
        }
        assertTrue(C4wApp.imageCache.progressFor(C4wApp.getMap(code)).isReady());
    }

    @Test
    public void linksOpenEachKindOfAsset() throws Exception {
        openPlace("town_p1");
        // a web page: asked first, with "don't ask again"
        TestApp.tap(activity, "Website");
        ((CheckBox) dialog().findViewById(R.id.checkBox)).setChecked(true);
        dialog().findViewById(android.R.id.button1).performClick();
        TestApp.idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/fountain", browser.getDataString());
        TestApp.tap(activity, "Website");
        assertNull(dialog());
        assertEquals("https://example.org/fountain", shadowOf(activity).getNextStartedActivity().getDataString());
        // a document: a cancelled download question changes nothing, a downloaded document opens in a viewer
        TestApp.tap(activity, "Guide");
        dialog().cancel();
        TestApp.idle();
        // After a cancelled question the guide is not ready, so cancelling starts no download.
        assertFalse(C4wApp.imageCache.progressFor(C4wApp.getMap("town_p1_guide")).isReady());
        download("Guide", "town_p1_guide");
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        // Registers an activity with a PDF view filter, so the guide tap has an activity to
        // resolve its intent to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        TestApp.tap(activity, "Guide");
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", document.getType());
        // The document goes out as a content URI with a PDF type, not as a file path.
        assertEquals("content", document.getData().getScheme());
        // an audio guide plays in the player bar; a video plays in place
        openPlace("town_p2");
        download("Audio guide", "town_p2_audio");
        File audio = Asset.fileFor((app.content.TextAsset) C4wApp.getMap("town_p2_audio"));
        // Robolectric's media player needs information for a data source before it can prepare it;
        // this gives the downloaded file a 60-second duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        TestApp.tap(activity, "Audio guide");
        assertTrue(activity.findViewById(R.id.n_media_ui).isShown());
        TestApp.tap(activity, "Video");
        assertEquals("c4w.112", shown(activity).getTag());
        // The video stays on the place page and starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
