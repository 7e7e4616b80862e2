package com.cydato.common.namespace;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;

import java.util.concurrent.CompletableFuture;

/**
 * Decorator for {@link EventPublisher} that automatically injects the current
 * namespace into the topic name and event headers.
 *
 * <p>When publishing an event:
 * <ol>
 *   <li>Reads the namespace from {@link NamespaceContext} (thread-local)</li>
 *   <li>Rewrites the topic: {@code {namespace}.{topic}} (or topic as-is for default)</li>
 *   <li>Adds the {@code sf.namespace} header to the event</li>
 * </ol>
 *
 * <p>Agents can override the namespace per-publish via {@link #publish(StreamEvent, String)}.
 */
public class NamespacedEventPublisher implements EventPublisher {

    private final EventPublisher delegate;

    public NamespacedEventPublisher(EventPublisher delegate) {
        this.delegate = delegate;
    }

    @Override
    public CompletableFuture<EventMetadata> publish(StreamEvent event) {
        // Uses the thread's current namespace, which is "default" unless set, so topics pass
        // through unchanged outside NamespaceContext.
        String namespace = NamespaceContext.current();
        StreamEvent namespacedEvent = injectNamespace(event, namespace);
        return delegate.publish(namespacedEvent);
    }

    /**
     * Publishes an event with an explicit namespace override.
     */
    public CompletableFuture<EventMetadata> publish(StreamEvent event, String namespace) {
        StreamEvent namespacedEvent = injectNamespace(event, namespace);
        return delegate.publish(namespacedEvent);
    }

    private StreamEvent injectNamespace(StreamEvent event, String namespace) {
        // Same rule as Namespace.qualifyTopic: e.g. "fraud" and "transactions" give
        // "fraud.transactions", while "default" leaves "transactions" as is.
        boolean isDefault = Namespace.DEFAULT_NAME.equals(namespace);
        String qualifiedTopic = isDefault
                ? event.getTopic()
                : namespace + "." + event.getTopic();

        // A new event is built rather than modified, copying every field and adding the namespace
        // header after the original headers.
        return StreamEvent.builder()
                .id(event.getId())
                .topic(qualifiedTopic)
                .type(event.getType())
                .key(event.getKey())
                .payload(event.getPayload())
                .headers(event.getHeaders())
                .header(NamespaceContext.EVENT_HEADER, namespace)
                .timestampEpochMillis(event.getTimestampEpochMillis())
                .build();
    }

    /**
     * Extracts the namespace from an incoming event's headers.
     *
     * @return the namespace name, or {@code "default"} if no header present
     */
    public static String extractNamespace(StreamEvent event) {
        // Reads the header only, not the topic prefix, so events published without this decorator
        // report "default".
        return event.getHeaders().getOrDefault(NamespaceContext.EVENT_HEADER, Namespace.DEFAULT_NAME);
    }
}
