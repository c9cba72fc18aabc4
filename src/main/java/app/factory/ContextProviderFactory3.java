/*
 * Injection factory that builds a new ConfigBuilder on each get() from a Context and two
 * ConfigProvider values, pulling all three from their providers at that moment.
 */
package app.factory;

import android.content.Context;

import app.config.ConfigProvider;
import javax.inject.Provider;
import app.scoping.ScopedProviderApi;

public final class ContextProviderFactory3 implements ScopedProviderApi {
    private final Provider contextProvider;
    private final Provider firstProvider;
    private final Provider secondProvider;

    @Override
    public ConfigBuilder get() {
        // Order matters: firstProvider's value becomes the builder's second argument and
        // secondProvider's value its third, so swapping the providers at create time swaps the two
        // configurations.
        return newInstance((Context) this.contextProvider.get(), (ConfigProvider) this.firstProvider.get(), (ConfigProvider) this.secondProvider.get());
    }

    public ContextProviderFactory3(Provider contextProvider, Provider firstProvider, Provider secondProvider) {
        this.contextProvider = contextProvider;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    public static ContextProviderFactory3 create(Provider contextProvider, Provider firstProvider, Provider secondProvider) {
        return new ContextProviderFactory3(contextProvider, firstProvider, secondProvider);
    }

    /**
     * Static path for callers that already hold the values; get() delegates here after casting
     * each provider's result.
     */
    public static ConfigBuilder newInstance(Context context, ConfigProvider configProvider, ConfigProvider configProvider2) {
        return new ConfigBuilder(context, configProvider, configProvider2);
    }

}
