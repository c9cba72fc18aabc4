/*
 * Boots the app under Robolectric with native graphics for a manual run and prints what it finds,
 * with no assertions. Servers for downloads, updates, elevations and reports are set up on fixed
 * local ports before the data is installed, and all four are stopped in the finally block whatever
 * fails. After the activity is set up and the looper idled, each tap target is looked up in the
 * decor view, clicked through click and followed by an idle; then print dumps the shown view tree
 * and the decor view is drawn into a PNG.
 */
package com.quanovio.coded4walking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import crashreport.ReportReceiver;
import server.ElevationServer;
import server.FileServer;

/**
 * The start command, not part of the test suite (README): boots the app as Android would, its
 * manifest's C4wApp and launcher C4wMainActivity with the real resources, on the data root given
 * as c4w.data (copied into the app's files directory, the catalogue reloaded as after a content
 * update), with the stand-in servers of stubs/ serving the folder's stubs/ part. It taps the
 * views named in c4w.taps (texts or id names, ';' between them), lets the main looper run, prints
 * the screen as text and writes a screenshot to c4w.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // c4w.data, c4w.taps and c4w.png are all system properties with defaults, so a plain run
        // uses the example data, taps nothing and writes the image under target.
        File data = new File(System.getProperty("c4w.data", TestApp.DATA.getPath()));
        File stubs = new File(data, "stubs");
        // Each server gets its own port; 18080 is also the port ShellTest's busy download server
        // listens on.
        FileServer downloads = new FileServer(new File(stubs, "downloads"), 18080);
        FileServer updates = new FileServer(new File(stubs, "update"), 18081);
        ElevationServer elevations = new ElevationServer(new File(stubs, "elevation.txt"), 18082);
        elevations.start();
        ReportReceiver reports = new ReportReceiver(8089, "/reports");
        // The try starts once all four servers exist, so the finally block always has each of them
        // to stop.
        try {
            TestApp.install(data);
            // The permissions are allowed up front, as the user's answer to the intro's request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
            // Unlike TestApp.startPastIntro, no intro button is tapped here; taps come only from
            // c4w.taps.
            C4wMainActivity activity = Robolectric.buildActivity(C4wMainActivity.class).setup().get();
            TestApp.idle();
            View root = activity.getWindow().getDecorView();
            // An empty property splits into one empty string, which is skipped silently; a name
            // with no shown view is reported and the run goes on.
            for (String tap : System.getProperty("c4w.taps", "").split(";")) {
                View view = tap.isEmpty() ? null : TestApp.find(root, tap);
                if (view != null) {
                    System.out.println("tap: " + tap);
                    click(view);
                    TestApp.idle();
                } else if (!tap.isEmpty()) {
                    System.out.println("no view to tap: " + tap);
                }
            }
            print(root, "");
            String png = System.getProperty("c4w.png", "target/screen.png");
            // The bitmap takes the decor view's laid-out size; with the class's native graphics
            // mode, drawing gives real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        } finally {
            downloads.stop();
            updates.stop();
            elevations.stop();
            reports.stop();
        }
    }

    /**
     * A tap reaches the view's first clickable ancestor, or the list row it stands in.
     */
    private static void click(View view) {
        // Climbs through View parents; the loop ends at the root, whose parent is not a View, and
        // then nothing is clicked.
        for (View tapped = view; tapped != null; tapped = tapped.getParent() instanceof View ? (View) tapped.getParent() : null) {
            // Checked before isClickable, so a list row always reaches the list's item click
            // listener with its own position and id.
            if (tapped.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) tapped.getParent();
                int position = list.getPositionForView(tapped);
                list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
                return;
            } else if (tapped.isClickable()) {
                tapped.performClick();
                return;
            }
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is left out together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Each line reads like: TextView #title "Old Town Walk" [disabled], indented by two spaces
        // per level.
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        String id = TestApp.idName(view);
        if (!id.isEmpty()) {
            line.append(" #").append(id);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (!view.isEnabled()) {
            line.append(" [disabled]");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
