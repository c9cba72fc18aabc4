/*
 * Robolectric tests of the library's helpers, one test method per area. They cover collections,
 * file and HTTP utilities, object pools, dispatch to the main thread, theme helpers, and the
 * generated resource constants. All tests use the simulated application's context. utilities
 * writes under its files and cache directories, and collections changes the process-wide default
 * locale.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pools;
import androidx.core.widget.CompoundButtonCompat;

import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.animation.MotionSpec;
import app.collect.CursorList;
import app.collect.HistoryList;
import app.collect.LocaleStrings;
import app.collect.SyncBiMap;
import app.theme.ThemeColorUtils;
import app.tint.ElevationTint;
import app.ui.theme.MaterialThemeButton;
import app.util.HtmlUtils;
import app.util.IoUtils;
import app.viewer.LockedMap;
import common.ElevationException;
import ids.IdConstants;
import pooling.FactoryPools;
import pooling.StateVerifier;
import processing.SynchronizedAnnotationProcessor;
import resources.DrawableConstants;
import resources.StringConstants;
import server.FileServer;
import threading.PlatformComponents;
import threading2.MainThreadExecutor;
import util.weakref.WeakRefCollection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The simulated application, so its files, resources and main looper are the ones used
     * throughout.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void collections() throws Exception {
        // a place name: the device language if there, else the first given; JSON and Parcel keep it
        Locale.setDefault(Locale.ITALIAN);
        // Locale.setDefault changes the JVM-wide default, so the locale stays Italian for any code
        // that runs after this in the same process.
        LocaleStrings name = new LocaleStrings(new JSONObject("{\"en\": \"Fountain\", \"it\": \"Fontana\"}"));
        // Once "it" is removed below, the assertion expects "en" to be preferred, not this null
        // "de" entry.
        name.put("de", null);
        assertEquals("Fontana", name.getPreferredEntry().getText());
        name.remove("it");
        assertEquals("en", name.getPreferredLocale());
        Parcel parcel = Parcel.obtain();
        name.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        // Compares JSON text because the round trip yields a new object; equal text means the
        // parcel kept every locale and its text.
        assertEquals(name.toJson().toString(), LocaleStrings.CREATOR.createFromParcel(parcel).toJson().toString());

        // the gallery's cursor stays in range; the scroll bar's window starts at it
        CursorList photos = new CursorList();
        photos.addAll(Arrays.asList("a", "b", "c"));
        // The assertions expect -4 to be refused, and 9 (past the end of three items) to be
        // accepted and land on the last item, "c".
        assertFalse(photos.moveTo(-4));
        assertTrue(photos.moveTo(9));
        assertEquals("c", photos.getCurrent());
        HistoryList items = new HistoryList();
        items.addAll(Arrays.asList(0, 1, 2, 3, 4));
        // With limit 3 and the cursor sent past the end of five items, the window is 2, 3, 4.
        // canMove(true) is false because nothing follows 4.
        items.setLimit(3);
        items.moveTo(9);
        assertEquals(Arrays.asList(2, 3, 4), items.getHistory());
        assertFalse(items.canMove(true));
        // Shrinking the limit to 1 and raising it back to 3, with the cursor on 4, is expected to
        // bring back all three items 2, 3, 4, not just 4.
        items.setLimit(1);
        items.moveTo(4);
        items.setLimit(3);
        assertEquals(Arrays.asList(2, 3, 4), items.getHistory());

        SyncBiMap<String, Integer> tasks = new SyncBiMap<>(true);
        tasks.put("elevation", 7);
        assertEquals("elevation", tasks.removeByValue(7));
        assertTrue(tasks.isEmpty());
        // one to one: a key's or a value's old pair goes; entries are copies
        tasks.put("gps", 1);
        // Trace: re-putting gps drops gps→1 and leaves gps→2; giving 2 to upload then drops gps.
        // Only upload→2 is left, so value 1 maps to nothing.
        tasks.put("gps", 2);
        tasks.put("upload", 2);
        assertNull(tasks.removeByValue(1));
        // putAll follows the same rule: sync takes 2 and upload goes.
        tasks.putAll(Collections.singletonMap("sync", 2));
        assertEquals(Collections.singleton("sync"), tasks.keySet());
        // setValue acts on a copy, so the map still pairs sync with 2, as the removal below shows.
        tasks.entrySet().iterator().next().setValue(3);
        assertEquals("sync", tasks.removeByValue(2));
        LockedMap thumbnails = new LockedMap();
        // The assertion expects a null value not to be stored under its key.
        thumbnails.put("p1", null);
        assertFalse(thumbnails.containsKey("p1"));

        // cleared items drop out of the weak collection
        WeakRefCollection listeners = new WeakRefCollection();
        // This local holds kept until the method ends, so only the unnamed Object can be
        // collected.
        Object kept = new Object();
        listeners.add(kept);
        listeners.add(new Object());
        // The final assertion expects this null not to appear among the items.
        listeners.add(null);
        // Up to 50 collections with 10 ms pauses, stopping once one item is left. gc is only a
        // request, which is why it is retried.
        for (int i = 0; i < 50 && listeners.size() > 1; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(kept), new ArrayList<>(listeners));
    }

    @Test
    public void utilities() throws Exception {
        // zip and unzip give back the files and the empty folder
        File root = new File(context.getFilesDir(), "content");
        new File(root, "empty").mkdirs();
        IoUtils.writeString(new File(root, "a.txt"), "line 1\nline 2\n", false);
        File zip = new File(context.getCacheDir(), "backup.zip");
        // The root folder itself is zipped, which is why the restored paths start with content/.
        IoUtils.zipFiles(Arrays.asList(root), zip);
        File restored = new File(context.getCacheDir(), "restored");
        IoUtils.unzip(zip, restored);
        // The second argument selects the line separator. The assertions expect 2 to give <br> and
        // 1 to give CRLF, with no separator after the file's final newline.
        assertEquals("line 1<br>line 2", IoUtils.readFile(new File(restored, "content/a.txt"), 2));
        assertEquals("line 1\r\nline 2", IoUtils.readFile(new File(restored, "content/a.txt"), 1));
        assertTrue(new File(restored, "content/empty").isDirectory());
        // Matching SHA-256 checksums show that the exact bytes came back, not only the lines read.
        assertEquals(IoUtils.checksum(new File(root, "a.txt"), "SHA-256"),
                IoUtils.checksum(new File(restored, "content/a.txt"), "SHA-256"));
        // an entry outside the target is refused
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
        }
        try {
            IoUtils.unzip(zip, restored);
            // fail throws AssertionError, which this catch does not take, so the test fails if
            // unzip returns normally.
            fail();
        } catch (ElevationException expected) {
            assertFalse(new File(context.getCacheDir(), "outside.txt").exists());
        }

        // HTTP: the download server's file, and its answer to a missing one
        FileServer server = new FileServer(new File(TestApp.DATA, "stubs/update"), 18081);
        try {
            // The file read from disk must equal what the server sends for /u.
            assertEquals(IoUtils.readFile(new File(TestApp.DATA, "stubs/update/u"), 0),
                    IoUtils.fetchString("http://127.0.0.1:18081/u", 5000, 5000));
            // A missing path is expected to raise ElevationException whose message is the HTTP
            // status, 404.
            IoUtils.fetchString("http://127.0.0.1:18081/none", 5000, 5000);
            fail();
        } catch (ElevationException expected) {
            assertEquals("404", expected.getMessage());
        } finally {
            server.stop();
        }

        // links go to the app's handler, unless it has none for them
        Spanned text = HtmlUtils.fromHtml("<a href=\"https://a.org\">a</a> <a href=\"mailto:b@c.org\">b</a>",
                url -> url.startsWith("mailto:") ? null : new HtmlUtils.LinkSpan(url) {
                    @Override
                    protected void onUrlClicked(View view) {
                    }
                });
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        // The either-or check does not rely on getSpans returning the spans in text order.
        assertTrue(spans[0] instanceof HtmlUtils.LinkSpan || spans[1] instanceof HtmlUtils.LinkSpan);
        assertNotEquals(spans[0].getClass(), spans[1].getClass());
    }

    /**
     * A minimal poolable object whose StateVerifier the pools test reads directly.
     */
    private static class Poolable implements FactoryPools.Poolable {
        final StateVerifier verifier = new StateVerifier();

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void pools() {
        // The assertions expect this pool to keep at most one released object, and an empty pool
        // to build a new object with the factory.
        Pools.Pool<Object> pool = FactoryPools.createPool(1, Poolable::new);
        Poolable first = (Poolable) pool.acquire();
        Poolable second = (Poolable) pool.acquire();
        assertNotSame(first, second);
        // The first release fills the single slot; the second finds the pool full and returns
        // false.
        assertTrue(pool.release(first));
        assertFalse(pool.release(second));
        try {
            // A pooled object is marked as recycled, so this call throws. fail throws
            // AssertionError, which the catch does not take.
            first.verifier.throwIfRecycled();
            fail();
        } catch (IllegalStateException released) {
            // Acquiring hands back the same object and clears the mark, so the second check
            // passes.
            assertSame(first, pool.acquire());
            first.verifier.throwIfRecycled();
        }
        // lists come back empty
        Pools.Pool<Object> lists = FactoryPools.createDefaultPool();
        // Unchecked cast: the default pool's objects are lists.
        List<Object> list = (List<Object>) lists.acquire();
        list.add("x");
        lists.release(list);
        // The released list is expected back as the same instance, with "x" removed.
        assertSame(list, lists.acquire());
        assertTrue(list.isEmpty());
    }

    @Test
    public void threading() throws Exception {
        PlatformComponents components = PlatformComponents.getInstance();
        // Robolectric runs the test body on the main thread.
        assertTrue(components.mainThreadSupport.isMainThread());
        AtomicBoolean onMain = new AtomicBoolean();
        Thread worker = new Thread(() -> {
            onMain.set(components.mainThreadSupport.isMainThread());
            // Posted from the worker thread; it records whether it ran on the main looper.
            MainThreadExecutor.INSTANCE.execute(() -> onMain.set(Looper.myLooper() == Looper.getMainLooper()));
        });
        worker.start();
        worker.join();
        // After join, onMain holds the worker's answer, false. The posted task has not run yet,
        // because Robolectric's main looper runs posted work only when idled.
        assertFalse(onMain.get());
        // Idling runs the posted task, which sets onMain to true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onMain.get());
    }

    @Test
    public void themeHelpers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // colorAccent is set by the theme, so its colour is returned instead of the RED fallback.
        assertEquals(ContextCompat.getColor(activity, R.color.accent_material_light),
                ThemeColorUtils.resolveColor(activity, R.attr.colorAccent, Color.RED));
        // the app's theme sets no surface colour and no elevation tint
        assertEquals(Color.RED, ThemeColorUtils.resolveColor(activity, R.attr.colorSurface, Color.RED));
        // An ElevationTint built from this activity returns DKGRAY unchanged for the argument 8.
        assertEquals(Color.DKGRAY, new ElevationTint(activity).tintIfEnabled(Color.DKGRAY, 8));
        ElevationTint tint = new ElevationTint(true, Color.WHITE, 0, Color.DKGRAY, 2f);
        int lifted = tint.tintIfEnabled(Color.DKGRAY, 2f);
        // DKGRAY's red channel is 68 (0x44), so the tinted colour must be lighter than that but
        // below 80. BLUE, a colour other than DKGRAY, is expected back unchanged.
        assertTrue(Color.red(lifted) > Color.red(Color.DKGRAY) && Color.red(lifted) < 80);
        assertEquals(Color.BLUE, tint.tintIfEnabled(Color.BLUE, 2f));
        assertFalse(ThemeColorUtils.isLightColor(Color.DKGRAY));
        int[] durations = new int[3];
        // The anonymous subclass copies the duration fields into the array in its instance
        // initializer, while it is being constructed.
        new MotionSpec(new View(activity)) {
            {
                durations[0] = durationMedium;
                durations[1] = durationShort;
                durations[2] = durationShortest;
            }
        };
        // Comparing the Arrays.toString text gives a readable failure message if any of the three
        // durations differs.
        assertEquals(Arrays.toString(new int[] {300, 150, 100}), Arrays.toString(durations));
        // the radio button takes its tints from a Material theme: one when checked, one when not, one disabled
        MaterialThemeButton button = new MaterialThemeButton(
                new ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents_Light), null);
        button.setUseMaterialThemeColors(true);
        ColorStateList tints = CompoundButtonCompat.getButtonTintList(button);
        int checked = tints.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        int unchecked = tints.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        assertNotEquals(checked, unchecked);
        // State sets without state_enabled are disabled states. The two lookups use different
        // defaults, 0 and 1, so they are equal only if both states match a real entry with one
        // shared colour.
        assertEquals(tints.getColorForState(new int[] {android.R.attr.state_checked}, 0), tints.getColorForState(new int[0], 1));
        button.setUseMaterialThemeColors(false);
        // Turning the option off removes the tint list entirely.
        assertNull(CompoundButtonCompat.getButtonTintList(button));
    }

    @Test
    public void annotationProcessorAndConstantHolders() {
        // process is called with null arguments and is expected to return false, which claims no
        // annotations.
        assertFalse(new SynchronizedAnnotationProcessor().process(null, null));
        assertFalse(context.getString(StringConstants.stringId15).isEmpty());
        assertTrue(context.getDrawable(DrawableConstants.iconDrawable) != null);
        // getResourceEntryName reads the id's name from the resource table, which confirms the
        // constant points at the expected id.
        assertEquals("textViewThird", context.getResources().getResourceEntryName(IdConstants.thirdId));
    }
}
