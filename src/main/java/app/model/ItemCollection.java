/*
 * An abstract holder for a raw list of items; of wraps a list in ItemCollectionValue, and
 * createDefault builds a flagged Observable from ItemCollectionConfig.
 */
package app.model;

import app.observable.Observable;
import app.observable.ObservableBuilder;

import java.util.List;

public abstract class ItemCollection {
    public abstract List getItems();

    public static ItemCollection of(List items) {
        return new ItemCollectionValue(items);
    }

    public static Observable createDefault() {
        return new ObservableBuilder().configure(ItemCollectionConfig.CONFIG).setFlag(true).build();
    }
}
