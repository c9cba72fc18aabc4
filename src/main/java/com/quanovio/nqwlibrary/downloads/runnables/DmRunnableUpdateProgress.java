/*
 * Turns a download manifest and a download folder into one of four state codes, then answers
 * questions about that code. resolveState walks the manifest entries and picks a state. Each
 * factory method wraps its code through the shared createWithState helper. The is... predicates
 * and canDownload compare the stored value against the same constants.
 */
package com.quanovio.nqwlibrary.downloads.runnables;

import download.FileEntry;
import download.Manifest;

import androidx.annotation.Keep;

import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;

import java.io.File;

public class DmRunnableUpdateProgress
        extends AbsNqwRunnableUpdateProgress {

    /**
     * These are distinct negative codes, and each predicate below tests for exactly one of them.
     */
    private static final long STATE_READY = -10002L;
    private static final long STATE_MISSING_FILE = -10001L;
    private static final long STATE_NO_DOWNLOADS = -10004L;
    private static final long STATE_HASH_MISMATCH = -10003L;

    /**
     * Keep stops code shrinkers from removing or renaming this Long constructor; the factories
     * below pass the class object, not an instance, to createWithState.
     */
    @Keep
    public DmRunnableUpdateProgress(Long state) {

        super(state);
    }

    static DmRunnableUpdateProgress stateReady() {

        return (DmRunnableUpdateProgress) createWithState(DmRunnableUpdateProgress.class,
                DmRunnableUpdateProgress.STATE_READY
        );
    }

    static DmRunnableUpdateProgress stateMissingFile() {

        return (DmRunnableUpdateProgress) createWithState(DmRunnableUpdateProgress.class,
                DmRunnableUpdateProgress.STATE_MISSING_FILE
        );
    }

    public static DmRunnableUpdateProgress stateNoDownloads() {

        return (DmRunnableUpdateProgress) createWithState(DmRunnableUpdateProgress.class,
                DmRunnableUpdateProgress.STATE_NO_DOWNLOADS
        );
    }

    static DmRunnableUpdateProgress stateHashMismatch() {

        return (DmRunnableUpdateProgress) createWithState(DmRunnableUpdateProgress.class,
                DmRunnableUpdateProgress.STATE_HASH_MISMATCH
        );
    }

    public static DmRunnableUpdateProgress resolveState(
            Manifest manifest,
            File downloadDir
    ) {

        // An empty manifest reports no downloads without touching the folder.
        if (!manifest.getEntries().isEmpty()) {

            // Entries are checked in manifest order and the first failure wins: with entries a and
            // b, where a exists but fails its checksum and b is absent, the result is hash
            // mismatch.
            for (FileEntry entry : manifest.getEntries()) {

                File file = new File(
                        downloadDir,
                        entry.fileName
                );

                // Existence is checked before the checksum, so verify is only called on a file
                // that exists.
                if (!file.exists())
                    return DmRunnableUpdateProgress.stateMissingFile();

                if (!entry.checksum.verify(file))
                    return DmRunnableUpdateProgress.stateHashMismatch();
            }
            // The state is ready only when every entry exists and verifies.
            return DmRunnableUpdateProgress.stateReady();
        }
        return DmRunnableUpdateProgress.stateNoDownloads();
    }

    public final boolean isReady() {

        return this.value == DmRunnableUpdateProgress.STATE_READY;
    }

    public final boolean isMissingFile() {

        return this.value == DmRunnableUpdateProgress.STATE_MISSING_FILE;
    }

    public final boolean isNoDownloads() {

        return this.value == DmRunnableUpdateProgress.STATE_NO_DOWNLOADS;
    }

    public final boolean isHashMismatch() {

        return this.value == DmRunnableUpdateProgress.STATE_HASH_MISMATCH;
    }

    /**
     * The files are missing or damaged and no download is running, so one can be started.
     */
    public final boolean canDownload() {

        return this.isMissingFile() || this.isHashMismatch();
    }
}
