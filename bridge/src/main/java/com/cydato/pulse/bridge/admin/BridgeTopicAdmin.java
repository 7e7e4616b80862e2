/*
 * Lists, creates, describes, grows and deletes topics on the event log of the installed context,
 * keeping creation configs in the context's per-topic map. Record counts come from each
 * partition's earliest and latest offsets, and descriptions always report replication factor 1 and
 * a storage label built from the active generation.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.core.engine.EventLog;
import com.cydato.pulse.component.admin.TopicAdmin;
import com.cydato.pulse.component.admin.TopicDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Topic administration on the embedded engine's log. */
final class BridgeTopicAdmin implements TopicAdmin {

    private final AdminBridgeContextSupplier supplier;

    BridgeTopicAdmin(AdminBridgeContextSupplier supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    public List<TopicDescription> listTopics() {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        List<TopicDescription> out = new ArrayList<>();
        // Order follows the key iteration of the map the log returns.
        for (String topic : ctx.eventLog().getTopicPartitions().keySet()) {
            out.add(describe(ctx, topic));
        }
        return out;
    }

    @Override
    public void createTopic(String name, int partitions, int replicationFactor, Map<String, String> configs) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        if (name == null || name.isBlank()) throw new IllegalArgumentException("topic name must not be blank");
        if (partitions < 1) throw new IllegalArgumentException("partitions must be >= 1, was " + partitions);
        // Blank names, fewer than one partition and existing names are all rejected before the log
        // is touched.
        if (ctx.eventLog().topicExists(name)) throw new IllegalArgumentException("Topic already exists: " + name);
        ctx.eventLog().createTopic(name, partitions);
        // Stored as an immutable copy and only when non-empty; a topic without configs describes
        // with an empty map.
        if (configs != null && !configs.isEmpty()) ctx.topicConfigs().put(name, Map.copyOf(configs));
    }

    @Override
    public TopicDescription describeTopic(String name) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        requireTopic(ctx, name);
        return describe(ctx, name);
    }

    @Override
    public void updateTopicPartitions(String name, int desiredPartitions) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        requireTopic(ctx, name);
        int current = ctx.eventLog().getTopicPartitions().get(name);
        // Partitions can only grow: shrinking would drop records and remap keys.
        if (desiredPartitions <= current) {
            throw new IllegalArgumentException("Topic " + name + " has " + current
                    + " partitions; the new count must be larger, was " + desiredPartitions);
        }
        // Growth goes through the log's createTopic with the larger count; e.g. 4 partitions can
        // become 6, but a request for 4 or 3 is refused above.
        ctx.eventLog().createTopic(name, desiredPartitions);
    }

    @Override
    public void deleteTopic(String name, boolean force) {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        requireTopic(ctx, name);
        // Without force any retained record blocks deletion; with force the count is skipped
        // entirely.
        if (!force && totalMessages(ctx.eventLog(), name) > 0) {
            throw new IllegalStateException("Topic " + name + " still holds records; delete with force");
        }
        ctx.eventLog().deleteTopic(name);
        // Drops the stored configs so a topic created again under this name starts without them.
        ctx.topicConfigs().remove(name);
    }

    private static void requireTopic(AdminBridgeContext ctx, String name) {
        if (name == null || !ctx.eventLog().topicExists(name)) {
            throw new IllegalArgumentException("Unknown topic: " + name);
        }
    }

    private static long totalMessages(EventLog log, String topic) {
        long total = 0;
        // A topic absent from the map counts as zero partitions and zero records.
        int partitions = log.getTopicPartitions().getOrDefault(topic, 0);
        for (int p = 0; p < partitions; p++) {
            total += messages(log, topic, p);
        }
        return total;
    }

    private static long messages(EventLog log, String topic, int p) {
        long latest = log.getLatestOffset(topic, p);
        // A negative latest offset means an empty partition; e.g. earliest 3 and latest 9 give 7
        // records.
        return latest < 0 ? 0 : latest + 1 - Math.max(0, log.getEarliestOffset(topic, p));
    }

    private static TopicDescription describe(AdminBridgeContext ctx, String topic) {
        EventLog log = ctx.eventLog();
        int partitions = log.getTopicPartitions().getOrDefault(topic, 0);
        List<TopicDescription.PartitionInfo> infos = new ArrayList<>(partitions);
        long total = 0;
        for (int p = 0; p < partitions; p++) {
            long messages = messages(log, topic, p);
            total += messages;
            infos.add(new TopicDescription.PartitionInfo(p, log.getLatestOffset(topic, p), messages,
                    "generation-" + ctx.activeGeneration()));
        }
        return new TopicDescription(topic, partitions, 1, total, infos,
                ctx.topicConfigs().getOrDefault(topic, Map.of()));
    }
}
