package com.cydato.pulse.bridge.state;

import com.cydato.sdk.StreamFlowClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap holder that bridges the embedded-server
 * <strong>ambient</strong> {@link StreamFlowClient} into the
 * state-replication pair.
 *
 * <p>{@link MeshStateReplicationPublisher} and
 * {@link MeshStateReplicationConsumer} consult this single static holder
 * through their default suppliers when they first need a producer or
 * consumer.
 *
 * <h3>Caller responsibility</h3>
 *
 * <p>The host wiring calls
 * {@link #onClientReady(StreamFlowClient)} once the embedded server's
 * SDK client is bound. Without an attached client the publisher drops
 * records and the consumer skips replay and does not start.
 */
public final class StateReplicationBridgeBootstrap {

    private static final Logger LOG = LoggerFactory.getLogger(StateReplicationBridgeBootstrap.class);

    private static StreamFlowClient client;

    private StateReplicationBridgeBootstrap() {
        // static holder — never instantiate
    }

    /**
     * Bind the embedded server's ambient SDK client. Idempotent — a
     * re-call with the same instance is a no-op; a re-call with a new
     * instance swaps the binding (the previous one is <strong>not</strong>
     * closed; that's the caller's responsibility).
     *
     * @param c the produced SDK client; {@code null} is ignored
     */
    public static synchronized void onClientReady(StreamFlowClient c) {
        if (c == null) {
            return;
        }
        if (client == c) {
            return;
        }
        client = c;
        LOG.info("StateReplicationBridge attached to embedded StreamFlow client");
    }

    /** Read the currently-bound client; may be {@code null} before {@link #onClientReady}. */
    static synchronized StreamFlowClient currentClient() {
        return client;
    }

    /** Clear the held client. */
    public static synchronized void reset() {
        if (client != null) {
            LOG.info("StateReplicationBridge detached");
        }
        client = null;
    }

    /** Test-only — bind a stub client without booting a real broker. */
    static synchronized void attachForTests(StreamFlowClient c) {
        onClientReady(c);
    }
}
