/*
 * Reports a single standalone region with replication disabled, no peers, no lag and zero
 * counters, and rejects every change by throwing GeoBridgeUnsupportedException. Because the read
 * methods return fixed non-null values, the status and region listing still answer normally, while
 * each mutator sends the handler down its 501 path.
 */
package com.cydato.pulse.dataplane.geo;

import java.util.List;
import java.util.Map;

/**
 * Default no-op {@link GeoBridge}. Mode is permanently {@code DISABLED};
 * mutating ops are rejected via {@link GeoBridgeUnsupportedException}.
 */
public final class NoopGeoBridge implements GeoBridge {

    /**
     * Shared message for every rejected mutator; it becomes the error text of the 501 response.
     */
    private static final String NOT_AVAILABLE = "Geo-replication requires the Pulse Enterprise bridge "
            + "(streamflow-pulse-cluster-bridge). This standalone install does not ship it.";

    @Override
    public String name() {
        return "noop";
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String localRegionId() {
        // The standalone install always reports region "standalone".
        return "standalone";
    }

    @Override
    public List<RegionInfo> listRegions() {
        // Empty list, so the region listing reports a count of 0.
        return List.of();
    }

    @Override
    public void registerRegion(String regionId, String host, int port) {
        throw new GeoBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public void unregisterRegion(String regionId) {
        throw new GeoBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public void promotePrimary(String regionId) {
        throw new GeoBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public Mode getMode() {
        // Fixed value, because setMode always throws.
        return Mode.DISABLED;
    }

    @Override
    public void setMode(Mode mode) {
        throw new GeoBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public ConflictStrategy getConflictStrategy() {
        // Reported as the strategy even though no replication runs; it cannot change, because
        // setConflictStrategy throws.
        return ConflictStrategy.LAST_WRITER_WINS;
    }

    @Override
    public void setConflictStrategy(ConflictStrategy strategy) {
        throw new GeoBridgeUnsupportedException(NOT_AVAILABLE);
    }

    @Override
    public Map<String, Long> replicationLagMsByRegion() {
        // Empty map, so the status response shows no per-region lag.
        return Map.of();
    }

    @Override
    public long totalPendingEvents() {
        return 0L;
    }

    @Override
    public long totalConflictsResolved() {
        return 0L;
    }
}
