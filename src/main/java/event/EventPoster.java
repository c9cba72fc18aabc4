/*
 * Delivers an event to the handlers subscribed to its class.
 */
package event;

/**
 * Hands an event to the handlers subscribed to its type.
 */
public interface EventPoster {
    void post(Event event);
}
