/*
 * Wraps one long value in which fixed negative codes mark task states and other values are plain
 * progress amounts. Every static factory goes through newInstance, which reflectively calls the
 * Long constructor of the class passed in. That lets BackgroundTask emit instances of a
 * caller-chosen subclass, and any reflection failure surfaces as a RuntimeException. The is…
 * predicates only compare value against the codes.
 */
package com.quanovio.nqwlibrary.background;

import androidx.annotation.Keep;

import java.lang.reflect.InvocationTargetException;

public class AbsNqwRunnableUpdateProgress {

    /**
     * Ordered from lowest: CANCELLED -10000 < ERROR -1000 < STARTED -999 < COMPLETED -100 <
     * SKIPPED -99, so STARTED sits just above the error range tested by isError.
     */
    public static final long SKIPPED = -99L;
    public static final long COMPLETED = -100L;
    public static final long STARTED = -999L;
    public static final long CANCELLED = -10_000L;
    public static final long ERROR = -1_000L;

    /**
     * Fixed at construction and public, so readers compare it directly or through the predicates
     * below.
     */
    public final long value;

    /**
     * newInstance looks up a public constructor taking Long by reflection, so each subclass passed
     * as progressClass must declare one.
     */
    @Keep
    public AbsNqwRunnableUpdateProgress(Long value) {
        this.value = value;
    }

    static AbsNqwRunnableUpdateProgress createStarted(Class progressClass) {
        return newInstance(progressClass, STARTED);
    }

    static AbsNqwRunnableUpdateProgress createCancelled(Class progressClass) {
        return newInstance(progressClass, CANCELLED);
    }

    protected static AbsNqwRunnableUpdateProgress createWithState(Class progressClass, long state) {
        return newInstance(progressClass, state);
    }

    static AbsNqwRunnableUpdateProgress createFailed(Class progressClass) {
        return newInstance(progressClass, ERROR);
    }

    private static AbsNqwRunnableUpdateProgress newInstance(Class progressClass, long state) {
        try {
            // The long state is boxed to Long to match the constructor lookup. A subclass lacking
            // a public (Long) constructor fails here with NoSuchMethodException, rethrown as
            // RuntimeException.
            return (AbsNqwRunnableUpdateProgress)progressClass.getConstructor(new Class[] { Long.class }).newInstance(state);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    static AbsNqwRunnableUpdateProgress createCompleted(Class progressClass) {
        return newInstance(progressClass, COMPLETED);
    }

    static AbsNqwRunnableUpdateProgress createSkipped(Class progressClass) {
        return newInstance(progressClass, SKIPPED);
    }

    public final boolean isStarted() { return value == STARTED; }

    /**
     * A range test rather than equality, so it is true for ERROR, for CANCELLED (-10000) and for
     * any subclass code below -1000; TaskRegistry drops a task on this.
     */
    public final boolean isError() { return value <= ERROR; }

    public final boolean isCompleted() { return value == COMPLETED; }

    public final boolean isSkipped() { return value == SKIPPED; }

    /**
     * The task has ended: every final state (failed, cancelled, or a subclass's own end such as
     * an updater's -10001/-10002) is at or below ERROR; COMPLETED and SKIPPED come first.
     */
    public final boolean isDone() { return isError(); }
}
