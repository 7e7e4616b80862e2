package com.cydato.pulse.dataplane.geo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Manages cross-region replication of agent state. Implementations are
 * discovered via {@link ServiceLoader}; when none is registered,
 * {@link NoopGeoBridge} is used, which returns empty results and disabled modes.
 */
public interface GeoBridge {

    /**
     * Selection order when multiple providers register. Higher wins. Default
     * 0.
     */
    default int priority() {
        return 0;
    }

    String name();

    boolean isEnabled();

    String localRegionId();

    List<RegionInfo> listRegions();

    void registerRegion(String regionId, String host, int port);

    void unregisterRegion(String regionId);

    void promotePrimary(String regionId);

    /**
     * Whether this region is the active region for the given agent.
     */
    default boolean isActiveRegionForAgents(String agentId) {
        // Bridges that do not override this treat every agent as active in the local region.
        return true;
    }

    Mode getMode();

    void setMode(Mode mode);

    ConflictStrategy getConflictStrategy();

    void setConflictStrategy(ConflictStrategy strategy);

    /** Per-peer-region replication lag in milliseconds. Region-id keyed. */
    Map<String, Long> replicationLagMsByRegion();

    long totalPendingEvents();

    long totalConflictsResolved();

    /**
     * Every registered provider is instantiated before the highest priority() is chosen.
     * NoopGeoBridge is the fallback only when no provider is registered.
     */
    static GeoBridge load() {
        return ServiceLoader.load(GeoBridge.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(GeoBridge::priority))
                .orElseGet(NoopGeoBridge::new);
    }

    enum Mode { DISABLED, ACTIVE_PASSIVE, ACTIVE_ACTIVE }

    enum ConflictStrategy { LAST_WRITER_WINS, VECTOR_CLOCK }

    /**
     * port is boxed and may be null, while registerRegion always takes a primitive int.
     */
    record RegionInfo(String regionId, int nodeCount, boolean primary, boolean local, String host, Integer port) {
    }
}
