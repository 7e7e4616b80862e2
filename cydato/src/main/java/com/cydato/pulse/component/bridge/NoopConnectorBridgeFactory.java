package com.cydato.pulse.component.bridge;

import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.source.SourceConnector;

import java.util.Set;

/**
 * Default fallback {@link ConnectorBridgeFactory} — supports zero
 * sink/source types, so it never registers anything against Pulse's
 * mount-managers and Pulse boots with empty bridge registry slots.
 *
 * <p>Used by {@link ConnectorBridgeLoader#pickFactory()} when no factory is
 * found on the runtime classpath (priority 0). Its only purpose is to give
 * callers a non-null factory to log against.
 */
public final class NoopConnectorBridgeFactory implements ConnectorBridgeFactory {

    @Override
    public int priority() {
        // The loader never discovers this class through ServiceLoader; it only builds it when no
        // provider exists. So this value only appears in the activation log.
        return 0;
    }

    @Override
    public Set<String> supportedSinkTypes() {
        // With empty type sets, activate() registers nothing, and createSink/createSource are
        // never reached through the loader.
        return Set.of();
    }

    @Override
    public Set<String> supportedSourceTypes() {
        return Set.of();
    }

    @Override
    public SinkConnector createSink(String type) {
        // This throws for every type, including null, using the exception the interface contract
        // allows.
        throw new IllegalArgumentException(
            "NoopConnectorBridgeFactory does not support any sink type " +
                "(requested: '" + type + "'). " +
                "A higher-priority ConnectorBridgeFactory must be on the classpath to " +
                "expose bridge-backed connectors.");
    }

    @Override
    public SourceConnector createSource(String type) {
        throw new IllegalArgumentException(
            "NoopConnectorBridgeFactory does not support any source type " +
                "(requested: '" + type + "'). " +
                "A higher-priority ConnectorBridgeFactory must be on the classpath to " +
                "expose bridge-backed connectors.");
    }
}
