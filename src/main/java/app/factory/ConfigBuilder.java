/*
 * Holds a context and two providers, all final and set once in the constructor. Nulls are not
 * rejected, so any field can be null.
 */
package app.factory;

import android.content.Context;

import app.config.ConfigProvider;

/**
 * The context and the two configuration providers that a {@link ConfigManager} is built from.
 */
public final class ConfigBuilder {
    public final Context context;
    public final ConfigProvider firstProvider;
    public final ConfigProvider secondProvider;

    public ConfigBuilder(Context context, ConfigProvider firstProvider, ConfigProvider secondProvider) {
        this.context = context;
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }
}
