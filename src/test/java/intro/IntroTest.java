/*
 * Starts the main activity fresh against a local FileServer on port 18081 and checks the content
 * update the app runs at start: AppUpdater's negative step codes, the stored version, the route
 * catalogue and the intro pages that follow. steps fills from EventBus and assertSteps compares
 * and clears it, so each start or retry is checked on its own. start builds a new activity each
 * call, which also covers a later relaunch; updateResults serves a hand-built broken archive, an
 * archive whose checksum no longer matches, the real content twice and then no server.
 */
package intro;

import static com.quanovio.coded4walking.background.Screen.click;
import static com.quanovio.coded4walking.background.Screen.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;
import com.quanovio.coded4walking.background.Screen;
import com.quanovio.nqwlibrary.background.TaskStatusEvent;
import com.quanovio.nqwlibrary.intro.AppUpdater;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import appbase.AppDirs;
import server.FileServer;
import update.VersionStore;

/**
 * The first-start intro behind the terms, and the content update it runs against the stand-in
 * update server.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private static final File UPDATE = new File(TestApp.DATA, "stubs/update");

    /**
     * The steps the update reports, negative codes only.
     */
    private final List<Long> steps = Collections.synchronizedList(new ArrayList<>());
    private C4wMainActivity activity;
    private View screen;
    private FileServer server;

    @Before
    public void listen() throws Exception {
        TestApp.isolate();
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        // Null when a test has already stopped its server; stopping frees port 18081 for the next
        // test.
        if (server != null) {
            server.stop();
        }
    }

    @Subscribe
    public void onStep(TaskStatusEvent event) {
        // Only the updater's negative step codes are kept, not its other progress values.
        if (event.task instanceof AppUpdater && event.progress.value < 0) {
            steps.add(event.progress.value);
        }
    }

    private void assertSteps(Long... expected) {
        assertEquals(Arrays.asList(expected), new ArrayList<>(steps));
        steps.clear();
    }

    private void start() throws InterruptedException {
        // setup runs create, start and resume; the update begins there, so the server must be
        // running before this call.
        activity = Robolectric.buildActivity(C4wMainActivity.class).setup().get();
        TestApp.idle();
        screen = activity.getWindow().getDecorView();
    }

    private void link(int label) throws InterruptedException {
        TextView message = activity.findViewById(R.id.child_message);
        Spanned text = (Spanned) message.getText();
        // Finds where the label's text begins in the message and clicks the first clickable span
        // at that offset.
        int start = text.toString().indexOf(activity.getString(label));
        text.getSpans(start, start, ClickableSpan.class)[0].onClick(message);
        TestApp.idle();
    }

    @Test
    public void firstStart() throws Exception {
        server = new FileServer(UPDATE, 18081);
        start();
        // the update installs the content and loads the catalogue
        assertSteps(-99L, -98L, -96L, -93L, -92L, -90L, -86L, -85L, -10002L);
        assertEquals("2", VersionStore.read(activity));
        assertEquals(3, C4wApp.getRoutes().size());

        assertEquals("1/3", text(screen, "page_counter"));
        TestApp.tap(activity, "Continue");
        assertEquals("2/3", text(screen, "page_counter"));
        link(R.string.terms_document);
        assertTrue(text(screen, "text_content").contains("The terms of use of this example data set."));
        // The page counter is gone while a document is shown and returns after Close.
        assertNull(TestApp.find(screen, "page_counter"));
        TestApp.tap(activity, "Close");
        link(R.string.privacy_document);
        assertTrue(text(screen, "text_content").contains("The privacy policy of this example data set."));
        TestApp.tap(activity, "Close");
        assertEquals("2/3", text(screen, "page_counter"));

        TestApp.tap(activity, "Accept");
        assertEquals("3/3", text(screen, "page_counter"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission is granted, which moves the intro on to the route list.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        TestApp.idle();
        assertNotNull(TestApp.find(screen, "Old Town Walk"));

        // a second start goes straight to the app
        start();
        assertNotNull(TestApp.find(screen, "Old Town Walk"));
        // The second start runs no update at all, so no steps are heard.
        assertSteps();
    }

    /**
     * Version comparison, backup and restore, and what the flow does with each result.
     */
    @Test
    public void updateResults() throws Exception {
        // Content is installed first, so a failed update must leave these three routes.
        TestApp.install(TestApp.DATA);
        // an update whose archive breaks off with an entry outside the content
        File served = Files.createTempDirectory("update").toFile();
        File archive = new File(served, "bad.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("JsonData/routes.json"));
            zip.write("[]".getBytes());
            // The second entry names a path outside the content and has no data.
            zip.putNextEntry(new ZipEntry("../outside.txt"));
        }
        // The archive's SHA-256 as 64 lower-case hex digits, so it passes the checksum in the "c"
        // field.
        String sum = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive.toPath()))));
        // The descriptor file "u" announces version 3 with this one archive.
        Files.write(new File(served, "u").toPath(), ("<p><update>{\"v\": \"3\", \"l\": [{\"u\": \"http://127.0.0.1:18081/bad.zip\", \"f\": \"bad.zip\", \"c\": \""
                + sum + "\"}]}</update></p>").getBytes());
        server = new FileServer(served, 18081);
        start();
        // -89 and -88 come in place of -86, the routes stay at three, no version is stored and the
        // cache directory is left empty.
        assertSteps(-99L, -98L, -96L, -93L, -92L, -90L, -89L, -88L, -85L, -10002L);
        assertEquals(3, C4wApp.getRoutes().size());
        assertNull(VersionStore.read(activity));
        assertArrayEquals(new String[0], activity.getCacheDir().list());

        // an archive that fails its checksum is not installed: the content and its version stay
        Files.copy(new File(UPDATE, "content.zip").toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Tapping the message runs the update again.
        TestApp.tap(activity, "child_message");
        // The steps stop after -92 and skip installing, and the version stays unset.
        assertSteps(-99L, -98L, -96L, -93L, -92L, -85L, -10002L);
        assertNull(VersionStore.read(activity));

        // the welcome screen runs the update again: another version installs
        server.stop();
        server = new FileServer(UPDATE, 18081);
        TestApp.tap(activity, "child_message");
        assertSteps(-99L, -98L, -96L, -93L, -92L, -90L, -86L, -85L, -10002L);
        assertEquals("2", VersionStore.read(activity));
        // the same version downloads nothing, and installed content goes on to the terms
        TestApp.tap(activity, "child_message");
        // The same version gives -94, downloads nothing and ends with -10001, after which the
        // terms page with Accept shows.
        assertSteps(-99L, -98L, -96L, -94L, -85L, -10001L);
        assertNotNull(TestApp.find(screen, "Accept"));

        // an unreachable server is reported
        server.stop();
        server = null;
        // No server listens, so the start reports -95 and still goes on to the terms.
        start();
        assertSteps(-99L, -98L, -96L, -95L, -85L, -10001L);
        assertNotNull(TestApp.find(screen, "Accept"));
    }
}
