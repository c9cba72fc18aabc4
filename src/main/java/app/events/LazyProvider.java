/*
 * Wraps a provider so that its get runs at most once, caching the result with double-checked
 * locking on volatile fields.
 */
package app.events;

import javax.inject.Provider;

public class LazyProvider implements Provider {
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider delegate;
    /**
     * A private sentinel rather than null, so a null result is cached too.
     */
    private volatile Object value = UNINITIALIZED;

    public LazyProvider(Provider delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get() {
        Object result = this.value;
        if (result == UNINITIALIZED) {
            synchronized(this) {
                result = this.value;
                if (result == UNINITIALIZED) {
                    this.value = result = this.delegate.get();
                    this.delegate = null;
                }

            }
        }

        return result;
    }
}
