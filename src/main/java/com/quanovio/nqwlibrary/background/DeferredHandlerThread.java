package com.quanovio.nqwlibrary.background;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A HandlerThread that queues posts made before its looper is ready.
 */
public class DeferredHandlerThread extends HandlerThread {
    private Handler handler = null;
    private final LinkedHashSet pending = new LinkedHashSet();

    public DeferredHandlerThread(String name) {
        super(name);
    }

    /**
     * Before onLooperPrepared, runnables are queued in post order; the set keeps one entry for a
     * runnable posted twice. Synchronized with onLooperPrepared, so a post from another thread
     * never meets the queue while it is drained.
     */
    public final synchronized void post(Runnable r) {
        if (this.handler != null) {
            this.handler.post(r);
        }
        else {
            this.pending.add(r);
        }

    }

    @Override
    protected synchronized void onLooperPrepared() {
        super.onLooperPrepared();
        Looper looper = this.getLooper();
        this.handler = looper != null ? new Handler(looper) : null;
        if (this.handler != null) {
            Iterator iterator = this.pending.iterator();

            while(iterator.hasNext()) {
                this.handler.post((Runnable)iterator.next());
            }

            this.pending.clear();
        }

    }
}
