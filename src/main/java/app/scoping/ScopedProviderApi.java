package app.scoping;

import javax.inject.Provider;

/**
 * A {@link Provider} with no members of its own.
 *
 * @param <Object> The type of the provided instance.
 */
public interface ScopedProviderApi<Object> extends Provider<Object> {}
