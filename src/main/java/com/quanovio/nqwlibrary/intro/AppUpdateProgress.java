/*
 * Progress value for the app updater: create wraps any raw long state through the shared
 * createWithState helper, and the Long constructor carries Keep so shrinkers leave it in place.
 */
package com.quanovio.nqwlibrary.intro;

import androidx.annotation.Keep;

import com.quanovio.nqwlibrary.background.AbsNqwRunnableUpdateProgress;

public class AppUpdateProgress
        extends AbsNqwRunnableUpdateProgress {

    @Keep
    public AppUpdateProgress(Long state) {

        super(state);
    }

    static AppUpdateProgress create(long state) {

        return (AppUpdateProgress) AbsNqwRunnableUpdateProgress.createWithState(
                AppUpdateProgress.class,
                state
        );
    }
}
