/*
 * An ItemCollection over a list the caller supplies. getItems returns that same reference.
 */
package app.model;

import java.util.List;

final class ItemCollectionValue extends ItemCollection {
    private final List items;

    ItemCollectionValue(List items) {
        this.items = items;
    }

    @Override
    public List getItems() {
        return this.items;
    }
}
