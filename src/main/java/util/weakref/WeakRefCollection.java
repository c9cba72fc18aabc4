/*
 * Holds objects through weak references, so being stored here does not keep them reachable.
 * Iteration hands out only referents that are still alive, with WeakIterator looking one element
 * ahead and keeping it in pending so that next returns what hasNext found. size purges cleared
 * references before counting. contains and remove compare live referents with null-safe equality.
 */
package util.weakref;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of a Collection of Objects using their weak references.
 * Addition of null object is supported. Iterator skips dead references.
 */

public final class WeakRefCollection extends AbstractCollection<Object> {
  private static final class WeakIterator implements Iterator<Object> {
    private final Iterator<WeakReference<?>> source;
    /**
     * Referent found by hasNext and not yet returned; holding it strongly keeps it alive until
     * next hands it out.
     */
    private Object pending;
    
    @SuppressWarnings("unchecked")
    public WeakIterator(@NotNull Iterator<? extends WeakReference<?>> iterator) {
      super();
      this.source = (Iterator<WeakReference<?>>) iterator;
    }
    
    @Override
    public boolean hasNext() {
      if (pending != null) return true;
      else {
        while (source.hasNext()) {
          Object referent = source.next().get();
          if (referent != null) {
            pending = referent;
            return true;
          }
        }
        return false;
      }
    }
    
    @Override
    public Object next() {
      // If hasNext was not called first, next scans forward on its own, and the source throws
      // NoSuchElementException once it runs out.
      Object result = pending;
      pending = null;
      while (result == null) { // skip cleared references
        result = source.next().get();
      }
      return result;
    }
    
    @Override
    public void remove() {
      source.remove();
    }
  }
  
  private final List<WeakReference<Object>> items = new ArrayList<>();
  
  @Override
  public boolean add(@Nullable Object object) {
    // A null object is wrapped like any other but reads as cleared, so iteration skips it and the
    // next size call purges it; this always returns true.
    return items.add(new WeakReference<>(object));
  }
  
  @Override
  public void clear() {
    items.clear();
  }
  
  @Override
  public boolean contains(@Nullable Object object) {
    // A null argument never matches, even if null was added.
    if (object != null) {
      for (WeakReference<?> ref : items) {
        Object referent = ref.get();
        if (Intrinsics.areEqual(object, referent)) return true;
      }
    }
    return false;
  }
  
  @NotNull
  @Override
  public Iterator<Object> iterator() {
    return new WeakIterator(items.iterator());
  }
  
  private void purge() {
    Iterator<WeakReference<Object>> i = items.iterator();
    //necessario utilizzare i perche' ConcurrentModificationException
    while (i.hasNext()) {
      WeakReference<Object> ref = i.next();
      if (ref.get() == null) i.remove();
    }
  }
  
  @Override
  public boolean remove(@Nullable Object object) {
    if (object != null) {
      // Returning right after the removal keeps the cached size from running past the shortened
      // list.
      for (int i = 0, size = items.size(); i < size; i++) {
        WeakReference<?> ref = items.get(i);
        Object referent = ref.get();
        if (Intrinsics.areEqual(object, referent)) {
          items.remove(i);
          return true;
        }
      }
    }
    return false;
  }
  
  // count live objects, purging dead ones
  @Override
  public final int size() {
    return countLive();
  }
  
  /**
   * Purges first, so with two live entries and one cleared entry the list shrinks to two and 2 is
   * returned.
   */
  public int countLive() {
    purge();
    return items.size();
  }
}
