package app.scoping;

import javax.inject.Provider;

/**
 * A {@link Provider} with no members of its own.
 *
 * @param <T> The type of the provided instance.
 */
public interface ScopedProviderApi<T> extends Provider<T> {}
