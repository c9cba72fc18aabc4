/*
 * Checks a remote host for a newer app bundle, downloads it and replaces the app folder, reporting
 * each step as a negative progress code. execute runs checkForUpdate, posts -85, calls the
 * subclass hook onUpdateFinished and returns a result chosen by isInstallable. Before any files
 * are replaced, the current folder is zipped to a backup, which restoreBackup unpacks if
 * installing the download fails. The installed version is read and written through VersionStore.
 */
package com.quanovio.nqwlibrary.intro;

import res.StringIds;

import download.FileDownloader;
import download.ManifestEntry;

import common.ElevationException;
import update.VersionStore;

import app.util.IoUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;
import com.quanovio.nqwlibrary.background.BackgroundTask;
import com.quanovio.nqwlibrary.background.ProgressAccumulator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUpdater
        extends BackgroundTask {

    private final String name;
    private final File appDir;
    private final File backupDir;
    protected final Context context;
    private final File backupFile;

    /**
     * Stays null unless an update is required and the update info carries an "s" entry, so callers
     * of getExpectedSize must handle null.
     */
    private Long expectedSize;

    protected AppUpdater(
            Context context,
            String name,
            File appDir,
            File backupDir
    ) {

        super(AppUpdateProgress.class, 100000);
        this.context = context;
        this.name = name;
        this.appDir = appDir;
        this.backupDir = backupDir;
        // Appending the current time in milliseconds gives each instance its own backup file name
        // inside backupDir.
        this.backupFile = new File(
                this.backupDir,
                name + new Date().getTime() + ".backup"
        );
        this.expectedSize = null;
    }

    private boolean backupAppDir() {

        this.backupFile.delete();
        File[] toZip = appDir.listFiles();
        // A missing or empty app folder counts as success, and no backup is written.
        if (toZip == null || toZip.length <= 0)
            return true;
        try {
            IoUtils.zipFiles(
                    Arrays.asList(toZip),
                    this.backupFile
            );
            return true;
        } catch (IOException ignored) {

            return false;
        }
    }

    /**
     * Returns the body of the tag named by a string resource, or throws ElevationException when
     * the tag is absent, so the caller treats it like any other fetch failure. The group is
     * greedy: for tag t and input <t>x</t><t>y</t> it returns x</t><t>y. With flags 0 the dot does
     * not match line breaks, so the value must sit on one line.
     */
    private String extractTagValue(String xml)
            throws ElevationException {

        String tagName = this.context.getString(StringIds.updateTag);
        String regEx = String.format("<%1$s>(.+)</%2$s>", tagName, tagName);
        Matcher m = Pattern.compile(regEx, 0).matcher(xml);
        if (m.find()) {
            String value = m.group(1);
            if (value != null)
                return value;
        }
        throw new ElevationException();

    }

    private void checkForUpdate() {

        this.updateProgress(-98L);

        String version = null;
        ConnectivityManager cm =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

            this.updateProgress(-96L);

            ArrayList<ManifestEntry> entries;
            JSONObject json;
            try {
                String xml = IoUtils.fetchString(
                        this.context.getString(
                                StringIds.updateUrl,
                                this.context.getString(StringIds.updateHost), "u"
                        ),
                        60000,
                        60000

                );
                String downloadLink = this.extractTagValue(xml);
                // The tag body is itself JSON: "l" holds the download entries, "v" the version and
                // "s" a size that is later scaled by 1024 * 1024.
                json = new JSONObject(downloadLink);
                entries = new ArrayList<>();
                JSONArray links = json.getJSONArray("l");
                for (int i = 0; i < links.length(); i++) {

                    JSONObject link = links.getJSONObject(i);

                    entries.add(new ManifestEntry(link));
                }
                // An empty link list is treated like a parse failure, so -95 is reported and
                // nothing is downloaded.
                if (entries.isEmpty())
                    throw new ElevationException();

            } catch (ElevationException | JSONException | IOException ignored) {

                // update info could not be fetched or parsed
                this.updateProgress(-95L);
                return;
            }
            try {
                // A missing "v" leaves version null, which isUpdateRequired accepts only when no
                // version is stored yet.
                version = json.getString("v");
            } catch (JSONException ignore) {
                // No version info present
            }
            if (this.isUpdateRequired(version)) {
                this.updateProgress(-93L);
                try {
                    // Converts the size to bytes; for example "s": 1.5 gives round(1.5 * 1048576)
                    // = 1572864.
                    this.expectedSize = Math.round(json.getDouble("s") * 1024 * 1024);
                } catch (JSONException ignore) {
                    // No size info present
                }

                this.updateProgress(-92L);
                // The backup has to exist before downloading so that a failed unzip can bring the
                // old files back; if zipping fails, nothing is downloaded.
                if (!backupAppDir()) {
                    // backup of the current files failed
                    updateProgress(-91L);
                    return;
                }
                final String newVersion = version;
                FileDownloader downloader = new FileDownloader(
                        this.context,
                        entries,
                        this.name,
                        new ProgressAccumulator() {
                            @Override
                            protected void onTotalChanged(long total) {

                                AppUpdater.this.updateProgress(total);
                            }
                        },
                        new FileDownloader.Callback() {
                            @Override
                            public void onDownloaded(File tempFile) {

                                AppUpdater.this.updateProgress(-90L);

                                // The app folder is emptied before unzipping so files absent from
                                // the new bundle do not survive, and the version is written only
                                // after the unzip succeeds.
                                IoUtils.delete(AppUpdater.this.appDir, false);
                                try {
                                    IoUtils.unzip(tempFile, AppUpdater.this.appDir);
                                    VersionStore.write(AppUpdater.this.context, newVersion);
                                    AppUpdater.this.updateProgress(-86L);

                                } catch (IOException | ElevationException ignored) {
                                    // On failure the backup is unpacked, giving -88 if that works
                                    // and -87 if not; in both cases the stored version stays
                                    // unchanged.
                                    if (AppUpdater.this.restoreBackup()) {

                                        AppUpdater.this.updateProgress(-88L);

                                    } else {
                                        AppUpdater.this.updateProgress(-87L);

                                    }
                                } finally {
                                    // Runs on every path, so the temporary download and the backup
                                    // are gone afterwards, even when the restore failed.
                                    tempFile.delete();
                                    AppUpdater.this.backupFile.delete();

                                }
                            }
                        },
                        this.backupDir,
                        3,
                        null
                );
                // checkForUpdate returns as soon as start() returns; the install steps run from
                // the onDownloaded callback.
                downloader.start();
                return;
            }
            // installed version is current
            this.updateProgress(-94L);
            return;
        }
        // no network connection
        this.updateProgress(-97L);

    }

    private boolean restoreBackup() {

        this.updateProgress(-89L);
        IoUtils.delete(this.appDir, false);
        try {
            IoUtils.unzip(this.backupFile, this.appDir);

            return true;
        } catch (IOException | ElevationException ignore) {
        }
        return false;
    }

    @Override
    protected AbsNqwRunnableUpdateProgress execute() {

        this.checkForUpdate();
        // -85 and onUpdateFinished follow every outcome of checkForUpdate, including no network
        // and a failed fetch.
        this.updateProgress(-85L);
        this.onUpdateFinished();
        // The returned code depends only on isInstallable: -10001 when it is true, -10002 when it
        // is false.
        return AppUpdateProgress.create(
                this.isInstallable()
                        ? -10001L
                        : -10002L
        );
    }

    protected abstract void onUpdateFinished();

    protected abstract boolean isInstallable();

    public final Long getExpectedSize() {

        return this.expectedSize;
    }

    protected final boolean isUpdateRequired(String version) {

        // An update is required when nothing is stored yet, or when a remote version is present
        // and differs: stored 1.2 with remote 1.3 gives true, while remote null gives false.
        String currentVersion = VersionStore.read(this.context);
        return (currentVersion == null || (version != null && !version.equals(currentVersion)));
    }


}
