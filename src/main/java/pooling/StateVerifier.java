/*
 * Holds a released flag that the pool sets and that owners check before using the object.
 */
package pooling;

/**
 * Tells whether a {@link FactoryPools.Poolable} object is back in its pool, so that its owner can refuse to use it
 * after release.
 */
public class StateVerifier {
    /**
     * Volatile, so a release on one thread is seen by a check on another.
     */
    private volatile boolean isReleased;

    void setRecycled(boolean isReleased) {
        this.isReleased = isReleased;
    }

    /**
     * Throws IllegalStateException if the object has been released to its pool.
     */
    public void throwIfRecycled() {
        if (isReleased) {
            throw new IllegalStateException("Already released");
        }
    }
}
