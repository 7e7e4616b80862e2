package com.cydato.pulse.component.bridge;

import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.source.SourceConnector;

import java.util.Set;

/**
 * Pluggable source of {@link SinkConnector} / {@link SourceConnector}
 * implementations, surfaced to Pulse's mount-manager registries by type.
 *
 * <p>The {@link NoopConnectorBridgeFactory} default supports zero types, so
 * no bridge-backed connectors appear until a higher-priority factory is on
 * the classpath.
 *
 * <h2>Discovery</h2>
 *
 * <p>Implementations are discovered via {@link java.util.ServiceLoader}.
 * {@link ConnectorBridgeLoader} picks the implementation with the highest
 * {@link #priority()} and pushes its supported types into Pulse's
 * mount-managers.
 */
public interface ConnectorBridgeFactory {

    /**
     * Priority used to disambiguate when multiple factories are visible at
     * once. Higher wins.
     */
    int priority();

    /**
     * Set of sink types this factory can produce. Used by Pulse's
     * sink-mount-manager to register a factory per type.
     */
    Set<String> supportedSinkTypes();

    /**
     * Set of source types this factory can produce. Same contract as
     * {@link #supportedSinkTypes()} for the source side.
     */
    Set<String> supportedSourceTypes();

    /**
     * Build a {@link SinkConnector} instance for the given type.
     * Caller is responsible for {@code initialize(config)} + lifecycle.
     *
     * <p>Implementations may throw {@link IllegalArgumentException} when
     * the type isn't in {@link #supportedSinkTypes()}.
     */
    SinkConnector createSink(String type);

    /**
     * Build a {@link SourceConnector} instance for the given type.
     * Same contract as {@link #createSink(String)} for the source side.
     */
    SourceConnector createSource(String type);
}
