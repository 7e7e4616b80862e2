package com.cydato.pulse.bridge.dataplane;

import com.cydato.sdk.RecordMetadata;
import com.cydato.sdk.StreamFlowRecord;
import com.cydato.sdk.nativeclient.NativeClusterGroupConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data plane over the native transport, via the connection's shared producer
 * and per-group {@link NativeClusterGroupConsumer}s (see
 * {@link NativeStreamFlowConnection}).
 *
 * <ul>
 *   <li>{@link #publish} completes its future from the producer's send result
 *       (carrying the broker-assigned offset).</li>
 *   <li>Record headers are not carried by the native data plane.
 *       {@link #publish} therefore warns (once) on a non-empty {@code headers}
 *       map and drops them. If callers need metadata they must encode it in the
 *       value body.</li>
 *   <li>Consumption is a native consumer-group poll loop. Commits are
 *       synchronous, once per polled batch; {@code onRebalance} fires when the
 *       assigned partition set changes. {@code groupId} may be {@code null}
 *       (a minted group id is used internally).</li>
 * </ul>
 */
final class NativeDataPlaneStrategy implements DataPlaneStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(NativeDataPlaneStrategy.class);

    /** Idle backoff when a poll returns no records. */
    private static final long IDLE_BACKOFF_MS = 20L;

    private final NativeStreamFlowConnection connection;
    private final ExecutorService subscriptionExecutor;
    private final Set<NativeSubscription> liveSubscriptions = ConcurrentHashMap.newKeySet();
    private final Set<NativeGroupSubscription> liveGroupSubscriptions = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /** Logs the dropped-headers warning at most once per strategy instance. */
    private final AtomicBoolean headerDropWarned = new AtomicBoolean(false);

    NativeDataPlaneStrategy(NativeStreamFlowConnection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
        // There is one virtual thread per subscription and per pool member, so blocking polls and
        // sleeps do not tie up platform threads.
        this.subscriptionExecutor = Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("pulse-bridge-native-sub-", 0).factory());
    }

    private static ConsumedRecord toConsumed(StreamFlowRecord r) {
        // Null headers become an empty map, so a ConsumedRecord built here never carries null
        // headers.
        return new ConsumedRecord(
                r.topic(), r.partition(), r.offset(), r.key(), r.value(),
                r.headers() == null ? Map.of() : r.headers(), r.timestamp());
    }

    @Override
    public String mode() {
        return "remote-native";
    }

    @Override
    public CompletableFuture<PublishedRecord> publish(String topic, String key, byte[] value,
                                                      Map<String, String> headers) {
        ensureOpen();
        // compareAndSet lets exactly one caller log. Headers dropped after that go unlogged.
        if (headers != null && !headers.isEmpty() && headerDropWarned.compareAndSet(false, true)) {
            LOG.warn("native data plane does not carry record headers; {} header(s) dropped "
                    + "(first seen on topic={}). Encode header metadata into the payload if needed.",
                    headers.size(), topic);
        }
        CompletableFuture<PublishedRecord> future = new CompletableFuture<>();
        // send may throw before returning a future. That failure also goes through the returned
        // future, so callers see one failure path.
        try {
            // Propagate the send result (or failure) into the returned future.
            connection.producer().send(topic, key, value).whenComplete((meta, ex) -> {
                if (ex != null) {
                    future.completeExceptionally(ex);
                } else {
                    future.complete(toPublished(meta));
                }
            });
        } catch (RuntimeException ex) {
            future.completeExceptionally(ex);
        }
        return future;
    }

    @Override
    public CompletableFuture<List<PublishedRecord>> publishBatch(String topic, List<Record> records) {
        ensureOpen();
        if (records.isEmpty()) {
            return CompletableFuture.completedFuture(List.of());
        }
        List<CompletableFuture<PublishedRecord>> futures = new ArrayList<>(records.size());
        for (Record r : records) {
            futures.add(publish(topic, r.key(), r.value(), r.headers()));
        }
        // One failed send fails the combined future, but the other sends have already gone out.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(v -> {
                    List<PublishedRecord> out = new ArrayList<>(futures.size());
                    for (CompletableFuture<PublishedRecord> f : futures) {
                        // join cannot block here because allOf has already completed every future.
                        out.add(f.join());
                    }
                    return out;
                });
    }

    @Override
    public SubscriptionHandle subscribe(String groupId, Collection<String> topics,
                                        Consumer<ConsumedRecord> recordHandler,
                                        Consumer<Collection<String>> rebalanceCallback) {
        ensureOpen();
        Objects.requireNonNull(recordHandler, "recordHandler");
        // The copy also drops duplicates while keeping order. A null collection throws
        // NullPointerException.
        Set<String> snapshot = new LinkedHashSet<>(topics);
        if (snapshot.isEmpty()) {
            throw new IllegalArgumentException("topics must not be empty");
        }
        // A null group id → minted group id, so subscribe() still delivers with
        // no declared group and the consumer is never built with null.
        String effectiveGroup = (groupId == null) ? "pulse-bridge-native-" + UUID.randomUUID() : groupId;
        NativeClusterGroupConsumer consumer = connection.buildConsumer(effectiveGroup);
        NativeSubscription sub = new NativeSubscription(
                effectiveGroup, snapshot, consumer, recordHandler, rebalanceCallback);
        // Registered before the loop starts so that close() during startup still reaches this
        // subscription.
        liveSubscriptions.add(sub);
        try {
            subscriptionExecutor.execute(sub::runPollLoop);
        } catch (java.util.concurrent.RejectedExecutionException ex) {
            // The strategy was closed concurrently; the loop will never run, so release here.
            sub.close();
            try {
                consumer.close();
            } catch (RuntimeException closeEx) {
                LOG.debug("native consumer.close threw", closeEx);
            }
            throw ex;
        }
        return sub;
    }

    @Override
    public GroupSubscriptionHandle subscribeGroup(Set<String> topics, String groupId, int poolSize,
                                                  Consumer<ConsumedRecord> recordHandler) {
        ensureOpen();
        Objects.requireNonNull(recordHandler, "recordHandler");
        Set<String> snapshot = new LinkedHashSet<>(topics);
        if (snapshot.isEmpty()) {
            throw new IllegalArgumentException("topics must not be empty");
        }
        // A pool size of zero or less still starts one member.
        int k = Math.max(1, poolSize);
        // Unlike subscribe, a blank id is also replaced with a minted one here.
        String effectiveGroup = (groupId == null || groupId.isBlank())
                ? "pulse-bridge-native-grp-" + UUID.randomUUID()
                : groupId;
        NativeGroupSubscription sub = new NativeGroupSubscription(effectiveGroup, snapshot, k, recordHandler);
        // Registered before start so that close() reaches the pool even while members are
        // starting.
        liveGroupSubscriptions.add(sub);
        try {
            sub.start();
        } catch (java.util.concurrent.RejectedExecutionException ex) {
            // The strategy was closed concurrently; stop the members that did start.
            sub.close();
            throw ex;
        }
        LOG.info("native data plane opened consumer-group POOL group={} members={} topics={}",
                effectiveGroup, k, snapshot.size());
        return sub;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Subscriptions remove themselves from the set during this iteration, which the concurrent
        // key set allows.
        for (NativeSubscription sub : liveSubscriptions) {
            sub.close();
        }
        liveSubscriptions.clear();
        for (NativeGroupSubscription sub : liveGroupSubscriptions) {
            sub.close();
        }
        liveGroupSubscriptions.clear();
        // Loops exit on their own once close flips running. awaitTermination gives them 10 s, then
        // shutdownNow interrupts any sleeps still pending.
        subscriptionExecutor.shutdown();
        try {
            if (!subscriptionExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                subscriptionExecutor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            subscriptionExecutor.shutdownNow();
        }
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("NativeDataPlaneStrategy is closed");
        }
    }

    private static PublishedRecord toPublished(RecordMetadata meta) {
        return new PublishedRecord(meta.topic(), meta.partition(), meta.offset());
    }

    /**
     * Live subscription. Owns its {@link NativeClusterGroupConsumer} and runs the
     * poll loop on {@link #subscriptionExecutor} until {@link #close()} flips the
     * {@link #running} flag, then closes the consumer.
     */
    private final class NativeSubscription implements SubscriptionHandle {
        private final String id;
        private final Set<String> topics;
        private final NativeClusterGroupConsumer consumer;
        private final Consumer<ConsumedRecord> handler;
        private final Consumer<Collection<String>> rebalance;
        private final AtomicBoolean running = new AtomicBoolean(true);
        /** Last assignment seen, to fire onRebalance only when it changes. */
        private Set<Integer> lastAssignment = null;

        NativeSubscription(String id, Set<String> topics, NativeClusterGroupConsumer consumer,
                           Consumer<ConsumedRecord> handler, Consumer<Collection<String>> rebalance) {
            this.id = id;
            this.topics = topics;
            this.consumer = consumer;
            this.handler = handler;
            this.rebalance = rebalance;
        }

        @Override public String id() { return id; }

        @Override public boolean isActive() { return running.get(); }

        @Override
        public void close() {
            // This only flips the flag. The consumer is closed by the poll-loop thread in its
            // finally, after the current poll or sleep ends.
            if (!running.compareAndSet(true, false)) {
                return;
            }
            liveSubscriptions.remove(this);
        }

        /** The poll loop — runs on a virtual thread (see {@link #subscribe}). */
        void runPollLoop() {
            try {
                // This is inside the try so a failed subscribe still reaches the finally that
                // closes the consumer.
                consumer.subscribe(topics.toArray(String[]::new));
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    List<StreamFlowRecord> records = consumer.poll();
                    // Fire rebalance when the assigned-partition set changed since
                    // the last poll.
                    maybeFireRebalance();
                    // The assignment is checked before the empty-batch skip so that changes are
                    // also seen on idle polls.
                    if (records.isEmpty()) {
                        Thread.sleep(IDLE_BACKOFF_MS);
                        continue;
                    }
                    for (StreamFlowRecord r : records) {
                        // On close the rest of the batch is left uncommitted, and the finally
                        // closes the consumer.
                        if (!running.get()) {
                            return;
                        }
                        try {
                            handler.accept(toConsumed(r));
                        } catch (RuntimeException ex) {
                            LOG.warn("record handler threw on subscription {}", id, ex);
                        }
                    }
                    // Synchronous commit of the delivered batch.
                    try {
                        consumer.commitSync();
                    } catch (RuntimeException ex) {
                        LOG.warn("native commitSync threw on subscription {}", id, ex);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException ex) {
                LOG.warn("native poll loop exited unexpectedly on subscription {}", id, ex);
            } finally {
                // This marks the handle inactive even when the loop ended through an exception.
                running.set(false);
                try {
                    consumer.close();
                } catch (RuntimeException ex) {
                    LOG.debug("native consumer.close threw", ex);
                }
            }
        }

        private void maybeFireRebalance() {
            if (rebalance == null) {
                return;
            }
            Set<Integer> current = new LinkedHashSet<>();
            for (int[] p : consumer.assignedPartitions()) {
                if (p.length > 0) {
                    current.add(p[0]);
                }
            }
            // Empty assignments never fire and leave lastAssignment unchanged. {0,1} → {0,1,2}
            // fires, {0,1,2} → {} does not, and a later return to {0,1,2} does not fire again.
            // Only the first element of each entry is compared.
            if (!current.isEmpty() && !current.equals(lastAssignment)) {
                // lastAssignment is read and written only on the poll-loop thread, so it needs no
                // synchronisation.
                lastAssignment = current;
                try {
                    // The callback receives the subscribed topics, not the assigned partitions.
                    rebalance.accept(new LinkedHashSet<>(topics));
                } catch (RuntimeException ex) {
                    LOG.warn("rebalance callback threw on subscription {}", id, ex);
                }
            }
        }
    }

    /**
     * Live consumer-group POOL — {@code k} group consumers sharing ONE
     * {@code groupId}; partitions are divided among them by the consumers' own
     * group membership. Each member is a {@link NativeClusterGroupConsumer} on its
     * own subscription executor thread; all members subscribe the SAME topics
     * under the SAME {@code groupId}.
     *
     * <h2>Incremental subscription</h2>
     * {@link #updateTopics} swaps the desired topic set and bumps {@code topicEpoch}.
     * Each member re-{@code subscribe}s (closing its old consumer, then building +
     * subscribing a fresh one) on its next loop tick. Offsets are committed
     * synchronously per batch.
     *
     * <h2>Empty polls</h2>
     * A poll that returns an empty batch makes the member idle briefly and re-poll.
     */
    private final class NativeGroupSubscription implements GroupSubscriptionHandle {
        private final String id;
        private final int poolSize;
        private final Consumer<ConsumedRecord> handler;
        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Declared volatile because member threads read it in resubscribe while updateTopics
         * replaces it.
         */
        private volatile Set<String> desiredTopics;
        /** Bumped by {@link #updateTopics}; each member resubscribes when it changes. */
        private final AtomicLong topicEpoch = new AtomicLong(0);
        /** Member loops still running; the pool turns inactive when it reaches zero. */
        private final AtomicInteger liveMembers = new AtomicInteger();

        NativeGroupSubscription(String id, Set<String> initialTopics, int poolSize,
                                Consumer<ConsumedRecord> handler) {
            this.id = id;
            this.desiredTopics = Set.copyOf(initialTopics);
            this.poolSize = poolSize;
            this.handler = handler;
        }

        /** Start {@code poolSize} member threads. */
        void start() {
            liveMembers.set(poolSize);
            for (int i = 0; i < poolSize; i++) {
                final int member = i;
                subscriptionExecutor.execute(() -> runMemberLoop(member));
            }
        }

        @Override public String id() { return id; }

        @Override public boolean isActive() { return running.get(); }

        @Override
        public void updateTopics(Set<String> topics) {
            if (!running.get() || topics == null) {
                return;
            }
            // Set.copyOf rejects null elements with NullPointerException.
            Set<String> next = Set.copyOf(topics);
            // An empty set is ignored. An equal set does not bump the epoch or force resubscribes.
            if (next.isEmpty() || next.equals(desiredTopics)) {
                return;
            }
            // The topic set is written before the epoch bump, so a member that sees the new epoch
            // also reads the new topics in resubscribe. In the reverse order a member could apply
            // the new epoch with the old set and not resubscribe again.
            desiredTopics = next;
            // Bump the epoch; each member resubscribes (closes old consumer + builds a
            // fresh one) on its next tick.
            topicEpoch.incrementAndGet();
            LOG.info("native consumer-group POOL group={} topics updated → {} topic(s) (rebalance)",
                    id, next.size());
        }

        @Override
        public void close() {
            if (!running.compareAndSet(true, false)) {
                return;
            }
            // This only flips the flag. Each member closes its own consumer once it sees the
            // change.
            liveGroupSubscriptions.remove(this);
        }

        /** One member's poll loop — runs on a virtual thread. */
        private void runMemberLoop(int member) {
            NativeClusterGroupConsumer consumer = null;
            // This is only a sentinel, because consumer == null already forces the first
            // subscribe.
            long appliedEpoch = Long.MIN_VALUE;
            try {
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    // The epoch is read before resubscribing. If updateTopics runs during the
                    // swap, appliedEpoch stays behind and the next tick resubscribes again.
                    long epoch = topicEpoch.get();
                    // If building or subscribing throws, the RuntimeException handler ends this
                    // member for good, and start() does not replace it.
                    if (consumer == null || epoch != appliedEpoch) {
                        // (Re)subscribe on first tick or when the topic set changed.
                        consumer = resubscribe(consumer, member);
                        appliedEpoch = epoch;
                    }
                    List<StreamFlowRecord> records = consumer.poll();
                    if (records.isEmpty()) {
                        Thread.sleep(IDLE_BACKOFF_MS);
                        continue;
                    }
                    for (StreamFlowRecord r : records) {
                        if (!running.get()) {
                            return;
                        }
                        try {
                            handler.accept(toConsumed(r));
                        } catch (RuntimeException ex) {
                            LOG.warn("record handler threw on group {} member {}", id, member, ex);
                        }
                    }
                    // Synchronous commit of the delivered batch.
                    try {
                        consumer.commitSync();
                    } catch (RuntimeException ex) {
                        LOG.warn("native commitSync threw on group {} member {}", id, member, ex);
                    }
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException ex) {
                LOG.warn("native group poll loop exited unexpectedly on group {} member {}",
                        id, member, ex);
            } finally {
                if (liveMembers.decrementAndGet() <= 0) {
                    running.set(false);
                }
                // The consumer is null here when the first resubscribe threw before one was built.
                if (consumer != null) {
                    try {
                        consumer.close();
                    } catch (RuntimeException ex) {
                        LOG.debug("native group consumer.close threw on group {} member {}",
                                id, member, ex);
                    }
                }
            }
        }

        private NativeClusterGroupConsumer resubscribe(NativeClusterGroupConsumer old, int member) {
            // The old consumer is closed before the new one is built, so this member briefly holds
            // no group membership.
            if (old != null) {
                try {
                    old.close();
                } catch (RuntimeException ex) {
                    LOG.debug("native group consumer.close (resubscribe) threw on group {} member {}",
                            id, member, ex);
                }
            }
            Set<String> topics = desiredTopics;
            // Every member builds with the same group id, so the consumers' own group membership
            // splits partitions among them.
            NativeClusterGroupConsumer fresh = connection.buildConsumer(id);
            try {
                fresh.subscribe(topics.toArray(String[]::new));
            } catch (RuntimeException ex) {
                try {
                    fresh.close();
                } catch (RuntimeException closeEx) {
                    ex.addSuppressed(closeEx);
                }
                throw ex;
            }
            return fresh;
        }
    }
}
