/*
 * Collects providers and, on the first get, resolves them all into a set of their values;
 * providers added after that are resolved as they arrive. The shared lock orders addProvider
 * against resolution, so each provider lands in exactly one phase.
 */
package app.events;

import javax.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ProviderSet implements Provider {
    private volatile Set<Provider> providers = null;
    private volatile Set<Object> resolved = null;

    ProviderSet(Collection elements) {
        this.providers = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.providers.addAll(elements);
    }

    static ProviderSet of(Collection providers) {
        Set providerSet = (Set) providers;
        return new ProviderSet(providerSet);
    }

    synchronized void addProvider(Provider entryProvider) {
        if (this.resolved == null) {
            this.providers.add(entryProvider);
        } else {
            this.resolved.add(entryProvider.get());
        }

    }

    @Override
    public Set get() {
        // providers turns null only once resolvePending has filled resolved, so a caller that
        // comes while another resolves waits for the lock.
        if (this.providers != null) {
            synchronized(this) {
                if (this.resolved == null) {
                    this.resolved = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    this.resolvePending();
                }
            }
        }

        // The view wraps the live set, so values added later by addProvider show through it.
        return Collections.unmodifiableSet(this.resolved);
    }

    private synchronized void resolvePending() {
        for (Provider provider : this.providers) {
            this.resolved.add(provider.get());
        }

        // Marks resolution done, so later get calls skip the lock.
        this.providers = null;
    }
}
