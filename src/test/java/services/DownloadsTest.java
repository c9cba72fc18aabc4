/*
 * Robolectric tests of the downloads list in the main activity, run against a local HTTP server on
 * port 18080. Each test starts a freshly installed app past its intro and opens the downloads
 * screen. The tests then tap rows while a server is up and check the row status text, the files on
 * disk and, through openedMap, which screen a route opens. Each server is stopped right after its
 * tap, so the checks that follow rely on the download having ended inside that tap. resolvesState
 * skips the screen and calls DmRunnableUpdateProgress.resolveState directly on a Manifest built
 * from JSON.
 */
package services;

import static com.quanovio.coded4walking.background.Screen.click;
import static com.quanovio.coded4walking.background.Screen.dialog;
import static com.quanovio.coded4walking.background.Screen.row;
import static com.quanovio.coded4walking.background.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;
import com.quanovio.coded4walking.background.Screen;
import com.quanovio.nqwlibrary.downloads.runnables.DmRunnableUpdateProgress;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.content.MapAsset;
import download.Manifest;
import server.FileServer;

/**
 * The downloads list and its downloads against the stand-in download server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Folder the FileServer serves; its town_map.zip is the reference for the downloaded length,
     * and the damaged copy and the resolvesState copies are made from it.
     */
    private static final File SERVED = new File(TestApp.DATA, "stubs/downloads");

    private C4wMainActivity activity;
    private ListView list;
    private File map;

    /**
     * Runs before every test, so each starts from what TestApp.isolate and TestApp.install set up,
     * with list holding the list shown after tapping the downloads icon.
     */
    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
        Screen.icon(activity, R.drawable.mn_downloads);
        list = activity.findViewById(R.id.downloadable_list);
        map = new File(C4wApp.getMapDataDir(), "town_map.zip");
    }

    /**
     * Finds the view showing the title, steps up to its parent row and reads that row's
     * download_status text.
     */
    private String status(String title) {
        return text(TestApp.find(list, title).getParent(), "download_status");
    }

    /**
     * Shows route town_r1 for c4w.100, calls TestApp.idle and returns the name of the top back
     * stack entry; the downloads screen is then reopened and list looked up again, so later status
     * reads use the list now shown.
     */
    private String openedMap() throws InterruptedException {
        activity.onShowRoute("c4w.100", C4wApp.getRoute("town_r1"));
        TestApp.idle();
        String top = activity.getSupportFragmentManager().getBackStackEntryAt(
                activity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        Screen.icon(activity, R.drawable.mn_downloads);
        list = activity.findViewById(R.id.downloadable_list);
        return top;
    }

    @Test
    public void downloadsMap() throws Exception {
        assertEquals("1 regions", text(TestApp.find(list, "Old Town map").getParent(), "download_size"));
        assertEquals("Download failed (0.01 MB)", status("Old Town map"));
        assertNotNull(TestApp.find(list, "Guide"));
        assertNotNull(TestApp.find(list, "Audio guide"));
        // the offline map opens only once downloaded
        assertEquals("c4w.5", openedMap());
        // Stopped in finally, so a failing tap still frees port 18080 for the next server the
        // tests bind.
        FileServer server = new FileServer(SERVED, 18080);
        try {
            row(list, "Old Town map");
        } finally {
            server.stop();
        }
        assertEquals("Ready (0.01 MB)", status("Old Town map"));
        assertEquals(new File(SERVED, "town_map.zip").length(), map.length());
        assertEquals("c4w.6", openedMap());

        // A second tap on a ready row asks to remove it; after Yes the row shows the same status
        // it had before the first download.
        row(list, "Old Town map");
        assertNotNull(TestApp.find(dialog(), "Remove this download from the device?"));
        click(dialog(), "Yes");
        assertFalse(map.exists());
        assertEquals("Download failed (0.01 MB)", status("Old Town map"));
    }

    @Test
    public void damagedFailedAndCancelled() throws Exception {
        // a damaged file: retry or delete
        File damaged = new File(activity.getCacheDir(), "damaged");
        damaged.mkdirs();
        byte[] bytes = Files.readAllBytes(new File(SERVED, "town_map.zip").toPath());
        // Changing one byte keeps the size but breaks the checksum; byte arithmetic wraps, so even
        // 127 becomes -128 and still differs. The served file must be longer than 100 bytes or
        // this index throws.
        bytes[100]++;
        Files.write(new File(damaged, "town_map.zip").toPath(), bytes);
        FileServer server = new FileServer(damaged, 18080);
        try {
            row(list, "Old Town map");
        } finally {
            server.stop();
        }
        assertTrue(C4wApp.imageCache.progressFor(C4wApp.getMapFile("town_map")).isHashMismatch());
        row(list, "Old Town map");
        assertNotNull(TestApp.find(dialog(), "The download failed. Retry it, or delete it?"));
        server = new FileServer(SERVED, 18080);
        try {
            click(dialog(), "Retry");
        } finally {
            server.stop();
        }
        assertEquals("Ready (0.01 MB)", status("Old Town map"));

        // the server has not the file
        server = new FileServer(damaged, 18080);
        try {
            // The damaged folder holds only the town_map.zip this test wrote there, so the guide's
            // file is absent and its size reads 0 MB.
            row(list, "Guide");
        } finally {
            server.stop();
        }
        assertEquals("Download failed (0 MB)", status("Guide"));
        assertFalse(new File(C4wApp.getDownloadsDir(), "town_p1_guide.pdf").exists());

        // cancelled while the server holds back the rest of the file
        final CountDownLatch release = new CountDownLatch(1);
        // Declares 2048 bytes, sends 1024 and holds back the rest until release is counted down,
        // so the download sits mid-file while the test cancels it.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(new byte[1024]);
                output.flush();
                // The 10-second bound ends the handler if the test fails before countDown;
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped.
                release.await(10, TimeUnit.SECONDS);
                output.write(new byte[1024]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        try {
            row(list, "Audio guide");
            // Both the partial amount and the 2048-byte total are far below 0.1 MB, so both show
            // as zero.
            assertEquals("0.0 of 0 MB downloaded", status("Audio guide"));
            row(list, "Audio guide");
            assertNotNull(TestApp.find(dialog(), "Cancel this download?"));
            click(dialog(), "OK");
            assertEquals("Cancelling…", status("Audio guide"));
            // Released only after "Cancelling…" has been read, so the download is still blocked
            // while that status shows; idle then lets the cancel finish.
            release.countDown();
            TestApp.idle();
        } finally {
            slow.stop(0);
        }
        assertEquals("Download failed (0 MB)", status("Audio guide"));
        assertFalse(new File(C4wApp.getDownloadsDir(), "town_p2_audio").exists());
        assertTrue(C4wApp.imageCache.canRun(activity));
    }

    /**
     * Each file must be there and match its checksum (in either case of hex digits); the first
     * file that is not decides.
     */
    @Test
    public void resolvesState() throws Exception {
        // %1$s fills both u and f with one file name and %2$s the checksum, so format(entry,
        // "extra.txt", sum) yields {"u": "extra.txt", "f": "extra.txt", "c": sum}.
        String entry = "{\"u\": \"%1$s\", \"f\": \"%1$s\", \"c\": \"%2$s\"}";
        // Uppercase hex shared by both entries, so extra.txt passes only once it is a byte copy of
        // town_map.zip.
        String sum = "0DE0EEF2903B8C153E51953ADEAB7CF9838EF044CC4ABF26EE4B1F14CB7871B4";
        File dir = C4wApp.getMapDataDir();
        // Copying without REPLACE_EXISTING throws if town_map.zip is already in the map data
        // folder. With the map present and extra.txt not yet written, the state is a missing file.
        Files.copy(new File(SERVED, "town_map.zip").toPath(), map.toPath());
        MapAsset bundle = new MapAsset(new JSONObject("{\"code\": \"b\", \"n\": {}, \"b\": [0, 0, 0, 0], \"a\": [], \"l\": [" + String.format(entry, "town_map.zip", sum)
                + "], \"c_a\": [" + String.format(entry, "extra.txt", sum) + "]}"));
        assertTrue(DmRunnableUpdateProgress.resolveState(new Manifest(bundle), dir).isMissingFile());
        Files.write(new File(dir, "extra.txt").toPath(), "text".getBytes());
        assertTrue(DmRunnableUpdateProgress.resolveState(new Manifest(bundle), dir).isHashMismatch());
        Files.copy(map.toPath(), new File(dir, "extra.txt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(DmRunnableUpdateProgress.resolveState(new Manifest(bundle), dir).isReady());
        // With extra.txt now a matching copy, removing the map brings back a missing file.
        map.delete();
        assertTrue(DmRunnableUpdateProgress.resolveState(new Manifest(bundle), dir).isMissingFile());
        bundle = new MapAsset(new JSONObject("{\"code\": \"b\", \"n\": {}, \"b\": [0, 0, 0, 0], \"a\": [], \"l\": []}"));
        assertTrue(DmRunnableUpdateProgress.resolveState(new Manifest(bundle), dir).isNoDownloads());
    }
}
