package com.cydato.pulse.component.bridge;

import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.source.PulseSourceMountManager;

import java.util.Comparator;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the highest-priority {@link ConnectorBridgeFactory} reachable from the Pulse
 * classpath and re-registers its supported types against {@link PulseSinkMountManager}
 * and {@link PulseSourceMountManager}.
 *
 * <p>{@link #activate()} does <em>not</em> unregister factories registered by an
 * earlier call.
 *
 * <p>The Noop fallback registers nothing, so a deployment without a bridge
 * factory boots with empty bridge-registry slots.
 */
public final class ConnectorBridgeLoader {

    private static final Logger log = LoggerFactory.getLogger(ConnectorBridgeLoader.class);

    private final PulseSinkMountManager sinkMountManager;
    private final PulseSourceMountManager sourceMountManager;

    /**
     * Neither manager is null-checked here. They are only used in activate() when the chosen
     * factory reports at least one type, so a null manager fails only then.
     */
    public ConnectorBridgeLoader(PulseSinkMountManager sinkMountManager,
                                 PulseSourceMountManager sourceMountManager) {
        this.sinkMountManager = sinkMountManager;
        this.sourceMountManager = sourceMountManager;
    }

    /**
     * Discover the priority-winning {@link ConnectorBridgeFactory} and register
     * its sink/source connectors against Pulse's mount managers. Returns
     * the chosen factory.
     *
     * <p>Returns {@link NoopConnectorBridgeFactory} when no factory is
     * discoverable on the classpath.
     */
    public ConnectorBridgeFactory activate() {
        ConnectorBridgeFactory chosen = pickFactory();

        // This logs the simple class name. With the fallback it prints "NoopConnectorBridgeFactory
        // (priority=0)".
        log.info("ConnectorBridgeFactory activated: {} (priority={})",
            chosen.getClass().getSimpleName(), chosen.priority());

        // Sink side — the lambda captures the factory + type so each
        // invocation builds a fresh connector instance.
        Set<String> sinkTypes = chosen.supportedSinkTypes();
        for (String type : sinkTypes) {
            ConnectorBridgeFactory f = chosen;
            // registerConnector replaces any factory for the same type. A repeat activate()
            // therefore overwrites shared types and leaves every other type registered.
            sinkMountManager.registerConnector(type, () -> f.createSink(type));
        }
        // Nothing is logged here when no sink types are registered, which is always the case with
        // the fallback.
        if (!sinkTypes.isEmpty()) {
            log.info("Bridge re-registered {} sink connector type(s): {}",
                sinkTypes.size(), sinkTypes);
        }

        // Source side — same shape.
        Set<String> sourceTypes = chosen.supportedSourceTypes();
        for (String type : sourceTypes) {
            ConnectorBridgeFactory f = chosen;
            sourceMountManager.registerConnector(type, () -> f.createSource(type));
        }
        if (!sourceTypes.isEmpty()) {
            log.info("Bridge re-registered {} source connector type(s): {}",
                sourceTypes.size(), sourceTypes);
        }

        return chosen;
    }

    /**
     * Walk the ServiceLoader and take the factory with the highest
     * {@code priority()}. Falls back to {@link NoopConnectorBridgeFactory} when
     * no factory is discoverable.
     */
    static ConnectorBridgeFactory pickFactory() {
        // Every provider is instantiated through get() before priorities are compared. A provider
        // whose construction fails raises ServiceConfigurationError and aborts the whole pick.
        return ServiceLoader.load(ConnectorBridgeFactory.class).stream()
            .map(ServiceLoader.Provider::get)
            .max(Comparator.comparingInt(ConnectorBridgeFactory::priority))
            .orElseGet(NoopConnectorBridgeFactory::new);
    }
}
