package com.cydato.common.event;

/**
 * Contract for consuming events by callback subscription.
 */
public interface EventConsumer {

    /**
     * Callback invoked when a new event is available.
     */
    @FunctionalInterface
    interface EventHandler {
        /**
         * Invoked with each event delivered on the topic this handler was subscribed to.
         */
        void onEvent(StreamEvent event);
    }

    /**
     * Subscribe to events on a specific topic.
     *
     * @param topic   topic to subscribe to
     * @param handler callback for each event
     */
    void subscribe(String topic, EventHandler handler);

    /**
     * Unsubscribes from a topic.
     *
     * @param topic topic to unsubscribe from
     */
    void unsubscribe(String topic);
}
