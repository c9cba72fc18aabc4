package app.sync;

import androidx.core.util.Pools;

/**
 * Simple synchronized pool.
 */
public class SynchronizedPool extends Pools.SimplePool<Object> {
    /**
     * Private lock, so outside code synchronizing on the pool cannot block acquire or release.
     */
    private final Object lock;

    public SynchronizedPool(int maxPoolSize) {
    	super(maxPoolSize);
    	lock = new Object();
    }

	/* (non-Javadoc)
	 * @see Pools.SimplePool#release(Object)
	 */
	@Override
	public boolean release(Object instance) {
		synchronized (lock) {
			return super.release(instance);
		}
	}

	/* (non-Javadoc)
	 * @see Pools.SimplePool#acquire()
	 */
	@Override
	public Object acquire() {
		synchronized (lock) {
			return super.acquire();
		}
	}
}
