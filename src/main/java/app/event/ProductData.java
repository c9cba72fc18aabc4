/*
 * Subclasses supply the id as an Integer, so it can be null.
 */
package app.event;

/**
 * The product an event belongs to.
 */
public abstract class ProductData {
    public abstract Integer getProductId();
}
