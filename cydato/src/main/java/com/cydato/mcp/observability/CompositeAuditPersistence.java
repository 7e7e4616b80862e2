package com.cydato.mcp.observability;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite {@link AuditPersistence} that delegates to multiple backends.
 *
 * <p>
 * Every {@code persist()} call is forwarded to all registered backends.
 * Reads ({@code load()}) are served from the <b>first</b> backend in the list.
 * A failure in one backend does not prevent other backends from receiving
 * the record — errors are logged but not re-thrown.
 */
public class CompositeAuditPersistence implements AuditPersistence {

    private static final Logger log = LoggerFactory.getLogger(CompositeAuditPersistence.class);

    private final List<AuditPersistence> delegates;

    /**
     * Create a composite from the given delegates.
     *
     * @param delegates at least one AuditPersistence backend; the first will serve
     *                  reads
     * @throws IllegalArgumentException if delegates is empty
     */
    public CompositeAuditPersistence(AuditPersistence... delegates) {
        Objects.requireNonNull(delegates, "delegates");
        if (delegates.length == 0) {
            throw new IllegalArgumentException("At least one delegate is required");
        }
        // The array is copied into an immutable list, so later changes to the caller's array do
        // not affect the delegates. A null element throws NullPointerException.
        this.delegates = List.of(delegates);
    }

    public CompositeAuditPersistence(List<AuditPersistence> delegates) {
        Objects.requireNonNull(delegates, "delegates");
        if (delegates.isEmpty()) {
            throw new IllegalArgumentException("At least one delegate is required");
        }
        // The list is copied, so the caller cannot add or remove delegates afterwards.
        this.delegates = List.copyOf(delegates);
    }

    // ─── AuditPersistence implementation ────────────────────────────────

    @Override
    public void persist(ToolCallRecord record) {
        for (AuditPersistence delegate : delegates) {
            try {
                // Delegates are called in list order on the caller's thread. An exception from one
                // is logged and skipped, so persist() does not throw for any Exception.
                delegate.persist(record);
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                log.error("Audit persistence delegate {} failed for callId={}: {}",
                        delegate.getClass().getSimpleName(), record.callId(), e.getMessage());
            }
        }
    }

    /**
     * Loads records from the first delegate.
     */
    @Override
    public List<ToolCallRecord> load(Instant from, Instant to) {
        // Reads reflect only the first delegate. A record that only the first delegate failed to
        // store is missing here, even if other delegates hold it.
        return delegates.getFirst().load(from, to);
    }

    /**
     * Returns the count from the first delegate.
     */
    @Override
    public long count() {
        return delegates.getFirst().count();
    }

    /**
     * Flushes all delegates, logging errors but not throwing.
     */
    @Override
    public void flush() {
        for (AuditPersistence delegate : delegates) {
            try {
                delegate.flush();
            } catch (Exception e) {
                log.error("Flush failed for delegate {}: {}",
                        delegate.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Closes all delegates, logging errors but not throwing.
     *
     * <p>
     * Even if one delegate fails to close, the remaining delegates
     * are still closed to minimise resource leaks.
     */
    @Override
    public void close() {
        for (AuditPersistence delegate : delegates) {
            try {
                delegate.close();
            } catch (Exception e) {
                log.error("Close failed for delegate {}: {}",
                        delegate.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Returns the list of registered delegates.
     */
    public List<AuditPersistence> getDelegates() {
        // The returned list is immutable.
        return delegates;
    }
}
