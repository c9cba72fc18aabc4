/*
 * Routes events to handlers registered by the event's exact runtime class, each handler running on
 * the executor it was registered with. Events posted before dispatchPending are held in a queue.
 * That call swaps the queue out and reposts its events, and from then on post hands each event
 * straight to the executors.
 */
package app.events;

import event.Event;
import event.EventHandler;
import event.EventPoster;
import event.EventRegistry;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements EventRegistry, EventPoster {
    private final Executor executor;
    /**
     * Lookup uses event.getClass(), so a handler registered for a supertype or interface never
     * sees subclass events. Adding the same handler again replaces its executor.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler, Executor>> subscribers = new HashMap<>();
    /**
     * Non-null means dispatch has not started; dispatchPending sets it to null, and nothing here
     * sets it back.
     */
    private Queue<Event> pendingEvents = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.executor = executor;
    }

    // Handlers registered for the type of the event, with their executors
    private synchronized Set<Map.Entry<EventHandler, Executor>> getSubscribers(Event event) {
        ConcurrentHashMap<EventHandler, Executor> eventSubscribers = this.subscribers.get(event.getClass());
        // The live entry set is iterated by post outside the lock, and ConcurrentHashMap iteration
        // tolerates handlers added meanwhile.
        return eventSubscribers == null ? Collections.emptySet() : eventSubscribers.entrySet();
    }

    public void post(Event eventInfo) {
        Preconditions.checkNotNull(eventInfo);
        synchronized(this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(eventInfo);
                return;
            }
        }

        for (Map.Entry<EventHandler, Executor> eventSubscriber : this.getSubscribers(eventInfo)) {
            eventSubscriber.getValue().execute(new Delivery(eventSubscriber, eventInfo));
        }

    }

    void dispatchPending() {
        Queue<Event> pendingEventsList = null;
        synchronized(this) {
            if (this.pendingEvents != null) {
                pendingEventsList = this.pendingEvents;
                // Nulling under the lock before reposting makes post deliver directly, so queued
                // events are not queued again.
                this.pendingEvents = null;
            }
        }

        if (pendingEventsList != null) {
            for (Event pendingEvent : pendingEventsList) {
                post(pendingEvent);
            }
        }

    }

    @Override
    public void subscribe(Class eventType, EventHandler eventHandler) {
        // The bus-wide executor given to the constructor.
        this.addSubscriber(eventType, executor, eventHandler);
    }

    public synchronized void addSubscriber(Class eventType, Executor executor, EventHandler eventHandler) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);

        if (!this.subscribers.containsKey(eventType)) {
            this.subscribers.put(eventType, new ConcurrentHashMap<>());
        }

        ConcurrentHashMap<EventHandler, Executor> contextSubscribers = this.subscribers.get(eventType);
        contextSubscribers.put(eventHandler, executor);
    }

    public static void deliver(Map.Entry entry, Event event) {
        ((EventHandler)entry.getKey()).handle(event);
    }

}
