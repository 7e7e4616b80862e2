package com.cydato.pulse.component.source;

import com.cydato.pulse.component.ConnectorField;

import java.util.List;
import java.util.Map;

/**
 * Inbound bridge that turns external events (MQTT messages, HTTP webhooks,
 * etc.) into JSON payloads on a pipeline input topic.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #initialize(SourceContext, Map)} — once, before {@link #start()};
 *       caches the publisher seam and validates config.</li>
 *   <li>{@link #start()} — begins listening (subscribes to broker, opens
 *       webhook listener, etc.).</li>
 *   <li>{@link #stop()} — pauses listening.</li>
 *   <li>{@link #close()} — terminal teardown.</li>
 * </ol>
 */
public interface SourceConnector extends AutoCloseable {

    /**
     * Stable identifier of the connector type (e.g. {@code "mqtt"},
     * {@code "webhook"}).
     */
    String connectorType();

    /** Human-facing display name. */
    String displayName();

    /**
     * Configure this connector for one specific mount. Called once
     * before {@link #start()}.
     *
     * @param ctx    the source context holding the publisher seam, pipeline
     *               identity, and output topic.
     * @param config connector-specific configuration map (broker URL, HTTP
     *               path, field mapping, etc.). Type-checked by the connector
     *               itself.
     */
    void initialize(SourceContext ctx, Map<String, Object> config);

    /**
     * Begin listening for inbound events.
     */
    void start() throws Exception;

    /**
     * Stop listening.
     */
    void stop();

    /**
     * Tear down all subscriptions, sockets, threads. After this, the
     * connector instance is unusable.
     */
    @Override
    void close();

    /**
     * Field-by-field schema describing the {@link #initialize} config map.
     * Default empty list — connectors opt in by overriding.
     */
    default List<ConnectorField> configFields() {
        // An empty list means no schema is published. It does not mean the connector takes no
        // config.
        return List.of();
    }
}
