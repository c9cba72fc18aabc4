/*
 * Wraps a HashMap with a read-write lock, so many threads can read at once while a write runs
 * alone; the gallery loader writes from a background thread.
 */
package app.viewer;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockedMap
{
	private final HashMap map;
	private final ReentrantReadWriteLock lock;
	
	public LockedMap()
	{
		this.lock = new ReentrantReadWriteLock();
		this.map = new HashMap();
	}
	
	public boolean containsKey(Object key)
	{
		// Reports true only for a stored non-null value, so a key mapped to null counts as absent.
		try
		{ this.lock.readLock().lock(); return this.map.get(key) != null; }
		finally
		{ this.lock.readLock().unlock(); }
	}
	public Object get(Object key)
	{
		try
		{ this.lock.readLock().lock(); return this.map.get(key); }
		finally
		{ this.lock.readLock().unlock(); }
	}
	public void put(Object key, Object value)
	{
		try
		{ this.lock.writeLock().lock(); this.map.put(key, value); }
		finally
		{ this.lock.writeLock().unlock(); }
	}
}
