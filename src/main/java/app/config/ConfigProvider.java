package app.config;

/**
 * A source of configuration values that a {@link app.factory.ConfigBuilder} is built with.
 */
public interface ConfigProvider {
}
