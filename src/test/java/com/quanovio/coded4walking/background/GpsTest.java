/*
 * Robolectric tests of GPS work in the running app, fed with fixes through the shadow location
 * manager. at() moves the main looper clock past the update interval before each fix, newRoute()
 * creates a route through the create dialog's answer, and gps() picks an entry from the GPS
 * panel's menu. The service tests pause the activity, build C4wBkgService from the intent the app
 * started, and press its notification's actions the way the system would deliver them. The
 * elevation test serves stub data from a local ElevationServer on port 18082.
 */
package com.quanovio.coded4walking.background;

import static com.quanovio.coded4walking.background.Screen.click;
import static com.quanovio.coded4walking.background.Screen.dialog;
import static com.quanovio.coded4walking.background.Screen.icon;
import static com.quanovio.coded4walking.background.Screen.menu;
import static com.quanovio.coded4walking.background.Screen.row;
import static com.quanovio.coded4walking.background.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.geo.ElevationPoint;
import server.ElevationServer;

/**
 * GPS jobs in the running app, on fixes fed to the platform's location manager: recording a user
 * route, alerts near places and their list, the foreground service, elevations of a recording.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private C4wMainActivity activity;
    /**
     * Decor view of the activity, searched by text() for the GPS panel's status.
     */
    private View screen;

    @Before
    public void start() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
        screen = activity.getWindow().getDecorView();
    }

    /**
     * A fix at that place, past the 10 s interval of the updates.
     */
    private void at(double latitude, double longitude) throws InterruptedException {
        // Advancing the clock by 11 s before every fix means consecutive fixes, such as the pairs
        // fed by record(), each fall in a fresh update interval. The elapsed realtime below is
        // read after this advance, so the fix counts as fresh.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestApp.idle();
    }

    /**
     * An empty route from the create dialog's answer, which opens its map with the GPS panel.
     */
    private EditableContentProvider newRoute() throws InterruptedException {
        // A snapshot of the routes before the answer; removeAll leaves only the route it created,
        // and get(0) fails the test if no route was created.
        ArrayList<ContentProvider> before = new ArrayList<>(C4wApp.getRoutes());
        Bundle choice = new Bundle();
        // The bundle carries the chosen option under the key the dialog answer is read with, as
        // the create dialog would send it.
        choice.putInt("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", R.id.option_create_route);
        activity.onDialogResult(1, "c4w.512", choice, false);
        TestApp.idle();
        ArrayList<ContentProvider> after = new ArrayList<>(C4wApp.getRoutes());
        after.removeAll(before);
        return (EditableContentProvider) after.get(0);
    }

    private void gps(String entry) throws InterruptedException {
        TestApp.tap(activity, "gps_button");
        menu(entry);
    }

    /**
     * fixes holds latitude and longitude pairs; with none, recording only starts.
     */
    private void record(double... fixes) throws InterruptedException {
        gps("Start recording");
        click(dialog(), "OK");
        for (int i = 0; i < fixes.length; i += 2) {
            at(fixes[i], fixes[i + 1]);
        }
    }

    @Test
    public void recordsRoute() throws Exception {
        at(44.998, 9.0);
        EditableContentProvider route = newRoute();
        assertEquals("Not recorded yet", text(screen, "gps_status"));
        record(44.999, 9.0, 45.0, 9.0);
        assertEquals("Recording", text(screen, "gps_status"));
        // the state is written back every 3 minutes
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        TestApp.idle();
        // Two fixes were recorded, and the 3-minute write put both in the route's file before any
        // stop.
        assertEquals(2, ElevationPoint.fromFile(route.getFile()).size());
        gps("Pause recording");
        assertEquals("Recording paused", text(screen, "gps_status"));
        // This fix comes while recording is paused and never reaches the track; the later 45.001
        // fix becomes its third point.
        at(45.005, 9.0);
        gps("Resume recording");
        at(45.001, 9.0);

        // one recording at a time
        newRoute();
        // A second route's panel shows the recording of the first and disables its GPS button;
        // onShowRoute then returns to the first route's map.
        assertEquals("Another route is being recorded", text(screen, "gps_status"));
        assertFalse(TestApp.find(screen, "gps_button").isEnabled());
        activity.onShowRoute("c4w.100", route);
        TestApp.idle();

        gps("Stop recording");
        ArrayList<ElevationPoint> track = ElevationPoint.fromFile(route.getFile());
        assertEquals(3, track.size());
        assertEquals(45.001, track.get(2).getLatitude(), 1e-9);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(route.getDirectory().toPath())));
        // The track runs 44.999 → 45.0 → 45.001 on one meridian, so 0.002° of latitude at about
        // 111.2 km per degree gives 0.222. The bounds hold 45.001 and 44.999, so the paused 45.005
        // fix is left out of them.
        assertEquals(0.222, saved.getDouble("length"), 0.001);
        assertEquals(45.001, saved.getJSONArray("bounds").getDouble(0), 1e-9);
        assertEquals(44.999, saved.getJSONArray("bounds").getDouble(2), 1e-9);
        assertTrue(text(screen, "gps_status").startsWith("Recorded on"));

        gps("Delete the track");
        click(dialog(), "OK");
        assertFalse(route.getFile().exists());
        assertEquals("Not recorded yet", text(screen, "gps_status"));
        saved = new JSONObject(new String(Files.readAllBytes(route.getDirectory().toPath())));
        // Deleting the track resets the stored length to -1 and removes the bounds.
        assertEquals(-1, saved.getDouble("length"), 0);
        assertFalse(saved.has("bounds"));
    }

    @Test
    public void alertsNearPlaces() throws Exception {
        // the rows of the route list follow the distances
        View routes = activity.findViewById(R.id.list_view);
        at(44.998, 9.0);
        assertEquals("393 m", text(TestApp.find(routes, "Old Town Walk").getParent(), "poi_distance"));
        // 79 m from the Fountain, in the Old Town; the alert distance is 200 m
        at(44.998, 9.004);
        assertEquals("79 m", text(TestApp.find(routes, "Old Town Walk").getParent(), "poi_distance"));
        // The badge counts the current alerts: Old Town and the Fountain.
        assertEquals("2", badge());
        icon(activity, R.drawable.mn_notifications);
        ListView list = activity.findViewById(R.id.activity_list);
        assertEquals("Old Town", text(list.getChildAt(0), "title"));
        assertEquals("Fountain", text(list.getChildAt(1), "title"));
        assertEquals("79 m away", text(list.getChildAt(1), "distance"));
        // within twice the distance a place stays, its distance follows
        at(44.998, 9.0);
        // 393 m is under 400 m, twice the alert distance, so the Fountain keeps its row and its
        // distance is updated.
        assertEquals("393 m away", text(list.getChildAt(1), "distance"));
        // beyond twice the distance it leaves
        at(44.998, 8.999);
        assertEquals("1", badge());
        assertNull(TestApp.find(list, "Fountain"));
        row(list, "Old Town");
        // Tapping the Old Town row opens its page, whose subtitle is the place's name.
        assertEquals("Old Town", text(screen, "subtitle_text"));

        // a distance of 0 turns alerts off: the Cathedral is not alerted, nothing keeps the GPS service
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_key_change_distance), "0").commit();
        at(45.0, 9.008);
        assertEquals("1", badge());
        assertTrue(C4wApp.backgroundService.canRun(activity));
    }

    private String badge() {
        ViewGroup bar = activity.findViewById(R.id.scrollbar);
        // The badge is the first TextView among the bar's children.
        for (int i = 0; ; i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                return ((TextView) bar.getChildAt(i)).getText().toString();
            }
        }
    }

    @Test
    public void foregroundService() throws Exception {
        at(44.998, 9.004);
        newRoute();
        record();
        icon(activity, R.drawable.mn_notifications);
        // the app leaves the screen while the GPS is recording
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        ServiceController<C4wBkgService> service = Robolectric.buildService(C4wBkgService.class, started()).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The text joins the recording state with the count of places nearby, and the expanded
        // lines hold one line per place.
        assertEquals("Recording - 2 places nearby", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        press(service, "Pause");
        assertTrue(C4wApp.backgroundService.isMonitorPaused());
        assertEquals("Recording paused - 2 places nearby", notification().extras.getString(Notification.EXTRA_TEXT));
        press(service, "Resume");
        assertFalse(C4wApp.backgroundService.isMonitorPaused());
        // Ignore clears the nearby places, so the count becomes none.
        press(service, "Ignore");
        assertEquals("Recording - No places nearby", notification().extras.getString(Notification.EXTRA_TEXT));
        // a tap opens the map of the recorded route
        open(notification());
        assertEquals("Recording", text(screen, "gps_status"));

        gps("Stop recording");
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        // After the stop, a new pause starts the service again with a new start id.
        service.withIntent(started()).startCommand(0, 2);
        // without a recording a tap opens the alert list
        open(notification());
        assertNotNull(activity.findViewById(R.id.activity_list));
        // Stop GPS ends location updates and makes the service stop itself.
        press(service, "Stop GPS");
        assertFalse(C4wApp.backgroundService.isLocationActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up again on every call, so each check sees the version posted
        // after the last button press.
        return shadowOf(manager).getNotification(333);
    }

    /**
     * The notification's tap brings the app back, which tells the service.
     */
    private void open(Notification notification) throws Exception {
        // The saved intent of the tap is delivered as a new intent, and then the activity resumes;
        // after that the app starts the service with the SAFE_STOP action, as the final assertion
        // checks.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                shadowOf(notification.contentIntent).getSavedIntent());
        ReflectionHelpers.callInstanceMethod(activity, "performResume", ClassParameter.from(boolean.class, false),
                ClassParameter.from(String.class, "notification"));
        TestApp.idle();
        assertEquals("com.quanovio.nqwlibrary.NqwService.SAFE_STOP", started().getAction());
    }

    private void press(ServiceController<C4wBkgService> service, String button) throws Exception {
        // The button is found by its title; its PendingIntent must target C4wBkgService, and its
        // intent is handed to the service as a start command.
        for (Notification.Action action : notification().actions) {
            if (button.contentEquals(action.title)) {
                Intent intent = shadowOf(action.actionIntent).getSavedIntent();
                assertEquals(C4wBkgService.class.getName(), intent.getComponent().getClassName());
                service.withIntent(intent).startCommand(0, 3);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    @Test
    public void addsElevations() throws Exception {
        ElevationServer server = new ElevationServer(new File(TestApp.DATA, "stubs/elevation.txt"), 18082);
        server.start();
        try {
            EditableContentProvider route = newRoute();
            record(44.999, 9.0, 45.0, 9.0);
            gps("Stop recording");
            // The recorded bytes are written back before each data set, so every run starts from
            // the same track without elevations.
            byte[] recorded = Files.readAllBytes(route.getFile().toPath());
            for (String dataset : new String[] {"elevation_srtm30", "elevation_srtm90", "elevation_eudem"}) {
                Files.write(route.getFile().toPath(), recorded);
                gps("Add elevations");
                click(dialog(), dataset);
                click(dialog(), "OK");
                // the GET data sets wait 3 s after their request
                if (!dataset.equals("elevation_srtm90")) {
                    assertEquals("Adding elevations…", text(screen, "gps_status"));
                }
                // the panel hears of the end on the main thread, after the task has left the queue
                for (int i = 0; i < 50 && (C4wApp.syncManager.isQueued(route)
                        || text(screen, "gps_status").equals("Adding elevations…")); i++) {
                    TestApp.idle();
                }
                ArrayList<ElevationPoint> track = ElevationPoint.fromFile(route.getFile());
                // Both points must carry the elevations the stub data gives for the track, 120 and
                // 122.
                assertEquals(120, track.get(0).getElevation(), 1e-6);
                assertEquals(122, track.get(1).getElevation(), 1e-6);
                assertTrue(text(screen, "gps_status").startsWith("Recorded on"));
            }
        } finally {
            server.stop();
        }
        File grid = new File(activity.getCacheDir(), "far.txt");
        // A second grid file is served, and this time the request must fail and be reported in a
        // dialog.
        Files.write(grid.toPath(), "50.0 9.0 0.01\n1 2\n3 4\n".getBytes());
        server = new ElevationServer(grid, 18082);
        server.start();
        try {
            gps("Add elevations");
            click(dialog(), "elevation_srtm90");
            click(dialog(), "OK");
            TestApp.idle();
            assertNotNull(TestApp.find(dialog(), "Elevations could not be added to New point."));
        } finally {
            server.stop();
        }
    }
}
