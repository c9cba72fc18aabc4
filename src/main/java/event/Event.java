package event;

/**
 * Base of the events posted through an {@link EventPoster}; handlers are registered for an event's class.
 */
public class Event {
}
