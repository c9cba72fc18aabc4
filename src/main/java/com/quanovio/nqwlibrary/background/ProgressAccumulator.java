package com.quanovio.nqwlibrary.background;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ProgressAccumulator {
    private long total = 0L;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The lock guards only the addition; onTotalChanged runs after it is released, with the total
     * that this addition made.
     */
    public final void add(long value) {
        this.lock.writeLock().lock();
        long total = this.total += value;
        this.lock.writeLock().unlock();
        this.onTotalChanged(total);
    }

    protected abstract void onTotalChanged(long total);
}
