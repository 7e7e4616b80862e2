package com.cydato.mcp.observability;

import java.time.Instant;
import java.util.List;

/**
 * Durable storage of the tool-call audit trail.
 */
public interface AuditPersistence extends AutoCloseable {

    void persist(ToolCallRecord record);

    /** Records with from &lt;= timestamp &lt; to. */
    List<ToolCallRecord> load(Instant from, Instant to);

    long count();

    void flush();

    @Override
    void close();
}
