/*
 * Initializes crash reporting before the application is created, then runs a start-up hook that
 * subclasses can override.
 */
package appbase;

import android.content.Context;

import org.acra.ACRA;

/**
 * Runs the application's start-up once its directories are known.
 */
public abstract class BaseApplication extends AppDirs {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Crash reports go to the report senders ACRA finds: crash.NqwSenderFactory (META-INF/services)
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This comes after super.onCreate, so dataRoot is already set when initialize runs.
        initialize();
    }

    protected void initialize() {
    }
}
