/*
 * Packs one subscriber entry and one event into a Runnable so an executor can deliver them later.
 * run passes both to EventBus.deliver.
 */
package app.events;

import event.Event;

import java.util.Map;

/**
 * Delivers one event to one subscriber, on the subscriber's executor.
 */
class Delivery implements Runnable {
    private final Map.Entry subscriber;
    private final Event event;

    Delivery(Map.Entry subscriber, Event event) {
        this.subscriber = subscriber;
        this.event = event;
    }

    @Override
    public void run() {
        EventBus.deliver(this.subscriber, this.event);
    }
}
