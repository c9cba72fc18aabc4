/*
 * Looks up content by the first path through C4wApp.getRoute; null or empty paths give null, and
 * extra paths are ignored.
 */
package app.detail;

import app.content.ContentProvider;
import app.fragments.SingleItemFragment;

import com.quanovio.coded4walking.C4wApp;

public abstract class ItemFragment extends SingleItemFragment<ContentProvider> {
    protected final ContentProvider contentFromPaths(String... paths) {
        return paths != null && paths.length > 0 ? C4wApp.getRoute(paths[0]) : null;
    }
}
