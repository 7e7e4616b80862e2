package com.cydato.mcp.observability;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tool-call audit trail: keeps the most recent records in memory and hands every record to
 * an {@link AuditPersistence} when one is given.
 */
public class ToolCallAuditLog {

    private static final Logger log = LoggerFactory.getLogger(ToolCallAuditLog.class);
    private static final int MAX_IN_MEMORY = 10_000;

    private final AuditPersistence persistence;
    private final Deque<ToolCallRecord> recent = new ArrayDeque<>();

    public ToolCallAuditLog() {
        this(null);
    }

    public ToolCallAuditLog(AuditPersistence persistence) {
        this.persistence = persistence;
    }

    public void record(ToolCallRecord record) {
        synchronized (recent) {
            if (recent.size() == MAX_IN_MEMORY) {
                recent.removeFirst();
            }
            recent.addLast(record);
        }
        if (persistence != null) {
            try {
                persistence.persist(record);
            } catch (RuntimeException e) {
                log.error("Failed to persist audit record callId={}: {}", record.callId(), e.getMessage());
            }
        }
    }

    /** The records kept in memory, oldest first. */
    public List<ToolCallRecord> getRecords() {
        synchronized (recent) {
            return List.copyOf(recent);
        }
    }
}
