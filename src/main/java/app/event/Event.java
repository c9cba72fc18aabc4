/*
 * Only accessors are defined, and subclasses supply each value. The Integer return type lets the
 * code be null.
 */
package app.event;

/**
 * An event to report: an optional code, a payload, its priority and optional product data.
 */
public abstract class Event {
    public abstract Integer getCode();

    public abstract Object getPayload();

    public abstract Priority getPriority();

    public abstract ProductData getProductData();
}
