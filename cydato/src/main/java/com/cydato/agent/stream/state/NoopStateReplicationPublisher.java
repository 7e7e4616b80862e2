package com.cydato.agent.stream.state;

import java.util.concurrent.atomic.AtomicLong;

/** Publisher for a single node: records go nowhere and are counted as dropped. */
public final class NoopStateReplicationPublisher implements StateReplicationPublisher {

    private final AtomicLong dropped = new AtomicLong();

    @Override public void publish(StateReplicationRecord record) { dropped.incrementAndGet(); }

    @Override public long publishedCount() { return 0; }

    @Override public long droppedCount() { return dropped.get(); }

    @Override public String name() { return "noop"; }

    @Override public void close() { }
}
