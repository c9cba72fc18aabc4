package app.fragments;

import android.content.Context;

import app.viewer.ContentFragment;

import com.quanovio.coded4walking.C4wApp;

/**
 * The context passed to J0 must implement C4wApp.DataListener, or the cast throws
 * ClassCastException.
 */
public abstract class HostBoundFragment<T> extends ContentFragment<T> {
    protected C4wApp.DataListener host;

    @Override public void J0(Context context) {
        super.J0(context);
        host = (C4wApp.DataListener) context;
    }

    /**
     * host is null from here on, so subclasses must not use it after U0.
     */
    @Override public void U0() {
        super.U0();
        host = null;
    }
}
