/*
 * Holds a context and a builder, both final. The builder carries its own context, which is stored
 * separately from this one.
 */
package app.factory;

import android.content.Context;

/**
 * The configuration of a context, as given by its {@link ConfigBuilder}.
 */
public final class ConfigManager {
    public final Context context;
    public final ConfigBuilder builder;

    public ConfigManager(Context context, ConfigBuilder builder) {
        this.context = context;
        this.builder = builder;
    }
}
