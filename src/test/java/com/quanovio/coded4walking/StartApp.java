package com.quanovio.coded4walking;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import appbase.AppDirs;
import crashreport.ReportReceiver;
import server.ElevationServer;
import server.FileServer;

/**
 * The start command, not part of the test suite (README): boots the app as Android would, its
 * manifest's C4wApp and launcher C4wMainActivity with the real resources, on the data root given
 * as c4w.data (copied into the app's files directory, the catalogue reloaded as after a content
 * update), with the stand-in servers of stubs/ serving the folder's stubs/ part. It taps the views named in c4w.taps (texts or id names, ';' between them), lets
 * the main looper run, prints the screen as text and writes a screenshot to c4w.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("c4w.data", "src/test/resources/data"));
        File stubs = new File(data, "stubs");
        FileServer downloads = new FileServer(new File(stubs, "downloads"), 18080);
        FileServer updates = new FileServer(new File(stubs, "update"), 18081);
        ElevationServer elevations = new ElevationServer(new File(stubs, "elevation.txt"), 18082);
        elevations.start();
        ReportReceiver reports = new ReportReceiver(8089, "/reports");
        try {
            copy(data.toPath(), AppDirs.getDataRoot().toPath());
            C4wApp.reload();
            ActivityController<C4wMainActivity> controller = Robolectric.buildActivity(C4wMainActivity.class).setup();
            idle();
            View root = controller.get().getWindow().getDecorView();
            for (String tap : System.getProperty("c4w.taps", "").split(";")) {
                if (!tap.isEmpty()) {
                    View view = find(root, tap);
                    System.out.println(view == null ? "no view to tap: " + tap : "tap: " + tap);
                    if (view != null) {
                        view.performClick();
                        idle();
                    }
                }
            }
            print(root, "");
            String png = System.getProperty("c4w.png", "target/screen.png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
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

    private static void idle() throws InterruptedException {
        // Background work (executor, downloads, the update) ends on the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void copy(Path from, Path to) throws Exception {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (file.startsWith(from.resolve("stubs"))) {
                    continue;
                }
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String idName(View view) {
        return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    }

    private static View find(View view, String name) {
        if (view.isShown() && (name.equals(idName(view))
                || view instanceof TextView && name.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        String id = idName(view);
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
