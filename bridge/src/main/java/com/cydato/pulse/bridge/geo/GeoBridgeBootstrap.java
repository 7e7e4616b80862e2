package com.cydato.pulse.bridge.geo;

import com.cydato.core.engine.EventLog;
import com.cydato.core.geo.GeoReplicationConfig;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.RegionRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the {@link EventLog} and the {@link RegionRegistry} as they
 * become ready and, once both are set, builds a
 * {@link GeoReplicationManager} and attaches the
 * {@link EnterpriseGeoBridge}. Order is not critical — the pair is held
 * until both sides are non-null.
 */
public final class GeoBridgeBootstrap {

    private static final Logger LOG = LoggerFactory.getLogger(GeoBridgeBootstrap.class);

    /**
     * Not volatile. Every access happens under the class monitor, inside a synchronized method or
     * tryAttach called from one.
     */
    private static EventLog eventLog;
    private static RegionRegistry registry;
    private static GeoReplicationManager manager;

    private GeoBridgeBootstrap() {}

    /**
     * Called once the {@code EventLog} is constructed.
     */
    public static synchronized void onEventLogReady(EventLog log) {
        if (log == null) {
            return;
        }
        // This is an identity check: passing the same instance again is a no-op, while a different
        // instance replaces the stored one.
        if (eventLog == log) {
            return;
        }
        eventLog = log;
        tryAttach();
    }

    /**
     * Called once the {@link RegionRegistry} is available.
     */
    public static synchronized void onRegionRegistryReady(RegionRegistry reg) {
        if (reg == null) {
            return;
        }
        if (registry == reg) {
            return;
        }
        registry = reg;
        tryAttach();
    }

    /**
     * Detaches the bridge, shuts down the manager and clears state.
     */
    public static synchronized void reset() {
        // Detach comes first so the bridge stops handing out the manager before it is shut down. A
        // shutdown failure is logged and the state is still cleared, so the next ready pair builds
        // a fresh manager.
        EnterpriseGeoBridge.detach();
        if (manager != null) {
            try {
                manager.shutdown();
            } catch (RuntimeException ex) {
                LOG.warn("GeoReplicationManager.shutdown threw", ex);
            }
            manager = null;
        }
        eventLog = null;
        registry = null;
    }

    private static void tryAttach() {
        if (eventLog == null || registry == null) {
            return;
        }
        // Once a manager exists, later ready calls only update the stored fields; a new manager is
        // built only after reset.
        if (manager != null) {
            return; // already attached
        }
        manager = new GeoReplicationManager(eventLog, registry, GeoReplicationConfig.disabled());
        EnterpriseGeoBridge.attach(manager, registry);
        LOG.info("Geo bridge auto-attached (eventLog={}, region={})",
                eventLog.getClass().getSimpleName(),
                registry.getLocalRegionId());
    }
}
