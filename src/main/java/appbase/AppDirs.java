/*
 * Keeps the data root in a static field, set when the application is created. It builds the paths
 * of the content root and the info documents from that root.
 */
package appbase;

import android.app.Application;

import java.io.File;

/**
 * The application's directories and background work. The data root is the app's files directory.
 * The installed content (the JsonData catalogue, the info documents and the asset and place text
 * files) sits under one content root inside it, which a content update replaces as a whole.
 */
public abstract class AppDirs extends Application {
    /**
     * The info documents, by index: terms of use, privacy policy, about.
     */
    private static final String[] documents = {"terms.html", "privacy.html", "about.html"};
    private static File dataRoot;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, dataRoot is null. getFilesRoot then gives the relative path "content",
        // because new File with a null parent uses the child name alone.
        dataRoot = getFilesDir();
    }

    public static File getDataRoot() {
        return dataRoot;
    }

    public static File getFilesRoot() {
        // A new File is built on every call, so it always follows the current dataRoot.
        return new File(dataRoot, "content");
    }

    public static File getFile(int index) {
        // The index selects from documents: 0 is terms, 1 privacy, 2 about. Any other index throws
        // ArrayIndexOutOfBoundsException.
        return new File(getFilesRoot(), documents[index]);
    }

    public abstract void runInBackground(Runnable task);
}
