/*
 * Checks the photo gallery opened from a place's links: its page counter, its description and
 * whether the step buttons are enabled, then how a gallery file is read. Each test starts from a
 * fresh install; openPhotos shows the place town_p1, opens its links section, taps Photos and
 * requires the gallery's screen tag. The file tests write town_p1_gal.txt under the files root
 * before opening, so the gallery shows what was just written.
 */
package app.viewer;

import static app.viewer.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appbase.AppDirs;

/**
 * The photo gallery (D4), opened from a place's photos link.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    private C4wMainActivity activity;

    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
    }

    private void openPhotos() throws InterruptedException {
        activity.onShowPlace("c4w.112", C4wApp.getPoi("town_p1"), null);
        TestApp.idle();
        Screens.openSection(activity, "links_label");
        TestApp.tap(activity, "Photos");
        // Fails early if Photos led elsewhere, so later counter checks cannot pass on the wrong
        // screen.
        assertEquals("c4w.116", shown(activity).getTag());
    }

    private String text(int id) {
        // trim drops surrounding whitespace, so the counter compares exactly as "1 / 2".
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void galleryStepsForwardAndBack() throws Exception {
        openPhotos();
        // The installed gallery of town_p1 has two photos; on the first, previous is disabled.
        assertEquals("1 / 2", text(R.id.page_counter));
        assertEquals("Front view", text(R.id.gallery_description));
        assertFalse(activity.findViewById(R.id.previous_button).isEnabled());
        TestApp.tap(activity, "next_button");
        assertEquals("2 / 2", text(R.id.page_counter));
        assertEquals("Side view", text(R.id.gallery_description));
        // On the last page next is disabled.
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
        TestApp.tap(activity, "previous_button");
        assertEquals("1 / 2", text(R.id.page_counter));
        // the route page's photo opens at its own place
        activity.onShowRoute("c4w.111", C4wApp.getRoute("town_r1"));
        TestApp.idle();
        Screens.openSection(activity, "detail_photos_label");
        ((android.view.ViewGroup) activity.findViewById(R.id.detail_photo_container)).getChildAt(0).performClick();
        TestApp.idle();
        assertEquals("1 / 1", text(R.id.page_counter));
        assertEquals("The square", text(R.id.gallery_description));
    }

    @Test
    public void galleryFileRules() throws Exception {
        // Written before openPhotos so the gallery reads this file.
        File file = new File(AppDirs.getFilesRoot(), "town_p1_gal.txt");
        // one entry per title, entries without an image or title left out, a missing text allowed
        Files.write(file.toPath(), ("[{\"u\": \"photos/front.png\", \"c\": \"Front\", \"d\": \"{\\\"en\\\": \\\"First\\\"}\"},"
                + " {\"u\": \"photos/side.png\", \"c\": \"Front\", \"d\": \"{\\\"en\\\": \\\"Again\\\"}\"},"
                + " {\"c\": \"No image\"}, 3, {\"u\": \"photos/side.png\", \"c\": \"Side\"}]").getBytes(StandardCharsets.UTF_8));
        openPhotos();
        // Five entries give two pages: the second "Front" is dropped as a repeated title, the
        // entry without u and the bare 3 are skipped, and "Side" remains.
        assertEquals("1 / 2", text(R.id.page_counter));
        // d holds a JSON string of languages, and the English text of the first Front entry is
        // shown.
        assertEquals("First", text(R.id.gallery_description));
        TestApp.tap(activity, "next_button");
        // Side has no d, so the no-description text shows.
        assertEquals(activity.getString(R.string.gallery_no_description), text(R.id.gallery_description));
    }

    @Test
    public void galleryWithoutPhotosSaysSo() throws Exception {
        // An object where a list of entries is expected yields an empty gallery.
        Files.write(new File(AppDirs.getFilesRoot(), "town_p1_gal.txt").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        openPhotos();
        assertEquals("0 / 0", text(R.id.page_counter));
        assertEquals(activity.getString(R.string.gallery_empty), text(R.id.gallery_description));
    }
}
