/*
 * Wraps one SourceConnector with an atomic running flag, so connector.start and connector.stop are
 * each called only on a real state change, even under repeated or concurrent calls. close always
 * stops first and then closes the connector. Mount ids come from newId.
 */
package com.cydato.pulse.component.source;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime container for one running {@link SourceConnector} instance
 * pinned to a pipeline input topic.
 *
 * <p>Managed by {@link PulseSourceMountManager}. One mount = one
 * connector + one output topic.
 */
public final class SourceMount implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SourceMount.class);

    private final String id;
    private final String label;
    private final String outputTopic;
    private final SourceConnector connector;
    /**
     * Set just before connector.start and cleared by stop or by a failed start; isRunning reads
     * it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public SourceMount(String id,
                       String label,
                       String outputTopic,
                       SourceConnector connector) {
        this.id          = Objects.requireNonNull(id, "id");
        this.label       = Objects.requireNonNull(label, "label");
        this.outputTopic  = Objects.requireNonNull(outputTopic, "outputTopic");
        this.connector   = Objects.requireNonNull(connector, "connector");
    }

    public String id()              { return id; }
    public String label()            { return label; }
    public String outputTopic()      { return outputTopic; }
    /**
     * Delegates on every call instead of caching the value.
     */
    public String connectorType()   { return connector.connectorType(); }
    public boolean isRunning()        { return running.get(); }

    public void start() throws Exception {
        // compareAndSet makes a repeated start a no-op. The flag is set before connector.start and
        // cleared again if that call throws.
        if (running.compareAndSet(false, true)) {
            try {
                connector.start();
            } catch (Exception e) {
                // Without this reset, isRunning would stay true and a retry of start would do
                // nothing.
                running.set(false);
                throw e;
            }
            log.info("SourceMount '{}' [{}] started — output topic '{}'",
                    label, connector.connectorType(), outputTopic);
        }
    }

    public void stop() {
        // Only the caller that flips true to false calls connector.stop. Failures are logged
        // rather than thrown, and the flag stays false.
        if (running.compareAndSet(true, false)) {
            try {
                connector.stop();
            } catch (Exception e) {
                log.warn("SourceMount '{}' connector stop failed: {}", label, e.getMessage());
            }
            log.info("SourceMount '{}' [{}] stopped", label, connector.connectorType());
        }
    }

    @Override
    public void close() {
        // connector.close runs on every close, even for a mount that never started.
        stop();
        try {
            connector.close();
        } catch (Exception e) {
            log.warn("SourceMount '{}' connector close failed: {}", label, e.getMessage());
        }
    }

    /**
     * Builds a fresh mount id.
     */
    public static String newId() {
        // "source-" followed by a random 36-character UUID string.
        return "source-" + UUID.randomUUID();
    }
}
