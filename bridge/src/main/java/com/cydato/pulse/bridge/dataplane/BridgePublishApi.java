package com.cydato.pulse.bridge.dataplane;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * <b>The publish + subscribe surface, abstracted over Remote / Embedded modes.</b>
 *
 * <p>Implementations back either a shared StreamFlow cluster or a local engine, so callers
 * can use one mode-agnostic API.</p>
 *
 * <p>The {@link #subscribe} surface returns a {@link SubscriptionHandle} that is closed to
 * end the subscription and release whatever resources it holds.</p>
 */
public interface BridgePublishApi {

    /**
     * Publish a single record to {@code topic} and return its assignment coordinates.
     * Failures complete the returned future exceptionally.
     */
    CompletableFuture<PublishedRecord> publish(String topic, String key, byte[] value,
                                               Map<String, String> headers);

    /** Batch publish of {@code records} to {@code topic}. */
    CompletableFuture<List<PublishedRecord>> publishBatch(String topic,
                                                         List<DataPlaneStrategy.Record> records);

    /**
     * Subscribe to {@code topics} with a per-record handler and a rebalance listener.
     */
    SubscriptionHandle subscribe(String subscriberId,
                                 Collection<String> topics,
                                 Consumer<ConsumedRecord> recordHandler,
                                 Consumer<Collection<String>> rebalanceListener);
}
