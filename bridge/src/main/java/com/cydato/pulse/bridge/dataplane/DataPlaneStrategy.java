package com.cydato.pulse.bridge.dataplane;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Pluggable data-plane strategy interface.
 *
 * <h2>Why this exists</h2>
 * <p>Bridge consumers should not have to branch on the deployment mode - they call
 * {@code publish(...)} and the strategy picks the realisation: a remote StreamFlow cluster
 * for the shared-cluster case, or an {@link EmbeddedStreamFlowEngine} for the embedded
 * case. The implementations share this API so they can be swapped at startup.</p>
 */
public interface DataPlaneStrategy extends AutoCloseable {

    /** Mode identifier exposed for diagnostics - e.g. "remote" or "embedded". */
    String mode();

    /** Publish a single record. Returns a future that completes once acknowledged. */
    CompletableFuture<PublishedRecord> publish(String topic, String key, byte[] value,
                                              Map<String, String> headers);

    /**
     * Publish a batch. Implementations should preserve per-key ordering when the same key
     * routes to the same partition.
     */
    CompletableFuture<List<PublishedRecord>> publishBatch(String topic, List<Record> records);

    /**
     * Subscribe to {@code topics} for the given {@code subscriberId}. The handler is invoked
     * per consumed record. The returned handle is closeable; closing it cancels
     * the subscription. The {@code rebalanceListener} receives the reassigned topics.
     */
    SubscriptionHandle subscribe(String subscriberId,
                                 Collection<String> topics,
                                 Consumer<ConsumedRecord> recordHandler,
                                 Consumer<Collection<String>> rebalanceListener);

    /**
     * Subscribe as a member of consumer group {@code groupId} using a pool of
     * {@code poolSize} consumers.
     *
     * <p>Default implementation returns the inert {@link GroupSubscriptionHandle#NOOP};
     * strategies that support group subscriptions override.</p>
     */
    default GroupSubscriptionHandle subscribeGroup(Set<String> topics,
        String groupId, int poolSize, Consumer<ConsumedRecord> recordHandler) {
        // The handler is never invoked and groupId/poolSize are ignored. Callers can detect this
        // through isActive() returning false.
        return GroupSubscriptionHandle.NOOP;
    }

    /** Release any held resources. */
    @Override
    void close();

    /** Producer input record. */
    record Record(String key, byte[] value, Map<String, String> headers) {}

    /**
     * Handle for an active consumer-group subscription. Extends {@link SubscriptionHandle}
     * so callers that only know about the base interface still work.
     */
    interface GroupSubscriptionHandle extends SubscriptionHandle {

        /** Inert no-op handle returned by the default {@code subscribeGroup} impl. */
        GroupSubscriptionHandle NOOP = new GroupSubscriptionHandle() {
            // Shared singleton across all callers, so it holds no per-subscription state.
            @Override public String id() { return "noop-group"; }
            @Override public boolean isActive() { return false; }
            // Closing is a no-op, so repeated close() calls on the shared instance are harmless.
            @Override public void close() {}
            // Topic updates are discarded; the handle stays inactive.
            @Override public void updateTopics(Set<String> topics) {}
        };

        /** Replace the topic set of the live subscription. */
        void updateTopics(Set<String> topics);
    }
}
