/*
 * An immutable pair of values, fixed when the builder's build() creates it.
 */
package app.observable;

/**
 * A configuration and a flag, as set on the {@link ObservableBuilder} that built it.
 */
public final class Observable {
    public final Object config;
    public final boolean flag;

    Observable(Object config, boolean flag) {
        this.config = config;
        this.flag = flag;
    }
}
