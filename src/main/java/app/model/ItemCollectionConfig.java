/*
 * One shared, field-less instance that ItemCollection passes as its configuration.
 */
package app.model;

/**
 * The configuration that {@link ItemCollection#createDefault()} builds its Observable with.
 */
final class ItemCollectionConfig {
    static final ItemCollectionConfig CONFIG = new ItemCollectionConfig();

    private ItemCollectionConfig() {
    }
}
