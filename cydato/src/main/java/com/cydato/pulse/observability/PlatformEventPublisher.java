package com.cydato.pulse.observability;

import java.util.Map;

/**
 * The platform-wide event push interface.
 *
 * <p>Producers call {@link #publish(PlatformEvent)} without knowing who is
 * reading downstream — {@link BusPlatformEventPublisher} routes events onto the
 * {@code __pulse.platform.events} topic, and other sinks can implement this
 * interface as well.
 *
 * @see PlatformEvent        the event value type
 * @see PlatformEventCategory the discriminator enum + canonical topic name
 * @see BusPlatformEventPublisher bus-backed implementation
 * @see NoopPlatformEventPublisher implementation that drops every event
 */
public interface PlatformEventPublisher {

    /**
     * Publishes a single platform event.
     */
    void publish(PlatformEvent event);

    /**
     * Convenience overload that builds the event with
     * {@code PlatformEvent.now(...)}.
     *
     * @param category the discriminator
     * @param source   who emitted the event (agent name / node id / etc.)
     * @param data     free-form payload — see {@link PlatformEvent#data}
     */
    default void publish(PlatformEventCategory category, String source,
                         Map<String, Object> data) {
        // Both overloads end in publish(PlatformEvent), so an implementation that overrides only
        // that method handles both forms, including its counting and drop handling.
        publish(PlatformEvent.now(category, source, data));
    }
}
