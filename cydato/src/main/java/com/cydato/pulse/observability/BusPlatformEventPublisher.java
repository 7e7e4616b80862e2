package com.cydato.pulse.observability;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.event.PulseEventBus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Production {@link PlatformEventPublisher} that serialises events to JSON and
 * routes them onto the {@code __pulse.platform.events} topic of a
 * {@link PulseEventBus}, keyed by category name.
 *
 * <p>Serialisation or publish failures are logged and counted as drops; they
 * are never propagated to the caller.
 */
public final class BusPlatformEventPublisher implements PlatformEventPublisher {

    private static final Logger log = LoggerFactory.getLogger(BusPlatformEventPublisher.class);

    /**
     * One mapper is shared by all calls; Jackson's ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseEventBus bus;
    private final AtomicLong published = new AtomicLong(0);
    private final AtomicLong dropped = new AtomicLong(0);

    public BusPlatformEventPublisher(PulseEventBus bus) {
        this.bus = Objects.requireNonNull(bus, "bus");
    }

    @Override
    public void publish(PlatformEvent event) {
        if (event == null) return;
        // Insertion-ordered, so the JSON fields always appear as ts, category, source, data.
        Map<String, Object> wire = new LinkedHashMap<>();
        wire.put("ts", event.ts());
        wire.put("category", event.category().name());
        wire.put("source", event.source());
        wire.put("data", event.data());
        String json;
        // writeValueAsString throws a checked JsonProcessingException, so Exception is caught. A
        // failed serialisation counts as a drop and never reaches the bus.
        try {
            json = MAPPER.writeValueAsString(wire);
        } catch (Exception ex) {
            dropped.incrementAndGet();
            log.warn("BusPlatformEventPublisher: serialisation failed for category={} source={}: {}",
                    event.category(), event.source(), ex.getMessage());
            return;
        }
        try {
            // The bus key is the category name. published is counted only after the bus call
            // returns.
            bus.publish(PlatformEventCategory.TOPIC, event.category().name(), json);
            published.incrementAndGet();
        } catch (RuntimeException ex) {
            dropped.incrementAndGet();
            log.warn("BusPlatformEventPublisher: publish failed for category={} source={}: {}",
                    event.category(), event.source(), ex.getMessage());
        }
    }

    /** Total successfully-published events. */
    public long publishedCount() { return published.get(); }

    /** Total events that failed to serialise or publish. */
    public long droppedCount() { return dropped.get(); }
}
