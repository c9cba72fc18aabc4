package com.quanovio.coded4walking.background;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.MainThreadSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Taps in the windows beside the activity's own (TestApp.tap): the latest dialog, the latest
 * popup menu, the icons of the bottom action bar; the text of a shown view.
 */
public final class Screen {
    private Screen() {
    }

    /**
     * Each test has its own app, but EventBus's default bus outlives it: the place alerts,
     * activities, fragments and services that earlier tests left subscribed are dropped, and the
     * sticky events. Its poster to the main thread gets a new start: a delivery that an earlier
     * test left in the main looper went with that looper's reset, and the old poster, still
     * waiting for it, would hand no later event from a background thread to the main thread.
     */
    public static void isolate() throws Exception {
        EventBus bus = EventBus.getDefault();
        Field support = EventBus.class.getDeclaredField("mainThreadSupport");
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        support.setAccessible(true);
        poster.setAccessible(true);
        poster.set(bus, ((MainThreadSupport) support.get(bus)).createPoster(bus));
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(bus)).keySet())) {
            if (subscriber instanceof PoiAlertManager && subscriber != C4wApp.backgroundService
                    || subscriber instanceof Activity || subscriber instanceof Fragment || subscriber instanceof Service) {
                bus.unregister(subscriber);
            }
        }
        bus.removeAllStickyEvents();
    }

    public static void click(View root, String name) throws InterruptedException {
        View view = TestApp.find(root, name);
        assertNotNull("no view " + name, view);
        view.performClick();
        TestApp.idle();
    }

    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static void menu(String entry) throws InterruptedException {
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    /**
     * The action bar's items are tagged with their icon.
     */
    public static void icon(Activity activity, int icon) throws InterruptedException {
        ViewGroup bar = activity.findViewById(R.id.scrollbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (Integer.valueOf(icon).equals(bar.getChildAt(i).getTag(R.id.scroll_tag))) {
                bar.getChildAt(i).performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no icon " + icon);
    }

    /**
     * Clicks the shown row of the list that holds that text.
     */
    public static void row(ListView list, String name) throws InterruptedException {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestApp.find(list.getChildAt(i), name) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    public static String text(Object root, String idName) {
        View view = TestApp.find((View) root, idName);
        assertNotNull("no view " + idName, view);
        return ((TextView) view).getText().toString();
    }
}
