/*
 * Creates, lists, describes and grows physical topics by asking two suppliers for a backend on
 * every call and using the first non-null one: the remote connection's Kafka Admin client first,
 * then the embedded engine's topic-to-partition-count map. Remote calls block on the admin futures
 * and turn ExecutionException and interruption into failed results, empty lists, empty
 * descriptions or false. Embedded calls read getTopicPartitions and add partitions one index at a
 * time through assignPartition. When both suppliers return null, each operation reports
 * unsupported, empty or false. The suppliers are read afresh on each call, so the backend used
 * follows whatever they return at that moment.
 */
package com.cydato.pulse.bridge.dataplane;

import com.cydato.pulse.dataplane.topic.PhysicalTopicAdmin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.CreatePartitionsOptions;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Kafka-style physical topic admin for the bridge.</b>
 *
 * <p>Implements {@link PhysicalTopicAdmin} over whichever data-plane mode is wired,
 * creating topics with the spec's partitions, replication factor and broker configs.</p>
 *
 * <h2>Mode dispatch</h2>
 * <ol>
 *   <li><b>Remote</b> (preferred) — {@link Admin#createTopics} with the spec's broker
 *       configs propagated; idempotent (topic-exists is a quiet no-op).</li>
 *   <li><b>Embedded</b> — {@link EmbeddedStreamFlowEngine}'s
 *       {@code assignPartition(topic, partition)} per partition. Broker-level configs
 *       are not applied in this mode.</li>
 *   <li><b>No-op</b> — neither wired (= dataplane disabled). Returns
 *       {@link TopicProvisionResult#unsupported}; the caller decides what to do.</li>
 * </ol>
 *
 * <h2>Concurrency</h2>
 * <p>Stateless except for the two mode-suppliers.</p>
 */
final class BridgePhysicalTopicAdmin implements PhysicalTopicAdmin {

    private static final Logger LOG = LoggerFactory.getLogger(BridgePhysicalTopicAdmin.class);

    /**
     * Returns null when remote mode is not wired; checked before the embedded supplier in every
     * operation.
     */
    private final Supplier<RemoteStreamFlowConnection> remoteSupplier;
    /**
     * Returns null when embedded mode is not wired; consulted only after the remote supplier
     * returned null.
     */
    private final Supplier<EmbeddedStreamFlowEngine> embeddedSupplier;

    /**
     * The suppliers must be non-null, but a null result from either is the normal signal that its
     * mode is not wired.
     */
    BridgePhysicalTopicAdmin(Supplier<RemoteStreamFlowConnection> remoteSupplier,
                             Supplier<EmbeddedStreamFlowEngine> embeddedSupplier) {
        this.remoteSupplier = Objects.requireNonNull(remoteSupplier, "remoteSupplier");
        this.embeddedSupplier = Objects.requireNonNull(embeddedSupplier, "embeddedSupplier");
    }

    @Override
    public boolean isActive() {
        // Short-circuits: the embedded supplier is not called when a remote connection is present.
        return remoteSupplier.get() != null || embeddedSupplier.get() != null;
    }

    @Override
    public TopicProvisionResult ensureTopic(TopicSpec spec) {
        Objects.requireNonNull(spec, "spec");
        // Remote takes precedence, so when both suppliers return a backend the embedded engine is
        // never touched here.
        RemoteStreamFlowConnection remote = remoteSupplier.get();
        if (remote != null) {
            return ensureRemote(remote, spec);
        }
        EmbeddedStreamFlowEngine embedded = embeddedSupplier.get();
        if (embedded != null) {
            // Embedded engine: call assignPartition per partition.
            boolean known = embedded.engine().getTopicPartitions().containsKey(spec.name());
            // known is captured before the loop so the result can tell existed from created. The
            // loop runs for existing topics too: a spec with 3 partitions assigns indices 0, 1 and
            // 2 either way.
            try {
                for (int p = 0; p < spec.partitions(); p++) {
                    embedded.engine().assignPartition(spec.name(), p);
                }
            } catch (RuntimeException ex) {
                // Returned after any lower partition indices in this loop were already assigned.
                return TopicProvisionResult.failed(spec.name(),
                        "embedded assignPartition failed: " + ex.getMessage());
            }
            return known
                    ? TopicProvisionResult.existed(spec.name())
                    : TopicProvisionResult.created(spec.name());
        }
        return TopicProvisionResult.unsupported(spec.name());
    }

    private TopicProvisionResult ensureRemote(RemoteStreamFlowConnection remote,
                                              TopicSpec spec) {
        Admin admin = remote.admin();
        // The spec's broker configs become topic-level configs on the new topic.
        NewTopic newTopic = new NewTopic(spec.name(), spec.partitions(), (short) spec.rf())
                .configs(spec.brokerConfigs());
        try {
            CreateTopicsResult created = admin.createTopics(List.of(newTopic));
            // Blocks until the broker answers; broker-side errors arrive wrapped in
            // ExecutionException.
            created.all().get();
            LOG.info("Provisioned remote topic '{}' partitions={} rf={} configs={}",
                    spec.name(), spec.partitions(), spec.rf(), spec.brokerConfigs());
            return TopicProvisionResult.created(spec.name());
        } catch (ExecutionException ee) {
            // The exists error can sit deeper in the cause chain, which rootIs walks, so a
            // repeated ensureTopic reports existed instead of failed.
            if (rootIs(ee, TopicExistsException.class)) {
                LOG.debug("Remote topic '{}' already exists — idempotent no-op", spec.name());
                return TopicProvisionResult.existed(spec.name());
            }
            // The wrapped cause carries the broker's message; the wrapper's own message is used
            // only when there is no cause.
            LOG.warn("createTopic '{}' failed: {}", spec.name(),
                    ee.getCause() == null ? ee.getMessage() : ee.getCause().getMessage());
            return TopicProvisionResult.failed(spec.name(),
                    ee.getCause() == null ? ee.getMessage() : ee.getCause().getMessage());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag cleared by the catch so callers up the stack still see
            // it.
            Thread.currentThread().interrupt();
            return TopicProvisionResult.failed(spec.name(), "interrupted");
        } catch (RuntimeException re) {
            return TopicProvisionResult.failed(spec.name(), re.getMessage());
        }
    }

    @Override
    public List<String> listTopics() {
        RemoteStreamFlowConnection remote = remoteSupplier.get();
        if (remote != null) {
            try {
                // Copied into an ArrayList so the caller gets a list instead of the future's set.
                return new ArrayList<>(remote.admin().listTopics().names().get());
            } catch (ExecutionException ee) {
                LOG.warn("listTopics failed: {}", ee.getMessage());
                return List.of();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return List.of();
            }
        }
        EmbeddedStreamFlowEngine embedded = embeddedSupplier.get();
        if (embedded != null) {
            // Topic names are the keys of the embedded partition map.
            return new ArrayList<>(embedded.engine().getTopicPartitions().keySet());
        }
        return List.of();
    }

    @Override
    public Optional<TopicDescription> describeTopic(String physicalTopic) {
        Objects.requireNonNull(physicalTopic, "physicalTopic");
        RemoteStreamFlowConnection remote = remoteSupplier.get();
        if (remote != null) {
            try {
                Map<String, org.apache.kafka.clients.admin.TopicDescription> descs =
                        remote.admin().describeTopics(List.of(physicalTopic)).allTopicNames().get();
                // The result map is keyed by topic name, so a missing entry means no description.
                org.apache.kafka.clients.admin.TopicDescription d = descs.get(physicalTopic);
                if (d == null) {
                    return Optional.empty();
                }
                int partitions = d.partitions().size();
                // RF is uniform across the topic on any healthy cluster; sample partition 0.
                int rf = partitions == 0 ? 0 : d.partitions().get(0).replicas().size();
                return Optional.of(new TopicDescription(physicalTopic, partitions, rf));
            } catch (ExecutionException ee) {
                // An unknown topic is a quiet empty; other failures are logged but also return
                // empty, so callers see no difference.
                if (rootIs(ee, UnknownTopicOrPartitionException.class)) {
                    return Optional.empty();
                }
                LOG.warn("describeTopic '{}' failed: {}", physicalTopic, ee.getMessage());
                return Optional.empty();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return Optional.empty();
            }
        }
        EmbeddedStreamFlowEngine embedded = embeddedSupplier.get();
        if (embedded != null) {
            // A null count means the engine has no such topic.
            Integer parts = embedded.engine().getTopicPartitions().get(physicalTopic);
            if (parts == null) {
                return Optional.empty();
            }
            // Embedded engine has no per-topic RF; report 1.
            return Optional.of(new TopicDescription(physicalTopic, parts, 1));
        }
        return Optional.empty();
    }

    @Override
    public boolean increasePartitions(String physicalTopic, int newPartitionCount) {
        Objects.requireNonNull(physicalTopic, "physicalTopic");
        // Counts below 1 are rejected before any backend is consulted.
        if (newPartitionCount < 1) {
            return false;
        }
        RemoteStreamFlowConnection remote = remoteSupplier.get();
        if (remote != null) {
            // Example: a topic with 4 partitions returns false for a request of 4 or less and
            // grows to 6 for a request of 6. An unknown topic also returns false here.
            Optional<TopicDescription> current = describeTopic(physicalTopic);
            if (current.isEmpty() || current.get().partitions() >= newPartitionCount) {
                return false; // unknown topic or already at/above this count
            }
            try {
                remote.admin().createPartitions(
                        Map.of(physicalTopic, NewPartitions.increaseTo(newPartitionCount)),
                        new CreatePartitionsOptions()).all().get();
                LOG.info("Grew remote topic '{}' to {} partitions", physicalTopic, newPartitionCount);
                return true;
            } catch (ExecutionException ee) {
                LOG.warn("increasePartitions '{}' → {} failed: {}",
                        physicalTopic, newPartitionCount, ee.getMessage());
                return false;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            } catch (RuntimeException re) {
                LOG.warn("increasePartitions '{}' threw: {}", physicalTopic, re.getMessage());
                return false;
            }
        }
        EmbeddedStreamFlowEngine embedded = embeddedSupplier.get();
        if (embedded != null) {
            Integer parts = embedded.engine().getTopicPartitions().get(physicalTopic);
            // Unlike the remote path, an unknown topic counts as 0 partitions, so a request of 3
            // assigns 0, 1 and 2 and returns true.
            int cur = parts == null ? 0 : parts;
            if (cur >= newPartitionCount) {
                return false;
            }
            for (int p = cur; p < newPartitionCount; p++) {
                // Only the missing indices from the current count upward are assigned; any
                // exception from assignPartition reaches the caller.
                embedded.engine().assignPartition(physicalTopic, p);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts at the cause, not the ExecutionException itself, and stops when a cause is null; true
     * if any link is an instance of type.
     */
    private static boolean rootIs(ExecutionException ee, Class<? extends Throwable> type) {
        Throwable t = ee.getCause();
        while (t != null) {
            if (type.isInstance(t)) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
