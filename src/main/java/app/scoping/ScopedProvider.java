/*
 * Memoizes a wrapped provider: the first get() creates the value under a lock, and later calls
 * return the stored object. A private sentinel marks the not-yet-created state, so a null result
 * is cached like any other value. resolve compares the result with any value a reentrant call on
 * the same thread already stored, and the wrapped provider is dropped once a value exists.
 */
package app.scoping;

import app.events.Preconditions;

import javax.inject.Provider;

/**
 * Wraps a provider so that its value is created once and then reused.
 */
public final class ScopedProvider implements Provider {

    private static final Object UNINITIALIZED = new Object();

    /**
     * Both fields are volatile so the unlocked read in get() sees a fully published value; factory
     * is cleared once instance holds a result.
     */
    private volatile Provider factory;
    private volatile Object instance = UNINITIALIZED;

    private ScopedProvider(Provider provider) {
        this.factory = provider;
    }

    /**
     * Wraps the given unscoped {@code provider}; a {@link ScopedProvider} is returned unchanged.
     */
    public static Provider of(Provider provider) {
        Preconditions.checkNotNull(provider);
        // Returning an existing ScopedProvider avoids stacking a second lock and cache around one
        // that already caches.
        return (provider instanceof ScopedProvider) ? provider : new ScopedProvider(provider);
    }

    /**
     * Fails when a recursive call already stored a value different from {@code current}.
     */
    public static Object resolve(Object previous, Object current) {
        // With previous A and current A the value passes through; with previous A and current B it
        // throws.
        if (previous != UNINITIALIZED) {
            if (previous != current) {
                throw new IllegalStateException(
                                "Scoped provider was invoked recursively returning "
                                                        + "different results: "
                                                        + previous
                                                        + " & "
                                                        + current
                                                        + ". This is likely due to a "
                                                        + "circular dependency.");
            } else {
                return current;
            }
        } else {
            return current;
        }
    }

    @Override
    public Object get() {
        // Only the not-yet-created case takes the lock, and the field is read again inside it
        // because another thread may have filled it meanwhile.
        Object local = instance;
        if (local == UNINITIALIZED) {
            synchronized (this) {
                local = instance;
                if (local == UNINITIALIZED) {
                    local = factory.get();
                    // instance is re-read rather than assumed unset: the lock is reentrant, so if
                    // factory.get() re-entered get() the inner call already stored a value.
                    instance = resolve(instance, local);
                    // Releases the factory for garbage collection; instance no longer equals the
                    // sentinel, so it is not called again.
                    factory = null;
                }
            }
        }
        return local;
    }
}
