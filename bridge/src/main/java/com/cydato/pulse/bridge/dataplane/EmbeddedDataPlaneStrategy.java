package com.cydato.pulse.bridge.dataplane;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded mode strategy. Wraps an already-running
 * {@link EmbeddedStreamFlowEngine}; publish goes through the engine's
 * router, subscribe is implemented as a per-handle virtual-thread poll
 * loop that walks partitions and reads via the router's {@code read}.
 *
 * <h3>Why a poll loop (vs. push)</h3>
 *
 * <p>The engine exposes positional reads over its event log. To present a
 * Kafka-shaped consumer abstraction we poll. Records arrive in
 * (partition, offset) order per partition. Trade-off: each idle poll
 * cycle is followed by a short sleep.
 *
 * <h3>Offsets</h3>
 *
 * <p>A subscription tracks a per-(topic, partition) read offset. For a
 * named {@code groupId} the offsets are persisted through the
 * {@link ConsumerGroupStateStore} and resumed when the same group
 * subscribes again; anonymous subscriptions start from offset {@code 0}
 * and are never persisted.
 *
 * <h3>Rebalance callback</h3>
 *
 * <p>Embedded mode has exactly one logical consumer ("self") and assigns
 * every partition to it on subscribe. The rebalance callback fires once
 * with the full topic set so consumers that want the
 * partition-assignment hook still see the contractual call.
 */
final class EmbeddedDataPlaneStrategy implements DataPlaneStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedDataPlaneStrategy.class);

    /** Probe up to this many partitions per topic when scanning for events. */
    private static final int MAX_PARTITION_PROBE = 1024;

    /** Per-poll batch — keeps memory pressure bounded. */
    private static final int MAX_EVENTS_PER_POLL = 500;

    private final EmbeddedStreamFlowEngine engineHolder;
    private final ExecutorService subscriptionExecutor;
    private final Set<EmbeddedSubscription> liveSubscriptions = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Optional routing partitioner — when set, every published event has
     * its {@code partition} field set explicitly to the value the
     * configured {@link KeyPartitioner} resolves for its key. When
     * absent, the engine's default routing applies.
     */
    private final KeyPartitioner partitioner;

    /**
     * Where per-group consumer offsets persist. Defaults to a
     * {@link FileConsumerGroupStateStore}.
     */
    private final ConsumerGroupStateStore groupStateStore;

    EmbeddedDataPlaneStrategy(EmbeddedStreamFlowEngine engineHolder) {
        // Both shorter constructors persist group offsets to a FileConsumerGroupStateStore. A null
        // partitioner leaves partition choice to the engine.
        this(engineHolder, null, new FileConsumerGroupStateStore());
    }

    EmbeddedDataPlaneStrategy(EmbeddedStreamFlowEngine engineHolder,
                              KeyPartitioner partitioner) {
        this(engineHolder, partitioner, new FileConsumerGroupStateStore());
    }

    EmbeddedDataPlaneStrategy(EmbeddedStreamFlowEngine engineHolder,
                              KeyPartitioner partitioner,
                              ConsumerGroupStateStore groupStateStore) {
        this.engineHolder = Objects.requireNonNull(engineHolder, "engineHolder");
        this.partitioner = partitioner;
        this.groupStateStore = Objects.requireNonNull(groupStateStore, "groupStateStore");
        // One virtual thread per subscription. The name counter starts at 0, so threads appear as
        // pulse-bridge-embedded-sub-0, -1, and so on.
        this.subscriptionExecutor = Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("pulse-bridge-embedded-sub-", 0).factory());
    }

    // -------------------------------------------------------------------
    // Identity
    // -------------------------------------------------------------------

    @Override
    public String mode() {
        return "embedded";
    }

    // -------------------------------------------------------------------
    // Publish
    // -------------------------------------------------------------------

    @Override
    public CompletableFuture<PublishedRecord> publish(String topic, String key, byte[] value,
                                                      Map<String, String> headers) {
        // Rejects the call after close() or while the engine is stopped, before any event is
        // built.
        ensureOpen();
        StreamEvent event = buildEvent(topic, key, value, headers);
        return engineHolder.router().publish(event)
                .thenApply(EmbeddedDataPlaneStrategy::toPublishedRecord);
    }

    @Override
    public CompletableFuture<List<PublishedRecord>> publishBatch(String topic, List<Record> records) {
        ensureOpen();
        // Empty input completes immediately without touching the router.
        if (records.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        List<StreamEvent> events = new ArrayList<>(records.size());
        for (Record r : records) {
            events.add(buildEvent(topic, r.key(), r.value(), r.headers()));
        }
        return engineHolder.router().publishBatch(events).thenApply(metas -> {
            List<PublishedRecord> out = new ArrayList<>(metas.size());
            for (EventPublisher.EventMetadata m : metas) {
                out.add(toPublishedRecord(m));
            }
            return out;
        });
    }

    // -------------------------------------------------------------------
    // Subscribe — virtual-thread poll loop
    // -------------------------------------------------------------------

    @Override
    public SubscriptionHandle subscribe(String groupId,
                                        Collection<String> topics,
                                        Consumer<ConsumedRecord> recordHandler,
                                        Consumer<Collection<String>> rebalanceCallback) {
        ensureOpen();
        Objects.requireNonNull(recordHandler, "recordHandler");
        // The LinkedHashSet drops duplicate topics but keeps the caller's order, which is also the
        // polling order. A null collection fails here with a NullPointerException.
        Set<String> topicSet = new LinkedHashSet<>(topics);
        if (topicSet.isEmpty()) {
            throw new IllegalArgumentException("topics must not be empty");
        }
        // anonymous groupId opts out of resume > persist.
        // The id includes a UUID so two anonymous subscriptions never
        // share an id.
        boolean anonymous = (groupId == null);
        String effectiveGroupId = anonymous ? "pulse-bridge-embedded-" + UUID.randomUUID() : groupId;
        EmbeddedSubscription sub = new EmbeddedSubscription(
                effectiveGroupId, topicSet, recordHandler, rebalanceCallback, /*persistent*/ !anonymous);
        // Registered before the task is submitted, so close() on the strategy can reach a
        // subscription whose loop has not started yet.
        liveSubscriptions.add(sub);
        subscriptionExecutor.execute(sub::runPollLoop);
        return sub;
    }

    // -------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------

    @Override
    public void close() {
        // Only the first call proceeds; later calls return immediately.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Each subscription persists its snapshot and interrupts its runner before the executor is
        // shut down.
        for (EmbeddedSubscription sub : liveSubscriptions) {
            sub.close();
        }
        liveSubscriptions.clear();
        subscriptionExecutor.shutdown();
        try {
            // Loops get five seconds to exit on their own. After that, shutdownNow interrupts
            // whatever is still running.
            if (!subscriptionExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                subscriptionExecutor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // Restores the caller's interrupt flag after forcing the shutdown.
            Thread.currentThread().interrupt();
            subscriptionExecutor.shutdownNow();
        }
    }

    // -------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("EmbeddedDataPlaneStrategy is closed");
        }
        if (!engineHolder.isRunning()) {
            throw new IllegalStateException("EmbeddedStreamFlowEngine is not running");
        }
    }

    /**
     * Package-private so the built {@link StreamEvent} (including a
     * pre-populated partition) can be inspected without going through
     * the asynchronous publish.
     */
    StreamEvent buildEvent(String topic, String key, byte[] value, Map<String, String> headers) {
        Objects.requireNonNull(topic, "topic");
        // Null headers become an empty map and a null value becomes an empty payload. A null key
        // passes through; only the topic is required.
        Map<String, String> hdr = (headers == null) ? Map.of() : headers;
        StreamEvent.Builder b = StreamEvent.builder()
                .topic(topic)
                .type("pulse.event")
                .key(key)
                .payload(value == null ? new byte[0] : value)
                .headers(hdr)
                .timestampEpochMillis(System.currentTimeMillis());
        // Pre-populate partition when the configured partitioner has
        // an opinion.
        if (partitioner != null) {
            try {
                int p = partitioner.partitionFor(key, topic);
                // A negative result counts as no opinion and leaves the partition unset.
                if (p >= 0) {
                    b.partition(p);
                }
            } catch (RuntimeException ex) {
                // Defensive: a buggy partitioner must not break
                // the publish path. Log + leave the field unset so the
                // engine falls back to its default routing.
                LOG.debug("KeyPartitioner threw for topic={} key={}: {} — falling back",
                        topic, key, ex.getMessage());
            }
        }
        return b.build();
    }

    private static PublishedRecord toPublishedRecord(EventPublisher.EventMetadata m) {
        return new PublishedRecord(m.topic(), m.partition(), m.offset());
    }

    private record TopicPartition(String topic, int partition) {}

    /**
     * One subscribe()-handle's view. Owns a virtual-thread poll loop
     * driven by {@code runPollLoop}; closed by the {@link SubscriptionHandle}.
     */
    private final class EmbeddedSubscription implements SubscriptionHandle {

        private final String id;
        private final Set<String> topics;
        private final Consumer<ConsumedRecord> handler;
        private final Consumer<Collection<String>> rebalance;
        private final Map<TopicPartition, Long> offsets = new ConcurrentHashMap<>();
        private final AtomicBoolean running = new AtomicBoolean(true);

        /**
         * True when the caller passed a real {@code groupId} (not anonymous).
         * Anonymous handles skip both resume and persist.
         */
        private final boolean persistent;

        /** Stable id for this handle's lifetime — written into every snapshot. */
        private final String memberId;

        /** Generation counter; resumed from the snapshot and bumped once when the poll loop starts. */
        private long generation;

        private volatile Thread runner;

        EmbeddedSubscription(String id, Set<String> topics, Consumer<ConsumedRecord> handler,
                             Consumer<Collection<String>> rebalance, boolean persistent) {
            this.id = id;
            this.topics = topics;
            this.handler = handler;
            this.rebalance = rebalance;
            this.persistent = persistent;
            // Generated fresh for each handle, so two handles resuming the same group write
            // different member ids.
            this.memberId = "pulse-bridge-embedded-member-" + UUID.randomUUID();
            // Resume the last persisted offsets + generation, scoped to the
            // topic set this handle cares about. Entries for other topics
            // are skipped.
            this.generation = 0L;
            if (persistent) {
                // Only offsets for this handle's topics are kept. Later saves write only this map,
                // so offsets stored for other topics are not carried into the next snapshot.
                Optional<ConsumerGroupSnapshot> resumed = EmbeddedDataPlaneStrategy.this.groupStateStore.load(id);
                if (resumed.isPresent()) {
                    ConsumerGroupSnapshot snap = resumed.get();
                    for (Map.Entry<ConsumerGroupSnapshot.TopicPartitionKey, Long> e : snap.partitionOffsets().entrySet()) {
                        ConsumerGroupSnapshot.TopicPartitionKey k = e.getKey();
                        if (topics.contains(k.topic())) {
                            offsets.put(new TopicPartition(k.topic(), k.partition()), e.getValue());
                        }
                    }
                    this.generation = snap.generation();
                    LOG.info("EmbeddedDataPlaneStrategy: resumed groupId={} from snapshot generation={} partitions={}",
                            id, snap.generation(), snap.partitionOffsets().size());
                }
            }
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public boolean isActive() {
            return running.get();
        }

        @Override
        public void close() {
            if (!running.compareAndSet(true, false)) {
                return;
            }
            liveSubscriptions.remove(this);
            // Persist before interrupting the runner.
            persistSnapshot();
            // close() may run before runPollLoop assigns runner. In that case the loop stops at
            // its next running check, without an interrupt.
            Thread t = runner;
            if (t != null) {
                t.interrupt();
            }
        }

        void runPollLoop() {
            runner = Thread.currentThread();
            if (rebalance != null) {
                try {
                    // The callback gets a copy of the topic set, so any changes it makes do not
                    // alter what is polled. If it throws, the exception is logged and polling
                    // still starts.
                    rebalance.accept(new ArrayList<>(topics));
                } catch (RuntimeException ex) {
                    LOG.warn("rebalance callback threw on subscription {}", id, ex);
                }
            }
            // Bump the generation so this run's snapshots are
            // distinguishable from the resumed one.
            if (persistent) {
                // Example: a snapshot resumed at generation 3 becomes 4 here. That value is saved
                // at once, before any record is polled.
                generation++;
                persistSnapshot();
            }
            try {
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    boolean delivered = pollOnce();
                    // The loop sleeps only after a full pass with no deliveries. While records
                    // keep arriving it does not pause.
                    if (!delivered) {
                        // No-work backoff — keeps CPU bounded.
                        try {
                            Thread.sleep(Duration.ofMillis(2));
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            } finally {
                // Marks the handle inactive however the loop ends, including by interrupt or by a
                // thrown error.
                running.set(false);
            }
        }

        /** Scans every subscribed topic/partition once. Returns true if any record was delivered. */
        private boolean pollOnce() {
            boolean any = false;
            boolean offsetsAdvanced = false;
            for (String topic : topics) {
                // Partitions are probed from 0 upward and assumed contiguous. The first partition
                // without a log ends the scan for that topic, and at most 1024 are checked.
                for (int partition = 0; partition < MAX_PARTITION_PROBE; partition++) {
                    long latest = engineHolder.router().getLatestOffset(topic, partition);
                    if (latest < 0) {
                        // No log for this partition; stop probing further partitions.
                        break;
                    }
                    TopicPartition tp = new TopicPartition(topic, partition);
                    long offset = offsets.getOrDefault(tp, 0L);
                    // Stored offsets are next-to-read, so a caught-up partition holds latest + 1.
                    // Example: latest 9, last delivered 9, stored 10, so the partition is skipped.
                    if (offset > latest) {
                        continue;
                    }
                    // At most 500 events are read per partition per pass.
                    List<StreamEvent> events = engineHolder.router()
                            .read(topic, partition, offset, MAX_EVENTS_PER_POLL);
                    if (events.isEmpty()) {
                        continue;
                    }
                    long lastOffset = -1L;
                    for (StreamEvent e : events) {
                        if (!running.get()) {
                            // Stopping mid-batch leaves this partition's offset unchanged. Events
                            // already handed over from this batch are read again by a later
                            // resume.
                            return any;
                        }
                        try {
                            // A throwing handler does not stop delivery. The offset still advances
                            // past that record, so it is not redelivered.
                            handler.accept(toConsumed(e));
                        } catch (RuntimeException ex) {
                            LOG.warn("record handler threw on subscription {}", id, ex);
                        }
                        lastOffset = e.getOffset();
                    }
                    // Stays -1 only if no event in the batch carried an offset of 0 or more.
                    if (lastOffset >= 0) {
                        offsets.put(tp, lastOffset + 1);
                        offsetsAdvanced = true;
                    }
                    any = true;
                }
            }
            // Persist once per poll iteration that advanced offsets,
            // rather than per record.
            if (offsetsAdvanced) {
                persistSnapshot();
            }
            return any;
        }

        /** Build a wire snapshot and persist it. No-op for anonymous handles. */
        private void persistSnapshot() {
            if (!persistent) {
                return;
            }
            // offsets is a ConcurrentHashMap, so copying it while the runner or close() updates it
            // does not throw. The copy may mix values from before and after a concurrent update.
            Map<ConsumerGroupSnapshot.TopicPartitionKey, Long> wire = new HashMap<>(offsets.size());
            for (Map.Entry<TopicPartition, Long> e : offsets.entrySet()) {
                wire.put(new ConsumerGroupSnapshot.TopicPartitionKey(e.getKey().topic(), e.getKey().partition()),
                        e.getValue());
            }
            ConsumerGroupSnapshot snapshot = new ConsumerGroupSnapshot(
                    id, memberId, topics, wire, generation, System.currentTimeMillis());
            try {
                // Called from both the poll thread and the closing thread, so the store may
                // receive saves for the same group from either.
                EmbeddedDataPlaneStrategy.this.groupStateStore.save(id, snapshot);
            } catch (RuntimeException ex) {
                // A save failure must not abort the poll loop or block the close.
                LOG.warn("EmbeddedDataPlaneStrategy: persistSnapshot failed for groupId={}: {}",
                        id, ex.getMessage());
            }
        }

        private ConsumedRecord toConsumed(StreamEvent e) {
            return new ConsumedRecord(
                    e.getTopic(),
                    e.getPartition(),
                    e.getOffset(),
                    e.getKey(),
                    e.getPayload(),
                    e.getHeaders() == null ? Map.of() : e.getHeaders(),
                    e.getTimestampEpochMillis());
        }
    }
}
