package com.cydato.core.geo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process view of the regions of a geo-distributed deployment: which nodes belong to which
 * region, where they are reached, and which region is primary. Listeners hear when a region
 * gains its first node or loses its last one.
 */
public final class RegionRegistry {

    /** Told when a region appears or disappears. */
    public interface RegionChangeListener {
        void onRegionDiscovered(String regionId);

        void onRegionRemoved(String regionId);
    }

    private final String localRegionId;
    /** Node id to endpoint, in registration order. Guarded by {@code this}. */
    private final Map<String, GeoNodeInfo> nodes = new LinkedHashMap<>();
    private final List<RegionChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String primaryRegionId;

    public RegionRegistry(String localRegionId) {
        this.localRegionId = Objects.requireNonNull(localRegionId, "localRegionId");
    }

    public String getLocalRegionId() {
        return localRegionId;
    }

    /** Adds or moves a node; re-registering updates its endpoint. */
    public void registerNode(String nodeId, String regionId, String host, int port) {
        boolean newRegion;
        String oldRegion;
        synchronized (this) {
            newRegion = !regionIdsLocked().contains(regionId);
            GeoNodeInfo old = nodes.put(nodeId, new GeoNodeInfo(nodeId, regionId, host, port));
            oldRegion = old != null && !old.regionId().equals(regionId) && !regionIdsLocked().contains(old.regionId())
                    ? old.regionId() : null;
        }
        if (newRegion) listeners.forEach(l -> l.onRegionDiscovered(regionId));
        if (oldRegion != null) regionGone(oldRegion);
    }

    public void deregisterNode(String nodeId) {
        String gone;
        synchronized (this) {
            GeoNodeInfo old = nodes.remove(nodeId);
            gone = old != null && !regionIdsLocked().contains(old.regionId()) ? old.regionId() : null;
        }
        if (gone != null) regionGone(gone);
    }

    private void regionGone(String regionId) {
        if (regionId.equals(primaryRegionId)) primaryRegionId = null;
        listeners.forEach(l -> l.onRegionRemoved(regionId));
    }

    public synchronized Set<String> getRegionIds() {
        return regionIdsLocked();
    }

    private Set<String> regionIdsLocked() {
        Set<String> ids = new LinkedHashSet<>();
        for (GeoNodeInfo n : nodes.values()) ids.add(n.regionId());
        return ids;
    }

    public Set<String> getRemoteRegionIds() {
        Set<String> ids = getRegionIds();
        ids.remove(localRegionId);
        return ids;
    }

    /** The region, or {@code null} when no node is registered in it. */
    public synchronized GeoRegion getRegion(String regionId) {
        List<String> ids = new ArrayList<>();
        for (GeoNodeInfo n : nodes.values()) {
            if (n.regionId().equals(regionId)) ids.add(n.nodeId());
        }
        return ids.isEmpty() ? null : new GeoRegion(regionId, ids, regionId.equals(primaryRegionId));
    }

    public List<GeoRegion> getRegions() {
        List<GeoRegion> out = new ArrayList<>();
        for (String id : getRegionIds()) {
            GeoRegion r = getRegion(id);
            if (r != null) out.add(r);
        }
        return out;
    }

    public synchronized GeoNodeInfo getNodeEndpoint(String nodeId) {
        return nodes.get(nodeId);
    }

    /** Endpoint of the first node registered in the region, or {@code null}. */
    public synchronized GeoNodeInfo getRegionEndpoint(String regionId) {
        for (GeoNodeInfo n : nodes.values()) {
            if (n.regionId().equals(regionId)) return n;
        }
        return null;
    }

    /** The primary region, or {@code null} when none is set. */
    public GeoRegion getPrimaryRegion() {
        String id = primaryRegionId;
        return id == null ? null : getRegion(id);
    }

    public void setPrimaryRegion(String regionId) {
        this.primaryRegionId = regionId;
    }

    public void addListener(RegionChangeListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public void removeListener(RegionChangeListener listener) {
        listeners.remove(listener);
    }
}
