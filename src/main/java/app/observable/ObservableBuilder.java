/*
 * Collects a configuration and a flag, then builds an Observable from them. Unset values stay null
 * and false.
 */
package app.observable;

public final class ObservableBuilder {
    private Object config;
    private boolean flag;

    public ObservableBuilder configure(Object config) {
        this.config = config;
        return this;
    }

    public ObservableBuilder setFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public Observable build() {
        // Each call makes a new Observable from the current values, so the builder can be changed
        // and used again.
        return new Observable(this.config, this.flag);
    }
}
