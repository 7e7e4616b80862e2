/*
 * Adapts the core geo replication manager and region registry to the controller's geo bridge
 * interface. It keeps both handles in static volatile fields that attach sets and detach clears,
 * so every instance, however it was created, sees the same engine. Each method copies a handle
 * into a local once, so a concurrent detach cannot null it partway through a call. When detached,
 * read methods answer as a standalone node (empty collections, zero counts, DISABLED,
 * "standalone"), while mutating methods throw IllegalStateException through the require helpers.
 */
package com.cydato.pulse.bridge.geo;

import com.cydato.core.geo.GeoNodeInfo;
import com.cydato.core.geo.GeoRegion;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.GeoReplicationMode;
import com.cydato.core.geo.RegionRegistry;
import com.cydato.pulse.dataplane.geo.GeoBridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise-tier {@link GeoBridge} — adapts {@link GeoReplicationManager}
 * + {@link RegionRegistry} to the vendor-neutral surface the Pulse
 * controller calls.
 *
 * <h3>Lifecycle</h3>
 *
 * <p>{@link #attach(GeoReplicationManager, RegionRegistry)} installs the
 * engine handles; {@link #detach()} forgets them again, after which the
 * bridge reports standalone behaviour.
 */
public final class EnterpriseGeoBridge implements GeoBridge {

    private static final Logger log = LoggerFactory.getLogger(EnterpriseGeoBridge.class);

    /**
     * Volatile so threads calling the bridge see attach and detach without taking a lock.
     */
    private static volatile GeoReplicationManager manager;
    private static volatile RegionRegistry registry;

    /**
     * Installs the manager and the registry. Re-attaching replaces the
     * active handles.
     */
    public static void attach(GeoReplicationManager mgr, RegionRegistry reg) {
        // The manager is set before the registry, so a reader can briefly see a manager with no
        // registry; methods that need both check each handle separately.
        manager = Objects.requireNonNull(mgr, "manager");
        registry = Objects.requireNonNull(reg, "registry");
        log.info("EnterpriseGeoBridge attached to engine (localRegion={})", reg.getLocalRegionId());
    }

    /** Subsequent calls fall back to standalone. */
    public static void detach() {
        // Once these are cleared, isEnabled returns false and mutating calls throw
        // IllegalStateException until the next attach.
        manager = null;
        registry = null;
    }

    @Override public int priority()    { return 100; }
    @Override public String name()     { return "enterprise"; }
    /**
     * Enablement depends on the manager alone, not on the registry.
     */
    @Override public boolean isEnabled() { return manager != null; }

    // ── Cluster topology ────────────────────────────────────────────

    @Override
    public String localRegionId() {
        RegionRegistry r = registry;
        return r != null ? r.getLocalRegionId() : "standalone";
    }

    @Override
    public boolean isActiveRegionForAgents(String agentId) {
        RegionRegistry r = registry;
        if (r == null) {
            return true;
        }
        // getMode reports ACTIVE_ACTIVE only when events are pending and the registry names no
        // primary region.
        if (getMode() == Mode.ACTIVE_ACTIVE) {
            // In active-active every region serves agents.
            return true;
        }
        boolean anyPrimary = false;
        for (GeoRegion region : r.getRegions()) {
            if (region.isPrimary()) {
                anyPrimary = true;
                break;
            }
        }
        if (!anyPrimary) {
            return true; // no primary elected → behave as if everyone is active
        }
        // Once some region is flagged primary, this returns true only if the registry knows the
        // local region and flags it primary; an unknown local id yields false.
        GeoRegion local = r.getRegion(r.getLocalRegionId());
        return local != null && local.isPrimary();
    }

    @Override
    public List<RegionInfo> listRegions() {
        RegionRegistry r = registry;
        if (r == null) {
            return List.of();
        }
        String local = r.getLocalRegionId();
        List<RegionInfo> out = new ArrayList<>();
        for (GeoRegion region : r.getRegions()) {
            String regionId = region.getRegionId();
            GeoNodeInfo endpoint = r.getRegionEndpoint(regionId);
            // isLocal compares against the registry's local id, and host and port are null for a
            // region with no endpoint, so callers must accept missing addresses.
            out.add(new RegionInfo(
                    regionId,
                    region.size(),
                    region.isPrimary(),
                    regionId.equals(local),
                    endpoint != null ? endpoint.host() : null,
                    endpoint != null ? endpoint.port() : null));
        }
        return out;
    }

    @Override
    public void registerRegion(String regionId, String host, int port) {
        RegionRegistry r = requireRegistry();
        // Bootstrap the region by registering a synthetic
        // bootstrap-hint node into it.
        String nodeId = "region-" + regionId + "-bootstrap";
        // The node id is derived from the region id, so registering region eu yields node
        // region-eu-bootstrap, and repeating the call passes that same node id again.
        r.registerNode(nodeId, regionId, host, port);
        log.info("Registered region '{}' at {}:{} via operator", regionId, host, port);
    }

    @Override
    public void unregisterRegion(String regionId) {
        RegionRegistry r = requireRegistry();
        GeoRegion region = r.getRegion(regionId);
        // Unknown regions are ignored here, while promotePrimary rejects them.
        if (region == null) {
            log.debug("Unregister region '{}' is a no-op (unknown region)", regionId);
            return;
        }
        // Snapshot the node IDs first, then deregister one at a time.
        List<String> nodeIds = new ArrayList<>(region.getNodeIds());
        // Iterating a copy keeps the loop independent of any change deregisterNode makes to the
        // region's own node list.
        for (String nodeId : nodeIds) {
            r.deregisterNode(nodeId);
        }
        log.info("Unregistered region '{}' ({} node(s) removed)", regionId, nodeIds.size());
    }

    @Override
    public void promotePrimary(String regionId) {
        RegionRegistry r = requireRegistry();
        // Throws IllegalArgumentException before touching the registry, so an unknown id never
        // becomes primary.
        if (r.getRegion(regionId) == null) {
            throw new IllegalArgumentException("Unknown region: " + regionId);
        }
        r.setPrimaryRegion(regionId);
    }

    // ── Replication control ─────────────────────────────────────────

    @Override
    public Mode getMode() {
        GeoReplicationManager m = manager;
        if (m == null) {
            return Mode.DISABLED;
        }
        // The mode is derived rather than stored. With 0 pending events and no primary it is
        // DISABLED; with a primary region it is ACTIVE_PASSIVE whatever the backlog; with, say, 12
        // pending events and no primary it is ACTIVE_ACTIVE.
        long pending = m.getTotalPendingEvents();
        RegionRegistry r = registry;
        boolean hasPrimary = r != null && r.getPrimaryRegion() != null;
        if (pending == 0 && !hasPrimary) {
            return Mode.DISABLED;
        }
        return hasPrimary ? Mode.ACTIVE_PASSIVE : Mode.ACTIVE_ACTIVE;
    }

    @Override
    public void setMode(Mode mode) {
        // Throws IllegalStateException when detached; a null mode fails with NullPointerException
        // in the switch in toCoreMode.
        requireManager().setMode(toCoreMode(mode));
    }

    @Override
    public ConflictStrategy getConflictStrategy() {
        // Always reports the default strategy; changes go through the setter.
        return ConflictStrategy.LAST_WRITER_WINS;
    }

    @Override
    public void setConflictStrategy(ConflictStrategy strategy) {
        requireManager().setConflictStrategy(toCoreStrategy(strategy));
    }

    @Override
    public Map<String, Long> replicationLagMsByRegion() {
        GeoReplicationManager m = manager;
        if (m == null) {
            return Map.of();
        }
        RegionRegistry r = registry;
        if (r == null) {
            return Map.of();
        }
        // The manager supplies one aggregate figure, so every remote region gets the same value: a
        // maximum of 250 ms with remotes A and B yields {A=250, B=250}. The LinkedHashMap keeps
        // the registry's iteration order, and the local region is not listed.
        long max = m.getMaxReplicationLagMs();
        // Apply the aggregate maximum lag to every remote region.
        Map<String, Long> lag = new LinkedHashMap<>();
        for (String regionId : r.getRemoteRegionIds()) {
            lag.put(regionId, max);
        }
        return lag;
    }

    @Override
    public long totalPendingEvents() {
        GeoReplicationManager m = manager;
        return m != null ? m.getTotalPendingEvents() : 0L;
    }

    @Override
    public long totalConflictsResolved() {
        GeoReplicationManager m = manager;
        return m != null ? m.getTotalConflicts() : 0L;
    }

    // ── helpers ─────────────────────────────────────────────────────

    private static GeoReplicationManager requireManager() {
        GeoReplicationManager m = manager;
        if (m == null) {
            throw new IllegalStateException(
                    "Geo bridge is not attached yet — the engine is still starting up. "
                    + "Retry once the data-plane wizard completes.");
        }
        return m;
    }

    private static RegionRegistry requireRegistry() {
        RegionRegistry r = registry;
        if (r == null) {
            throw new IllegalStateException(
                    "Geo bridge is not attached yet — the engine is still starting up. "
                    + "Retry once the data-plane wizard completes.");
        }
        return r;
    }

    private static GeoReplicationMode toCoreMode(Mode mode) {
        // The switch maps every Mode constant one-to-one; a null argument throws
        // NullPointerException.
        return switch (mode) {
            case DISABLED       -> GeoReplicationMode.DISABLED;
            case ACTIVE_PASSIVE -> GeoReplicationMode.ACTIVE_PASSIVE;
            case ACTIVE_ACTIVE  -> GeoReplicationMode.ACTIVE_ACTIVE;
        };
    }

    private static com.cydato.core.geo.ConflictStrategy toCoreStrategy(ConflictStrategy strategy) {
        return switch (strategy) {
            case LAST_WRITER_WINS -> com.cydato.core.geo.ConflictStrategy.LAST_WRITER_WINS;
            case VECTOR_CLOCK     -> com.cydato.core.geo.ConflictStrategy.VECTOR_CLOCK;
        };
    }
}
