package com.cydato.agent.stream.state;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Settles two concurrent writes to the same key, the same way on every node. */
public interface ConcurrentConflictPolicy {

    /** True to take the remote write over the local one. */
    boolean resolveConcurrent(StateReplicationRecord remote, Map<String, Long> remoteVc, Map<String, Long> localVc);

    String name();

    /**
     * The side whose diverging writer node id sorts last wins. Both nodes see the same two clocks,
     * so both pick the same winner.
     */
    static ConcurrentConflictPolicy lexicographicOriginWins() {
        return new ConcurrentConflictPolicy() {
            @Override
            public boolean resolveConcurrent(StateReplicationRecord remote, Map<String, Long> remoteVc,
                                             Map<String, Long> localVc) {
                String remoteTop = "", localTop = "";
                Set<String> nodes = new HashSet<>(remoteVc.keySet());
                nodes.addAll(localVc.keySet());
                for (String n : nodes) {
                    long r = remoteVc.getOrDefault(n, 0L), l = localVc.getOrDefault(n, 0L);
                    if (r > l && n.compareTo(remoteTop) > 0) remoteTop = n;
                    if (l > r && n.compareTo(localTop) > 0) localTop = n;
                }
                return remoteTop.compareTo(localTop) > 0;
            }

            @Override
            public String name() { return "lexicographic-origin-wins"; }
        };
    }
}
