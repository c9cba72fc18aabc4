/*
 * Runs BackgroundTask and TaskRegistry through their states while subscribed to the default
 * EventBus, and checks the exact order of everything published in one list. Step publishes given
 * progress values and then ends with a result, with none, or with an ElevationException; Queue
 * only opens register to the test and leaves its callbacks empty. Task states and handler states
 * both land in heard, so a single list comparison checks how they interleave. serialThread checks
 * that DeferredHandlerThread keeps posts made before it starts.
 */
package com.quanovio.nqwlibrary.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import appbase.AppDirs;
import common.ElevationException;

/**
 * The states a task publishes, the registry that holds tasks until they end, the serial thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFrameworkTest {
    /**
     * Synchronized because in serialThread the handler thread adds to it while the test thread
     * reads it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void listen() {
        // Registered for each test and unregistered after it, so events of one test never reach
        // another's list.
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onStatus(TaskStatusEvent event) {
        // Only Step tasks are recorded, each as its name and value, for example "a 100".
        if (event.task instanceof Step) {
            heard.add(event.task + " " + event.progress.value);
        }
    }

    @Subscribe
    public void onHandler(HandlerStatusEvent event) {
        // Records what the handler's canRun gives with a null argument, as "idle true" or "idle
        // false".
        heard.add("idle " + event.handler.canRun(null));
    }

    /**
     * Publishes the values, then fails, or ends with the result (null: none).
     */
    private class Step extends BackgroundTask {
        private final String name;
        private final long[] values;
        private final Long result;

        Step(String name, Long result, long... values) {
            // The 100 is the value interval the test's own comment relies on when it expects 50 to
            // be dropped after 0.
            super(AbsNqwRunnableUpdateProgress.class, 100);
            this.name = name;
            this.result = result;
            this.values = values;
        }

        @Override
        protected void onStart() {
            // The expected lists show this entry only for the task cancelled before it ran.
            heard.add(name + " cancelled");
        }

        @Override
        protected AbsNqwRunnableUpdateProgress execute() throws ElevationException {
            for (long value : values) {
                updateProgress(value);
            }
            // A null result shows up as -10000 in the expected list, the error result as -1000,
            // and any other result, such as -10002, as itself.
            if (result == null) {
                return null;
            } else if (result == AbsNqwRunnableUpdateProgress.ERROR) {
                throw new ElevationException();
            }
            return new AbsNqwRunnableUpdateProgress(result);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static class Queue extends TaskRegistry {
        Queue(boolean stopWhenEmpty) {
            super((AppDirs) RuntimeEnvironment.getApplication(), true, true, stopWhenEmpty);
        }

        void add(Object key, BackgroundTask task) {
            register(key, task);
        }

        @Override
        protected void onTaskAdded(BackgroundTask task) {
        }

        @Override
        protected void onTaskStatusChanged(TaskStatusEvent status) {
        }

        @Override
        public Notification createNotification(ForegroundJobService service, String channelId) {
            return null;
        }
    }

    @Test
    public void statesAndRegistry() throws Exception {
        Queue queue = new Queue(false);
        // Traced: a publishes -99 when it starts, then 0; 50 is under 100 past 0 and is not heard,
        // 100 is, -5 is a state code and is heard, and the result -10002 comes last.
        Step a = new Step("a", -10002L, 0, 50, 100, -5);
        Step b = new Step("b", null);
        queue.add("a", a);
        // A second task under the key "a" leaves the first in place, as the getTask check below
        // shows; b is then registered under "b".
        queue.add("a", b);
        queue.add("b", b);
        assertSame(a, queue.getTask("a"));
        // The registry reports false from canRun while it holds tasks.
        assertFalse(queue.canRun(null));
        // progress by value: 50 is within the interval of 100; a state code always goes out
        a.run();
        b.run();
        // A task never registered still publishes its states, and a handler entry follows its end.
        new Step("stranger", null).run();
        Step c = new Step("c", AbsNqwRunnableUpdateProgress.ERROR);
        queue.add("c", c);
        c.run();
        // a cancelled task does not run, nor publish progress
        Step d = new Step("d", -10002L, 1);
        queue.add("d", d);
        // d is cancelled before it runs, so its progress value 1 is never heard, only -999, the
        // onStart entry and -10000.
        queue.cancel("d");
        d.run();
        // Handler entries follow the ends of b, stranger, c and d, but none follows a, which ended
        // while b was still registered.
        assertEquals(Arrays.asList("a -99", "a 0", "a 100", "a -5", "a -10002", "b -99", "b -10000", "idle true",
                "stranger -99", "stranger -10000", "c -99", "c -1000", "idle true",
                "d -999", "d cancelled", "d -10000", "idle true"), heard);

        // a registry that stops when empty is asked after each state of its tasks
        heard.clear();
        // With stopWhenEmpty set, a handler entry ("idle false") appears between the task's start
        // and its end as well.
        queue = new Queue(true);
        queue.add("e", new Step("e", -10002L));
        queue.getTask("e").run();
        assertEquals(Arrays.asList("e -99", "idle false", "e -10002", "idle true"), heard);
    }

    /**
     * Posts before the thread runs wait in order, a repeated one once.
     */
    @Test
    public void serialThread() throws Exception {
        DeferredHandlerThread thread = new DeferredHandlerThread("test");
        Runnable first = () -> heard.add("1");
        // first is posted twice before start and is expected to run only once, ahead of "2".
        thread.post(first);
        thread.post(() -> heard.add("2"));
        thread.post(first);
        thread.start();
        // Sleeps give the thread time to drain its queue; the assertion depends on that timing.
        Thread.sleep(100);
        thread.post(() -> heard.add("3"));
        Thread.sleep(100);
        thread.quitSafely();
        // join waits for the thread to end, so heard is complete before it is compared.
        thread.join();
        assertEquals(Arrays.asList("1", "2", "3"), heard);
    }
}
