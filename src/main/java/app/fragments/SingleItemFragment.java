/*
 * Saves a labeled item as a single key path, or none when no item is set.
 */
package app.fragments;

import com.quanovio.coded4walking.C4wApp;

public abstract class SingleItemFragment<T extends C4wApp.Labeled> extends HostBoundFragment<T> {
    @Override protected final String[] contentPaths() {
        T content = getContent();
        return (content != null) ? new String[] {content.getKey()} : null;
    }
}
