package app.collect;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 <p>A wrapper to make a bidirectional one-to-one map.</p>
 <p>Both keys and values must be unique in the resulting map.</p>
 <p>Operations must be sequentially consistent within a thread.</p>
 <p>Operations that contain multiple reads and/or writes perform them atomically.</p>
 <p>Bulk operations and iterators are snapshot-consistent.</p>
 **/
public class SyncBiMap<K, V> implements Map<K, V> {
    /**
     * forward and reverse hold the same pairs in opposite directions. Every write takes the write
     * lock and updates both, so a reader never sees one side without the other.
     */
    final Map<K, V> forward;
    final Map<V, K> reverse;
    private final ReentrantReadWriteLock lock;

    /**
     * isLinked picks insertion-ordered maps. The keySet, entrySet and values snapshots are
     * HashSets, so their iteration does not follow that order.
     */
    public SyncBiMap(boolean isLinked) {
        if (isLinked) {
            forward = new LinkedHashMap<>();
            reverse = new LinkedHashMap<>();
        }
        else {
            forward = new HashMap<>();
            reverse = new HashMap<>();
        }
        this.lock = new ReentrantReadWriteLock();
    }

    /**
     * The caller must hold the write lock. A null map adds nothing, and any entry with a null key
     * or null value is skipped.
     */
    private void copyFrom(Map<? extends K, ? extends V> map) {
        if (map != null) {
            for (K key: map.keySet()) {
                V value = map.get(key);
                if (key != null && value != null) {
                    put(key, value);
                }
            }
        }
    }

    public final void clear() {
        this.lock.writeLock().lock();
        try {
            forward.clear();
            reverse.clear();
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Each read holds the read lock, so it waits for any write in progress and sees both maps in
     * step.
     */
    public final boolean containsKey(Object key) {
        this.lock.readLock().lock();
        try {
            return forward.containsKey(key);
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public final boolean containsValue(Object value) {
        this.lock.readLock().lock();
        try {
            return forward.containsValue(value);
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public final K removeByValue(Object value) {
        this.lock.writeLock().lock();
        try {
            // The reverse lookup supplies the key that the forward removal needs. The result is
            // null when the value is absent.
            K key = reverse.remove(value);
            forward.remove(key);
            return key;
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    public final Set<Entry<K, V>> entrySet() {
        this.lock.readLock().lock();
        try {
            // This copy is made under the read lock, so callers can iterate it without the lock.
            // The entries are copies too, so changes to the returned set do not reach the map.
            Set<Entry<K, V>> entries = new HashSet<>();
            for (Entry<K, V> entry: forward.entrySet())
                entries.add(new AbstractMap.SimpleEntry<>(entry));
            return entries;
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public final V get(Object key) {
        this.lock.readLock().lock();
        try {
            return forward.get(key);
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public final boolean isEmpty() {
        this.lock.readLock().lock();
        try {
            return forward.isEmpty();
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public final Set<K> keySet() {
        this.lock.readLock().lock();
        try {
            return new HashSet<>(forward.keySet());
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public final V put(K key, V value) {
        this.lock.writeLock().lock();
        try {
            // Both directions are written under a single write lock. The old pairs of key and of
            // value are dropped first. The return value is the value previously stored under key,
            // as in Map.put.
            V old = this.forward.remove(key);
            this.reverse.remove(old);
            this.forward.remove(this.reverse.remove(value));
            this.reverse.put(value, key);
            this.forward.put(key, value);
            return old;
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    public final void putAll(Map<? extends K, ? extends V> map) {
        this.lock.writeLock().lock();
        try {
            // The whole batch runs under one write lock, so readers see all of it or none of it.
            copyFrom(map);
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    public final V remove(Object key) {
        this.lock.writeLock().lock();
        try {
            // The forward removal supplies the value used to drop the reverse entry.
            V value = forward.remove(key);
            reverse.remove(value);
            return value;
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    public final int size() {
        this.lock.readLock().lock();
        try {
            return forward.size();
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    public final Collection<V> values() {
        this.lock.readLock().lock();
        try {
            return new HashSet<>(forward.values());
        }
        finally {
            this.lock.readLock().unlock();
        }
    }
}
