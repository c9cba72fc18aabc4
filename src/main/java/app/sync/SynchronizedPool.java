package app.sync;

/**
 * Simple synchronized pool.
 */
public class SynchronizedPool extends Pool2 {
    /**
     * Private lock, so outside code synchronizing on the pool cannot block put or take.
     */
    private final Object lock;

    public SynchronizedPool(int n) {
    	super(n);
    	lock = new Object();
    }

	/* (non-Javadoc)
	 * @see app.sync.Pool2#put(Object)
	 */
	@Override
	public boolean put(Object instance) {
		synchronized (lock) {
			return super.put(instance);
		}
	}

	/* (non-Javadoc)
	 * @see app.sync.Pool2#take()
	 */
	@Override
	public Object take() {
		synchronized (lock) {
			return super.take();
		}
	}
}
