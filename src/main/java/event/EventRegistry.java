/*
 * Registers a handler to receive the events of one given class.
 */
package event;

/**
 * Subscribes handlers to the events of one type.
 */
public interface EventRegistry {
    void subscribe(Class eventType, EventHandler eventHandler);
}
