package com.cydato.sdk;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.EventReader;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-facing handle on a StreamFlow engine. {@link #embedded} binds it to an in-process
 * engine; producers and consumers it hands out are closed with it.
 */
public final class StreamFlowClient implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(StreamFlowClient.class);

    private final EventPublisher publisher;
    private final EventReader reader;
    private final EventLog log;
    private final List<AutoCloseable> handedOut = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private StreamFlowClient(EventPublisher publisher, EventReader reader, EventLog log) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.reader = Objects.requireNonNull(reader, "reader");
        this.log = Objects.requireNonNull(log, "log");
    }

    /** A client over an engine running in this JVM. */
    public static StreamFlowClient embedded(EventPublisher publisher, EventReader reader, EventLog log) {
        return new StreamFlowClient(publisher, reader, log);
    }

    public StreamFlowProducer producer() {
        ensureOpen();
        StreamFlowProducer p = new StreamFlowProducer(publisher);
        handedOut.add(p);
        return p;
    }

    public StreamFlowConsumer consumer() {
        ensureOpen();
        StreamFlowConsumer c = new StreamFlowConsumer(reader, log);
        handedOut.add(c);
        return c;
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("StreamFlowClient is closed");
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        for (AutoCloseable c : handedOut) {
            try {
                c.close();
            } catch (Exception ex) {
                LOG.warn("close of {} threw: {}", c.getClass().getSimpleName(), ex.getMessage());
            }
        }
        handedOut.clear();
    }
}
