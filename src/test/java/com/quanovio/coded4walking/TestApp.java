/*
 * Gives the tests and the start command one way to reset static state, install data, run the main
 * looper and find or tap views. The usual order is isolate, then install, then startPastIntro;
 * after every action idle lets main-looper work, and results that background threads hand to it,
 * finish. find and idName let a view be named by its shown text or by its id's resource entry
 * name, which both tap and the start command's taps rely on.
 */
package com.quanovio.coded4walking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.MainThreadSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.place.Place;
import app.place.UserPlace;
import appbase.AppDirs;
import com.quanovio.coded4walking.background.PoiAlertManager;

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
     * Each test has its own app, but the JVM's static state outlives it. EventBus's default bus:
     * the place alerts, activities, fragments and services that earlier tests left subscribed are
     * dropped, and the sticky events; its poster to the main thread gets a new start, since a
     * delivery an earlier test left in the main looper went with that looper's reset, and the old
     * poster, still waiting for it, would hand no later event to the main thread. FileProvider's
     * paths of an earlier app. And the user content, see forgetUserContent.
     */
    public static void isolate() throws Exception {
        // The fields are private to EventBus and FileProvider, so they are reached by reflection;
        // if a library renames them, these lookups throw NoSuchFieldException and every test fails
        // at setup.
        EventBus bus = EventBus.getDefault();
        Field support = EventBus.class.getDeclaredField("mainThreadSupport");
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        support.setAccessible(true);
        poster.setAccessible(true);
        // The new poster comes from the bus's own main-thread support and takes the old one's
        // place.
        poster.set(bus, ((MainThreadSupport) support.get(bus)).createPoster(bus));
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        // The keys are copied first, because unregister changes the map while it would still be
        // iterated.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(bus)).keySet())) {
            // && binds tighter than ||, so the exception for the current app's background service
            // applies only to PoiAlertManager subscribers.
            if (subscriber instanceof PoiAlertManager && subscriber != C4wApp.backgroundService
                    || subscriber instanceof Activity || subscriber instanceof Fragment || subscriber instanceof Service) {
                bus.unregister(subscriber);
            }
        }
        bus.removeAllStickyEvents();
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        forgetUserContent();
    }

    /**
     * Forgets the user places and routes an earlier test left in the catalogue (its maps are
     * static), so a reload reads the user files of this test's data directory, as a new start does.
     */
    public static void forgetUserContent() {
        // Only editable routes and user places are removed; bundled content stays until the next
        // reload.
        for (ContentProvider route : C4wApp.getRoutes()) {
            if (route instanceof EditableContentProvider) {
                C4wApp.removeRoute(route.getKey());
            }
        }
        for (Place place : C4wApp.getPois()) {
            if (place instanceof UserPlace) {
                C4wApp.removeUserPlace(place.getKey());
            }
        }
    }

    /**
     * Copies a data root, without its stubs/ part, into the app's files directory and reloads the
     * catalogue, as the end of a content update does.
     */
    public static void install(File data) throws Exception {
        Path from = data.toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative path is turned into a string so it can resolve against the data
                // root; the walk's first entry, the root itself, maps to the data root.
                Path target = AppDirs.getDataRoot().toPath().resolve(from.relativize(file).toString());
                // startsWith compares whole path elements, so stubs and everything under it is
                // skipped, while a sibling named stubs2 would be copied.
                if (file.startsWith(from.resolve("stubs"))) {
                    continue;
                } else if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a later install overwrite earlier files; files that
                    // exist only in the target stay.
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
        // 30 rounds of 100 ms make 3 s of looper clock; the 20 ms real sleep in each round, 600 ms
        // in all, gives other threads time to post before the next round runs.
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
        // Granted before setup, so the intro finds the permissions already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        C4wMainActivity activity = Robolectric.buildActivity(C4wMainActivity.class).setup().get();
        idle();
        // Continue and then Accept, in that order; tap fails the test if either button is not
        // shown.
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
        // Clicks the found view itself, unlike StartApp's click, which climbs to a clickable
        // ancestor or a list row.
        view.performClick();
        idle();
    }

    /**
     * Empty for a view without an id or with one made at run time.
     */
    public static String idName(View view) {
        try {
            // A view with no id or with an id outside the resources makes getResourceEntryName
            // throw, and both cases give an empty name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * The first shown view, depth first, whose id name or text is the name.
     */
    public static View find(View view, String name) {
        // A hidden view never matches; its children are still searched but are hidden too, since
        // isShown needs every ancestor visible, so a hidden subtree gives null. contentEquals
        // compares the characters, so styled text matches as well.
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
