package com.cydato.pulse.component.sink;

import com.cydato.pulse.component.ConnectorField;

import java.util.List;
import java.util.Map;

/**
 * Output-side plugin — receives decoded events and delivers them to an external
 * destination.
 *
 * <p>Lifecycle (managed by {@link PulseSinkMountManager}):
 * <ol>
 *   <li>{@code initialize(config)} — one-time, per mount. A throw here fails the
 *       sink mount.</li>
 *   <li>{@code deliver(event)} — called per event. May be <em>blocking</em>.</li>
 *   <li>{@code close()} — releases all resources.</li>
 * </ol>
 *
 * <p>A thrown exception from {@code deliver()} counts as a failed attempt; the
 * mount retries and finally dead-letters the event.
 */
public interface SinkConnector extends AutoCloseable {

    /** Stable identifier of the connector type. */
    String connectorType();

    /** Human-readable name for UI surfaces. */
    String displayName();

    /** Called once per mount before any events arrive. Throw to fail the mount. */
    void initialize(Map<String, Object> config);

    /** Called per event. Throw to signal a failed delivery attempt. */
    void deliver(SinkEvent event) throws Exception;

    /** Called on unmount / pipeline stop. */
    @Override
    void close();

    /**
     * Schema-declared config fields for this sink, used by the UI to render
     * a type-aware config form. Default empty.
     */
    default List<ConnectorField> configFields() { return List.of(); }
}
