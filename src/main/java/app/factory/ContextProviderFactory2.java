/*
 * Injection factory that builds a new ConfigManager from a Context and a second dependency, both
 * fetched from their providers on every get() call. create wraps the two providers. newInstance
 * does the same construction without providers and casts its second argument to ConfigBuilder, so
 * any other non-null type throws ClassCastException.
 */
package app.factory;

import android.content.Context;

import javax.inject.Provider;
import app.scoping.ScopedProviderApi;

public final class ContextProviderFactory2 implements ScopedProviderApi {
    private final Provider contextProvider;
    private final Provider dependencyProvider;

    @Override
    public ConfigManager get() {
        return newInstance((Context) this.contextProvider.get(), this.dependencyProvider.get());
    }

    public ContextProviderFactory2(Provider contextProvider, Provider dependencyProvider) {
        this.contextProvider = contextProvider;
        this.dependencyProvider = dependencyProvider;
    }

    public static ContextProviderFactory2 create(Provider contextProvider, Provider dependencyProvider) {
        return new ContextProviderFactory2(contextProvider, dependencyProvider);
    }

    public static ConfigManager newInstance(Context context, Object obj) {
        return new ConfigManager(context, (ConfigBuilder) obj);
    }
}
