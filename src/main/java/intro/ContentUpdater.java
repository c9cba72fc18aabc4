/*
 * Drives the content update. The base class updates the files root under the name "content" and
 * keeps a backup in the cache directory. This class reloads the catalogue afterwards and tells the
 * flow whether content existed before.
 */
package intro;

import android.content.Context;

import com.quanovio.coded4walking.C4wApp;
import com.quanovio.nqwlibrary.intro.AppUpdater;

import appbase.AppDirs;
import update.VersionStore;

/**
 * Updates the app's content (AppDirs.getFilesRoot()) from the update server, backing it up in
 * the cache directory, then loads the catalogue again.
 */
public class ContentUpdater extends AppUpdater {
    /**
     * Content was installed before this update, so the user has been welcomed already.
     */
    private final boolean installed;

    ContentUpdater(Context context) {
        super(context, "content", AppDirs.getFilesRoot(), context.getCacheDir());
        // Read once here, before the update writes a version, so it reflects the state the app was
        // in at start.
        this.installed = VersionStore.read(context) != null;
    }

    /**
     * Nothing cancels an update.
     */
    @Override
    protected void onStart() {
    }

    @Override
    protected void onUpdateFinished() {
        C4wApp.reload();
    }

    /**
     * True sends the intro on to the terms, false to the welcome screen first.
     */
    @Override
    protected boolean isInstallable() {
        return installed;
    }
}
