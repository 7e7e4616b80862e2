/*
 * Builds a point-in-time view of the cluster for reporting: the local node and its peers, with
 * their epochs, from the coordinator; per-agent replication counters from the registry; and a
 * GREEN/AMBER/RED health level derived from both. Each call to snapshot() runs buildMesh, then
 * buildStreaming, then computeHealth, which reads only the two results it is handed. No state is
 * shared between calls, so every public method, including health() and both renderers, queries the
 * coordinator and registry afresh. The renderers turn one snapshot into either nested
 * insertion-ordered maps for JSON or a plain-text digest.
 */
package com.cydato.pulse.cluster;

import com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Read-only aggregator that fuses the current local node's cluster view, any
 * registered streaming-state-backend replication state, and a computed cluster health
 * snapshot into a single {@link TopologySnapshot}.
 *
 * <p>The aggregator reads directly off the {@link ClusterCoordinator} and {@link
 * com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry} that are handed in at construction.
 * It holds no per-call buffers — every {@link #snapshot()} walks the live registry on the
 * calling thread.
 *
 * <p>Health rollup:
 *
 * <ul>
 *   <li>{@code GREEN} — no peer-epoch drift, no publish / apply failures, no concurrent
 *       conflicts.
 *   <li>{@code AMBER} — at least one publish failure, apply failure, or peer-epoch drift.
 *   <li>{@code RED} — at least one concurrent vector-clock conflict.
 * </ul>
 */
public final class ClusterTopologyAggregator {

    /**
     * Read on every snapshot and never cached, so each result reflects the coordinator's state at
     * call time.
     */
    private final ClusterCoordinator coordinator;
    private final StreamingStateBackendRegistry registry;

    /**
     * Both collaborators are required; a null argument fails here with a NullPointerException
     * naming the parameter, rather than later inside snapshot().
     */
    public ClusterTopologyAggregator(ClusterCoordinator coordinator, StreamingStateBackendRegistry registry) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /** Composes a fresh snapshot. */
    public TopologySnapshot snapshot() {
        // The mesh and streaming parts are built first because computeHealth needs both; they come
        // from separate calls, so they need not describe the exact same instant.
        Mesh mesh = buildMesh();
        StreamingReplicationSummary streaming = buildStreaming();
        HealthStatus health = computeHealth(mesh, streaming);
        // The timestamp is taken after all three parts are built, so it marks when composition
        // finished rather than when it began.
        return new TopologySnapshot(Instant.now().toEpochMilli(), mesh, streaming, health);
    }

    /** Returns just the rolled-up health status; same inputs as {@link #snapshot()}. */
    public HealthStatus health() {
        // Builds and discards a full snapshot, including the per-agent rows, so calling this is as
        // costly as snapshot().
        return snapshot().health();
    }

    // -----------------------------------------------------------------------------------
    // Internal — mesh
    // -----------------------------------------------------------------------------------

    private Mesh buildMesh() {
        // Self is fetched separately from members() so its nodeId can be used to drop it from the
        // peer list, whether or not members() includes it.
        ClusterMember selfMember = coordinator.self();
        Collection<ClusterMember> all = coordinator.members();

        long selfEpoch = selfMember.epoch();
        List<NodeView> peers = new ArrayList<>();
        long maxPeerEpochDrift = 0L;
        for (ClusterMember m : all) {
            // Matching is by nodeId only; a member reporting the same id as self is treated as
            // self even if its address differs.
            if (m.nodeId().equals(selfMember.nodeId())) {
                continue;
            }
            // A peer with no role is shown as FOLLOWER, while a self with no role is shown as
            // LEADER, so the fallback depends on which side of the comparison the member is on.
            peers.add(new NodeView(
                    m.nodeId(),
                    m.address(),
                    m.role() == null ? ClusterRole.FOLLOWER.name() : m.role().name(),
                    m.epoch()));
            // Drift is the absolute difference, so a peer ahead counts the same as one behind:
            // with self epoch 5, peers at 3 and 7 both give a drift of 2.
            long drift = Math.abs(selfEpoch - m.epoch());
            if (drift > maxPeerEpochDrift) {
                maxPeerEpochDrift = drift;
            }
        }
        // Self is built after the loop, but it takes no input from it; only maxPeerEpochDrift is
        // gathered there.
        NodeView self = new NodeView(
                selfMember.nodeId(),
                selfMember.address(),
                selfMember.role() == null ? ClusterRole.LEADER.name() : selfMember.role().name(),
                selfMember.epoch());

        // This is the size of the members collection as returned, not peers plus one, so it counts
        // self only if the coordinator lists it among its members.
        int nodeCount = all.size();
        return new Mesh(
                coordinator.name(),
                coordinator.priority(),
                coordinator.isLeader(),
                coordinator.currentEpoch(),
                self,
                peers,
                nodeCount,
                maxPeerEpochDrift,
                coordinator.electionActive());
    }

    // -----------------------------------------------------------------------------------
    // Internal — streaming replication
    // -----------------------------------------------------------------------------------

    private StreamingReplicationSummary buildStreaming() {
        // Agents appear in the summary in the iteration order of the map the registry returns; an
        // empty map yields zero counts and an empty agent list.
        Map<String, StreamingStateBackendRegistry.Snapshot> snaps = registry.snapshot();
        List<AgentReplicationView> agents = new ArrayList<>(snaps.size());
        long totalPublished = 0L;
        long totalApplied = 0L;
        long totalDropped = 0L;
        long totalSkippedConflict = 0L;
        long totalConcurrent = 0L;
        long totalPublishFailures = 0L;
        long totalApplyFailures = 0L;
        int activeCount = 0;
        int vcCount = 0;
        for (Map.Entry<String, StreamingStateBackendRegistry.Snapshot> e : snaps.entrySet()) {
            StreamingStateBackendRegistry.Snapshot s = e.getValue();
            StreamingStateBackendRegistry.Replication r = s.replication();
            // Agents are counted as active only when their replication state says so; closed
            // agents are still listed and still add to the totals.
            boolean active = r.active();
            if (active) {
                activeCount++;
            }
            // Only the exact tag "vector-clock" is counted here, so any other spelling or case
            // falls outside vectorClockAgentCount.
            if ("vector-clock".equals(r.conflictResolverTag())) {
                vcCount++;
            }
            // Both concurrent outcomes count as conflicts, whether the write was accepted or
            // rejected: 2 accepts and 1 reject give 3.
            long concurrent = r.vcAppliedConcurrentAcceptCount() + r.vcSkippedConcurrentRejectCount();
            agents.add(new AgentReplicationView(
                    e.getKey(),
                    s.implementationTag(),
                    s.closed(),
                    active,
                    r.publisherTag(),
                    r.consumerTag(),
                    r.conflictResolverTag(),
                    r.publishedCount(),
                    r.droppedCount(),
                    r.publishFailures(),
                    r.appliedCount(),
                    r.skippedConflictCount(),
                    r.applyFailureCount(),
                    concurrent));
            // Totals are plain long sums over all agents, so each one equals the sum of the
            // matching per-agent column in the agents list.
            totalPublished += r.publishedCount();
            totalApplied += r.appliedCount();
            totalDropped += r.droppedCount();
            totalSkippedConflict += r.skippedConflictCount();
            totalConcurrent += concurrent;
            totalPublishFailures += r.publishFailures();
            totalApplyFailures += r.applyFailureCount();
        }
        return new StreamingReplicationSummary(
                snaps.size(),
                activeCount,
                vcCount,
                totalPublished,
                totalDropped,
                totalPublishFailures,
                totalApplied,
                totalSkippedConflict,
                totalApplyFailures,
                totalConcurrent,
                agents);
    }

    // -----------------------------------------------------------------------------------
    // Internal — health rollup
    // -----------------------------------------------------------------------------------

    private static HealthStatus computeHealth(Mesh mesh, StreamingReplicationSummary streaming) {
        // Issues are appended in a fixed order: concurrent conflict, publish failure, apply
        // failure, then epoch drift. Each check runs on its own, so several issues can be reported
        // together.
        List<HealthIssue> issues = new ArrayList<>();
        // The level only moves upward through upgrade, so a later AMBER check can never lower an
        // earlier RED.
        String level = "GREEN";

        // RED: concurrent conflicts (vector-clock concurrent accepts plus concurrent rejects).
        if (streaming.totalConcurrentConflictCount() > 0L) {
            issues.add(new HealthIssue(
                    "CONCURRENT_CONFLICT",
                    "Vector-clock detected " + streaming.totalConcurrentConflictCount()
                            + " concurrent write(s) across the mesh."));
            // A single concurrent conflict is enough for RED, no matter how many other counters
            // are zero.
            level = upgrade(level, "RED");
        }

        // AMBER: publish/apply failures.
        if (streaming.totalPublishFailures() > 0L) {
            issues.add(new HealthIssue(
                    "PUBLISH_FAILURE",
                    streaming.totalPublishFailures()
                            + " state-replication publish failure(s) — peers may be behind."));
            // With no concurrent conflicts and 2 publish failures, the result is AMBER with one
            // PUBLISH_FAILURE issue; adding 1 concurrent conflict would give RED with two issues.
            level = upgrade(level, "AMBER");
        }
        if (streaming.totalApplyFailures() > 0L) {
            issues.add(new HealthIssue(
                    "APPLY_FAILURE",
                    streaming.totalApplyFailures()
                            + " state-replication apply failure(s) on the consumer side."));
            level = upgrade(level, "AMBER");
        }

        // AMBER: peer-epoch drift of more than one epoch between this node and any peer.
        if (mesh.nodeCount() > 1 && mesh.maxPeerEpochDrift() > 1L) {
            issues.add(new HealthIssue(
                    "EPOCH_DRIFT",
                    "A peer is " + mesh.maxPeerEpochDrift() + " epoch(s) behind the local node."));
            level = upgrade(level, "AMBER");
        }

        // With no failing checks the level stays GREEN and the issue list is empty, which the chat
        // digest renders as "Issues: none".
        return new HealthStatus(level, issues);
    }

    /**
     * Returns the more severe of the two levels, ranked RED over AMBER over GREEN, so the order of
     * calls in computeHealth does not affect the final level; any unrecognised pair of strings
     * falls back to GREEN.
     */
    private static String upgrade(String current, String candidate) {
        if ("RED".equals(current) || "RED".equals(candidate)) {
            return "RED";
        }
        if ("AMBER".equals(current) || "AMBER".equals(candidate)) {
            return "AMBER";
        }
        return "GREEN";
    }

    // -----------------------------------------------------------------------------------
    // Render — JSON / chat
    // -----------------------------------------------------------------------------------

    /** Returns the snapshot as a JSON-friendly nested {@link Map}. Used by the HTTP handler. */
    public Map<String, Object> snapshotAsMap() {
        // Each call produces a new snapshot and fresh maps, so a caller may change the returned
        // map without affecting later calls.
        return toJson(snapshot());
    }

    /** Renders a human-readable chat digest of the snapshot. */
    public String snapshotAsChatDigest() {
        // The digest is built from a single snapshot, so every line in it describes the same
        // moment.
        TopologySnapshot snap = snapshot();
        StringBuilder sb = new StringBuilder();
        sb.append("Cluster mesh status: ").append(snap.health().level()).append('\n');
        sb.append("Coordinator: ")
                .append(snap.mesh().coordinatorName())
                .append(" (priority ")
                .append(snap.mesh().coordinatorPriority())
                .append(")\n");
        sb.append("Nodes: ")
                .append(snap.mesh().nodeCount())
                .append(" (self=")
                .append(snap.mesh().self().nodeId())
                .append(", role=")
                .append(snap.mesh().self().role())
                .append(", epoch=")
                .append(snap.mesh().self().epoch())
                .append(")\n");
        // The Peers heading is left out entirely when there are no peers, as in a single-node
        // mesh.
        if (!snap.mesh().peers().isEmpty()) {
            sb.append("Peers:\n");
            for (NodeView p : snap.mesh().peers()) {
                sb.append("  - ")
                        .append(p.nodeId())
                        .append(" (")
                        .append(p.role())
                        .append(", epoch=")
                        .append(p.epoch())
                        .append(", addr=")
                        .append(p.address())
                        .append(")\n");
            }
        }
        // Only the aggregate counters are printed here; per-agent rows appear only in the JSON
        // form.
        StreamingReplicationSummary st = snap.streamingReplication();
        sb.append("Streaming agents tracked: ")
                .append(st.agentCount())
                .append(" (active=")
                .append(st.activeAgentCount())
                .append(", vector-clock=")
                .append(st.vectorClockAgentCount())
                .append(")\n");
        sb.append("Replication counters: published=")
                .append(st.totalPublished())
                .append(", applied=")
                .append(st.totalApplied())
                .append(", skipped-conflict=")
                .append(st.totalSkippedConflictCount())
                .append(", concurrent=")
                .append(st.totalConcurrentConflictCount())
                .append(", publish-fails=")
                .append(st.totalPublishFailures())
                .append(", apply-fails=")
                .append(st.totalApplyFailures())
                .append('\n');
        // Issues are listed in the order computeHealth added them, each shown as its code in
        // brackets followed by its message.
        if (!snap.health().issues().isEmpty()) {
            sb.append("Issues:\n");
            for (HealthIssue i : snap.health().issues()) {
                sb.append("  - [").append(i.code()).append("] ").append(i.message()).append('\n');
            }
        } else {
            sb.append("Issues: none\n");
        }
        return sb.toString();
    }

    private static Map<String, Object> toJson(TopologySnapshot snap) {
        // LinkedHashMap keeps keys in insertion order, so the serialised JSON has a stable field
        // order from one call to the next.
        Map<String, Object> root = new LinkedHashMap<>();
        // Epoch milliseconds are emitted as a number, not as a formatted time string.
        root.put("generatedAt", snap.generatedAt());
        root.put("mesh", meshToJson(snap.mesh()));
        root.put("streamingReplication", streamingToJson(snap.streamingReplication()));
        root.put("health", healthToJson(snap.health()));
        return root;
    }

    /**
     * Keys are inserted in a fixed order that differs from the order of the Mesh record's
     * components; clients should look fields up by name.
     */
    private static Map<String, Object> meshToJson(Mesh m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("coordinatorName", m.coordinatorName());
        out.put("coordinatorPriority", m.coordinatorPriority());
        out.put("electionActive", m.electionActive());
        out.put("isLeader", m.isLeader());
        out.put("currentEpoch", m.currentEpoch());
        out.put("nodeCount", m.nodeCount());
        out.put("maxPeerEpochDrift", m.maxPeerEpochDrift());
        // Self and peers go through the same nodeToJson, so every node object in the output has
        // the same four keys.
        out.put("self", nodeToJson(m.self()));
        // The list is presized to the peer count, and an empty mesh still emits an empty "peers"
        // array rather than omitting the key.
        List<Map<String, Object>> peers = new ArrayList<>(m.peers().size());
        for (NodeView p : m.peers()) {
            peers.add(nodeToJson(p));
        }
        out.put("peers", peers);
        return out;
    }

    /**
     * Values are copied as they are, so a null address from the coordinator appears as a null
     * entry in the map.
     */
    private static Map<String, Object> nodeToJson(NodeView n) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("nodeId", n.nodeId());
        out.put("address", n.address());
        out.put("role", n.role());
        out.put("epoch", n.epoch());
        return out;
    }

    /**
     * Summary totals come before the per-agent rows, mirroring the order of fields in
     * StreamingReplicationSummary.
     */
    private static Map<String, Object> streamingToJson(StreamingReplicationSummary s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("agentCount", s.agentCount());
        out.put("activeAgentCount", s.activeAgentCount());
        out.put("vectorClockAgentCount", s.vectorClockAgentCount());
        out.put("totalPublished", s.totalPublished());
        out.put("totalDropped", s.totalDropped());
        out.put("totalPublishFailures", s.totalPublishFailures());
        out.put("totalApplied", s.totalApplied());
        out.put("totalSkippedConflictCount", s.totalSkippedConflictCount());
        out.put("totalApplyFailures", s.totalApplyFailures());
        out.put("totalConcurrentConflictCount", s.totalConcurrentConflictCount());
        List<Map<String, Object>> agents = new ArrayList<>(s.agents().size());
        for (AgentReplicationView a : s.agents()) {
            // Each agent row is built as its own map, so rows share no mutable state with one
            // another or with the summary.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("agentName", a.agentName());
            row.put("implementationTag", a.implementationTag());
            row.put("closed", a.closed());
            row.put("active", a.active());
            row.put("publisherTag", a.publisherTag());
            row.put("consumerTag", a.consumerTag());
            row.put("conflictResolverTag", a.conflictResolverTag());
            row.put("publishedCount", a.publishedCount());
            row.put("droppedCount", a.droppedCount());
            row.put("publishFailures", a.publishFailures());
            row.put("appliedCount", a.appliedCount());
            row.put("skippedConflictCount", a.skippedConflictCount());
            row.put("applyFailureCount", a.applyFailureCount());
            // Per-agent concurrentConflictCount is the accept-plus-reject sum computed in
            // buildStreaming, not a separate counter from the registry.
            row.put("concurrentConflictCount", a.concurrentConflictCount());
            agents.add(row);
        }
        out.put("agents", agents);
        return out;
    }

    /**
     * Health is flattened to the level string plus a list of code/message pairs.
     */
    private static Map<String, Object> healthToJson(HealthStatus h) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("level", h.level());
        // An empty issue list still produces an "issues" key holding an empty array, so clients
        // can always iterate over it.
        List<Map<String, Object>> issues = new ArrayList<>(h.issues().size());
        for (HealthIssue i : h.issues()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("code", i.code());
            row.put("message", i.message());
            issues.add(row);
        }
        out.put("issues", issues);
        return out;
    }

    // -----------------------------------------------------------------------------------
    // Records
    // -----------------------------------------------------------------------------------

    /** Full snapshot of the cluster + streaming + health view. */
    public record TopologySnapshot(
            /** Wall-clock millis when the snapshot was composed. */
            long generatedAt,
            /** The cluster mesh — this node plus all currently-reported peers. */
            Mesh mesh,
            /** Aggregated streaming-state-backend replication counters across every agent. */
            StreamingReplicationSummary streamingReplication,
            /** Rolled-up cluster health: {@code GREEN} / {@code AMBER} / {@code RED}. */
            HealthStatus health) {}

    /** Snapshot of the cluster membership as observed at the local node. */
    public record Mesh(
            String coordinatorName,
            int coordinatorPriority,
            boolean isLeader,
            long currentEpoch,
            NodeView self,
            List<NodeView> peers,
            int nodeCount,
            long maxPeerEpochDrift,
            boolean electionActive) {}

    /** View of one cluster member node (local self or a peer). */
    public record NodeView(String nodeId, String address, String role, long epoch) {}

    /** Aggregated streaming-state-backend replication counters across every agent. */
    public record StreamingReplicationSummary(
            int agentCount,
            int activeAgentCount,
            int vectorClockAgentCount,
            long totalPublished,
            long totalDropped,
            long totalPublishFailures,
            long totalApplied,
            long totalSkippedConflictCount,
            long totalApplyFailures,
            long totalConcurrentConflictCount,
            List<AgentReplicationView> agents) {}

    /** Per-agent row inside {@link StreamingReplicationSummary}. */
    public record AgentReplicationView(
            String agentName,
            String implementationTag,
            boolean closed,
            boolean active,
            String publisherTag,
            String consumerTag,
            String conflictResolverTag,
            long publishedCount,
            long droppedCount,
            long publishFailures,
            long appliedCount,
            long skippedConflictCount,
            long applyFailureCount,
            long concurrentConflictCount) {}

    /** Rolled-up cluster health level plus the specific issues that contributed to it. */
    public record HealthStatus(String level, List<HealthIssue> issues) {}

    /** One health-degrading symptom, identified by a code string. */
    public record HealthIssue(String code, String message) {}
}
