package pooling;

import android.util.Log;

import androidx.core.util.Pools.Pool;
import app.sync.SynchronizedPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates pools that build new objects with a {@link Factory} when empty, reset objects with a
 * {@link Resetter} when they are released, and mark {@link Poolable} objects as released or in use.
 */
public abstract class FactoryPools {

    /**
     * One shared resetter that leaves objects unchanged, used when pooled objects need no cleanup
     * on release.
     */
    private static final Resetter NO_OP_RESETTER = new Resetter() {
        @Override
        public void reset(Object object) {
            // Do nothing
        }
    };

    /**
     * Object, which is used to provide new instance if no items are available in the pool.
     */
    public interface Factory {
        Object create();
    }

    public interface Poolable {
        StateVerifier getStateVerifier();
    }

    /**
     * Used to reset object's state when they're returned to the pool.
     */
    public interface Resetter {
        void reset(Object object);
    }

    private static Pool withDefaultResetter(Pool pool, Factory factory) {
        return withResetter(pool, factory, defaultResetter());
    }

    private static Pool withResetter(Pool pool, Factory factory, Resetter resetter) {
        return new LoggingPool(pool, factory, resetter);
    }

    private static Resetter defaultResetter() {
        return NO_OP_RESETTER;
    }

    public static Pool createPool(int poolSize, Factory factory) {
        return withDefaultResetter(new SynchronizedPool(poolSize), factory);
    }

    public static Pool createDefaultPool() {
        // Default pool holds lists, sized 20.
        return createListPool(20);
    }

    /**
     * Pool, which stores Lists of any type. Lists are cleared after they're returned to pool.
     */
    public static Pool createListPool(int poolSize) {
        // Lists are emptied on release, so acquire always yields an empty list, whether reused or
        // freshly made.
        Resetter resetter = new Resetter() {
            @Override
            public void reset(Object object) {
                clear((List) object);
            }
            public void clear(List list) {
                list.clear();
            }
        };
        return withResetter(
                new SynchronizedPool(poolSize),
                new Factory() {
                    @Override
                    public List create() {
                        return new ArrayList();
                    }
                },
                resetter);
    }

    /**
     * Wraps a pool so an empty pool falls back to the factory, released objects are reset, and
     * Poolable objects track whether they are released.
     */
    private static final class LoggingPool implements Pool {
        private final Pool delegate;
        private final Factory factory;
        private final Resetter resetter;

        LoggingPool(
                Pool pool,
                Factory factory,
                Resetter resetter) {
            this.delegate = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(Object instance) {
            // Marked released and reset before the delegate is asked, so this happens even when
            // the delegate declines to keep the instance.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(/*isReleased=*/ true);
            }
            resetter.reset(instance);
            return delegate.release(instance);
        }

        @Override
        public Object acquire() {
            Object result = delegate.acquire();
            // A null from the delegate means the pool is empty, so a new object is built instead.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    result.getClass().toString();
                }
            }
            // Both reused and newly built objects are marked in use, so a fresh object never
            // starts out flagged as released.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setRecycled(/*isReleased=*/ false);
            }
            return result;
        }
    }
}
