/*
 * Checks audit persistence. Records written through a ToolCallAuditLog to a JSON-lines file
 * survive closing and reopening, and a composite persistence keeps writing to its working delegate
 * when another delegate throws.
 */
package com.cydato.mcp.observability;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AuditTrailTest {

    /**
     * Records differ only in call id, time and outcome, and failed ones carry "boom" as their
     * error, so whole-record equality can be used below.
     */
    private static ToolCallRecord record(String callId, Instant at, boolean success) {
        return new ToolCallRecord(callId, "db", "g1", "e1", "prod", "n1", "c1", success,
                Duration.ofMillis(42), success ? null : "boom", at, Map.of("k", "v"));
    }

    @Test
    void auditLogWritesThroughToFileAndReloads(@TempDir Path dir) {
        Path file = dir.resolve("audit/calls.jsonl");
        Instant t = Instant.parse("2026-01-01T10:00:00Z");
        FileAuditPersistence persistence = new FileAuditPersistence(file);
        ToolCallAuditLog auditLog = new ToolCallAuditLog(persistence);
        auditLog.record(record("c-1", t, true));
        auditLog.record(record("c-2", t.plusSeconds(3600), false));
        // The first instance is closed before a new instance reads the same file, so the reload
        // sees only what reached the file.
        persistence.close();

        FileAuditPersistence reopened = new FileAuditPersistence(file);
        assertEquals(2, reopened.count());
        // Only c-1 comes back although c-2 lies exactly on the upper bound, so the end of the
        // range is excluded; widening the range to two hours returns both records.
        List<ToolCallRecord> loaded = reopened.load(t, t.plusSeconds(3600));
        assertEquals(List.of(record("c-1", t, true)), loaded);
        assertEquals("boom", reopened.load(t, t.plusSeconds(7200)).get(1).errorMessage());
        reopened.close();
    }

    @Test
    void compositeKeepsWritingWhenOneDelegateFails(@TempDir Path dir) {
        FileAuditPersistence file = new FileAuditPersistence(dir.resolve("a.jsonl"));
        AuditPersistence failing = new AuditPersistence() {
            public void persist(ToolCallRecord record) { throw new IllegalStateException("disk full"); }
            public List<ToolCallRecord> load(Instant from, Instant to) { return List.of(); }
            public long count() { return 0; }
            public void flush() { }
            public void close() { }
        };
        CompositeAuditPersistence composite = new CompositeAuditPersistence(file, failing);
        ToolCallAuditLog auditLog = new ToolCallAuditLog(composite);

        auditLog.record(record("c-1", Instant.now(), true));

        // The throwing delegate does not stop the write: the composite count is 1 and the
        // in-memory log still holds the record.
        assertEquals(1, composite.count());
        assertEquals(1, auditLog.getRecords().size());
        composite.close();
    }
}
