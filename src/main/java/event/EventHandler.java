/*
 * Callback that takes one posted event of the type it subscribed to.
 */
package event;

/**
 * Receives the events of the type it is subscribed to.
 */
public interface EventHandler {
    void handle(Event event);
}
