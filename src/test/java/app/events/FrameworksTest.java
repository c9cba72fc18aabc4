/*
 * Exercises several small building blocks in one test: the event bus's start-up queue, lazy and
 * set providers, scoped factories that build the configuration manager, tag logging, the
 * crash-report attachment parser and the locale list. The parts share nothing but the Robolectric
 * application context, so each block can be read on its own.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.ConfigProvider;
import app.factory.ConfigManager;
import app.factory.ContextProviderFactory2;
import app.factory.ContextProviderFactory3;
import app.locale.LocaleListCompat;
import app.log.TagLog;
import app.parse.UriListParser;
import app.scoping.ScopedProvider;
import event.Event;

import javax.inject.Provider;

import org.acra.config.CoreConfigurationBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FrameworksTest {
    @Test
    public void smallFrameworks() throws Exception {
        // events posted during start-up wait, then reach their handlers in order
        EventBus bus = new EventBus(Runnable::run);
        List<Event> handled = new ArrayList<>();
        Event first = new Event();
        Event second = new Event();
        bus.post(first);
        bus.subscribe(Event.class, handled::add);
        bus.post(second);
        // Both events stay queued, including the one posted after subscribing, until
        // dispatchPending runs.
        assertTrue(handled.isEmpty());
        bus.dispatchPending();
        assertEquals(Arrays.asList(first, second), handled);
        bus.post(first);
        // Once pending events are dispatched, a new post reaches the handler at once, making
        // three.
        assertEquals(3, handled.size());

        // providers: made once, on first use; a set takes providers added later
        AtomicInteger made = new AtomicInteger();
        Provider lazy = new LazyProvider(made::incrementAndGet);
        assertEquals(1, lazy.get());
        // The supplier ran once, on the first get; the second get returns the stored 1.
        assertEquals(1, lazy.get());
        ProviderSet set = ProviderSet.of(new HashSet<>(Arrays.asList((Provider) () -> "a")));
        Set<?> values = set.get();
        set.addProvider(() -> "b");
        // The set obtained before addProvider also holds b, so later providers show up in it.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), values);
        // a second get() while the first still resolves waits for the whole set
        CompletableFuture<Void> release = new CompletableFuture<>();
        CountDownLatch resolving = new CountDownLatch(1);
        ProviderSet slow = ProviderSet.of(new HashSet<>(Arrays.asList((Provider) () -> {
            resolving.countDown();
            return release.thenApply(done -> "c").join();
        })));
        new Thread(slow::get).start();
        // The latch makes sure the second get starts only while the first is blocked inside the
        // slow provider, which waits until release completes.
        resolving.await();
        CompletableFuture<Integer> seen = CompletableFuture.supplyAsync(() -> slow.get().size());
        // Gives the second get time to reach the set before the first resolution is released.
        Thread.sleep(200);
        release.complete(null);
        // The second get returns the complete set of one value rather than a partial one.
        assertEquals(1, (int) seen.get());

        // scoped factories build the configuration manager once from their providers
        Context context = RuntimeEnvironment.getApplication();
        ConfigProvider backends = new ConfigProvider() { };
        Provider builder = ScopedProvider.of(ContextProviderFactory3.create(() -> context, () -> backends, () -> backends));
        Provider manager = ScopedProvider.of(ContextProviderFactory2.create(() -> context, builder));
        // Wrapping a provider that is already scoped returns the same object.
        assertSame(manager, ScopedProvider.of(manager));
        assertSame(manager.get(), manager.get());
        assertSame(backends, ((ConfigManager) manager.get()).builder.secondProvider);

        // TagLog records under the tag prefixed with TRuntime., and the message is kept only when
        // that tag is loggable at debug level.
        ShadowLog.setLoggable("TRuntime.Uploader", Log.DEBUG);
        TagLog.debug("Uploader", "%d events", 3);
        assertEquals("3 events", ShadowLog.getLogsForTag("TRuntime.Uploader").get(0).msg);

        // One content URI and one file URI give two attachments.
        assertEquals(2, new UriListParser().parse(context, new CoreConfigurationBuilder()
                .withAttachmentUris("content://reports/log.txt", "file:///data/trace.txt").build()).size());

        LocaleListCompat locales = LocaleListCompat.forLanguageTags("en-GB,it");
        assertEquals(new Locale("en", "GB"), locales.get(0));
        assertEquals("en-GB,it", locales.toLanguageTags());
        assertEquals(LocaleListCompat.forLocales(new Locale("en", "GB"), Locale.ITALIAN), locales);
    }
}
