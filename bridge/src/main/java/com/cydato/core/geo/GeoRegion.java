/*
 * Immutable snapshot of one region: its id, its node ids and the primary flag, with size giving
 * the node count.
 */
package com.cydato.core.geo;

import java.util.List;

/** Snapshot of one region: its node ids and whether it is the primary. */
public final class GeoRegion {

    private final String regionId;
    private final List<String> nodeIds;
    private final boolean primary;

    public GeoRegion(String regionId, List<String> nodeIds, boolean primary) {
        this.regionId = regionId;
        // List.copyOf makes an unmodifiable copy, so the caller's later edits are not seen and
        // null elements are rejected.
        this.nodeIds = List.copyOf(nodeIds);
        this.primary = primary;
    }

    public String getRegionId() { return regionId; }

    public List<String> getNodeIds() { return nodeIds; }

    public int size() { return nodeIds.size(); }

    public boolean isPrimary() { return primary; }

    @Override
    public String toString() {
        return "GeoRegion[" + regionId + ", nodes=" + nodeIds + (primary ? ", primary" : "") + "]";
    }
}
