package com.quanovio.coded4walking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import appbase.AppDirs;

/**
 * What the tests and the start command share: the example data root, the main looper, views.
 */
public final class TestApp {
    /**
     * The example data root: the app's content, and under stubs/ what the stand-in servers serve.
     */
    public static final File DATA = new File("src/test/resources/data");

    private TestApp() {
    }

    /**
     * Copies a data root, without its stubs/ part, into the app's files directory and reloads the
     * catalogue, as the end of a content update does.
     */
    public static void install(File data) throws Exception {
        Path from = data.toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = AppDirs.getDataRoot().toPath().resolve(from.relativize(file).toString());
                if (file.startsWith(from.resolve("stubs"))) {
                    continue;
                } else if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        C4wApp.reload();
    }

    /**
     * Runs the main looper for about three seconds of its clock, while background threads hand
     * their results to it.
     */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Starts the launcher activity and goes through the intro as a user does: on, accept the
     * terms, the permissions allowed.
     */
    public static C4wMainActivity startPastIntro() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        C4wMainActivity activity = Robolectric.buildActivity(C4wMainActivity.class).setup().get();
        idle();
        tap(activity, "Continue");
        tap(activity, "Accept");
        return activity;
    }

    /**
     * Clicks the shown view with that text or id name, then lets the looper run.
     */
    public static void tap(C4wMainActivity activity, String name) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), name);
        assertNotNull("no view " + name, view);
        view.performClick();
        idle();
    }

    /**
     * Empty for a view without an id or with one made at run time.
     */
    public static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * The first shown view, depth first, whose id name or text is the name.
     */
    public static View find(View view, String name) {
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
}
