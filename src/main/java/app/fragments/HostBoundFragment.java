package app.fragments;

import android.content.Context;

import app.viewer.ContentFragment;

import com.quanovio.coded4walking.C4wApp;

/**
 * The context passed to onAttach must implement C4wApp.DataListener, or the cast throws
 * ClassCastException.
 */
public abstract class HostBoundFragment<T> extends ContentFragment<T> {
    protected C4wApp.DataListener host;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        host = (C4wApp.DataListener) context;
    }

    /**
     * host is null from here on, so subclasses must not use it after onDetach.
     */
    @Override public void onDetach() {
        super.onDetach();
        host = null;
    }
}
