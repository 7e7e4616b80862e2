/*
 * Tests the file-backed event log and its parts: the log that publishes, dispatches to topic
 * subscribers and reads by offset, the segment that stores records, and the write-ahead log. The
 * cases cover persistence across reopening, a publish refused by a full segment, and eviction
 * counts with unique offsets after reopening. They also cover WAL entries appended after a damaged
 * tail, a reopen after a crash that must not duplicate events, and topic names that differ only in
 * characters the log replaces.
 */
package com.cydato.pulse.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiteEventLogTest {

    @Test
    void publishedEventsAreDispatchedReadByOffsetAndSurviveReopening(@TempDir Path dir) throws Exception {
        LinkedBlockingQueue<LiteSegment.LiteEvent> seen = new LinkedBlockingQueue<>();
        try (LiteEventLog log = new LiteEventLog(dir)) {
            // Delivery is awaited through a blocking queue with timed polls rather than asserted
            // right after publishing.
            log.subscribe("pvsc.decisions", (topic, e) -> seen.add(e));
            long first = log.publish("pvsc.decisions", "a".getBytes(StandardCharsets.UTF_8));
            long second = log.publish("pvsc.decisions", "b".getBytes(StandardCharsets.UTF_8));
            log.publish("other", "x".getBytes(StandardCharsets.UTF_8));
            assertTrue(second > first);
            assertNotNull(seen.poll(5, TimeUnit.SECONDS));
            assertNotNull(seen.poll(5, TimeUnit.SECONDS));
            // The third publish went to another topic; a short wait with nothing arriving shows
            // this subscriber got no event for it.
            assertNull(seen.poll(300, TimeUnit.MILLISECONDS), "subscribers only see their topic");
            assertEquals(second, log.getLatestOffset("pvsc.decisions"));
        }
        try (LiteEventLog reopened = new LiteEventLog(dir)) {
            // A new instance over the same directory returns both payloads in publish order,
            // starting from offset 0.
            List<LiteSegment.LiteEvent> events = reopened.read("pvsc.decisions", 0, 10);
            assertEquals(List.of("a", "b"), events.stream().map(e -> new String(e.payload(), StandardCharsets.UTF_8)).toList());
            // Reading from the second event's offset returns just that event, so the start offset
            // is inclusive.
            assertEquals(1, reopened.read("pvsc.decisions", events.get(1).offset(), 10).size());
            assertEquals(java.util.Set.of("pvsc.decisions", "other"), reopened.getTopics());
        }
    }

    @Test
    void publishToAFullSegmentFailsInsteadOfReportingSuccess(@TempDir Path dir) throws Exception {
        try (LiteEventLog log = new LiteEventLog(dir, 200, 0)) {
            byte[] payload = new byte[100];
            // The first 100-byte payload is accepted at offset 0; the second finds the segment
            // full and must throw IOException rather than return an offset.
            assertEquals(0, log.publish("orders", payload));
            assertThrows(IOException.class, () -> log.publish("orders", payload));
            // The refused publish is not counted.
            assertEquals(1, log.getTotalPublished());
        }
    }

    @Test
    void evictionCountsRemovedRecordsAndReopeningKeepsOffsetsUnique(@TempDir Path dir) throws Exception {
        try (LiteSegment seg = new LiteSegment(dir, 0, 1 << 20)) {
            // Three one-byte records are appended, with the loop index as the third argument.
            for (int i = 0; i < 3; i++) seg.append("t", new byte[] {(byte) i}, i);
            // The eviction call must report two removed records.
            assertEquals(2, seg.evict(2));
        }
        try (LiteSegment reopened = new LiteSegment(dir, 0, 1 << 20)) {
            // After eviction and reopening, the next append gets 3 rather than reusing an offset
            // freed by eviction.
            assertEquals(3, reopened.append("t", new byte[] {3}, 3));
        }
    }

    @Test
    void walEntriesAppendedAfterACorruptTailSurviveReopening(@TempDir Path dir) throws Exception {
        try (LiteWal wal = new LiteWal(dir)) {
            wal.append("a".getBytes(StandardCharsets.UTF_8), 1);
        }
        // Three bytes appended after a clean close form a damaged tail entry.
        java.nio.file.Files.write(dir.resolve("pulse.wal"), new byte[] {1, 2, 3},
                java.nio.file.StandardOpenOption.APPEND);
        try (LiteWal wal = new LiteWal(dir)) {
            // This entry lands after the damaged bytes, and recovery must still return both "a"
            // and "b".
            wal.append("b".getBytes(StandardCharsets.UTF_8), 1);
        }
        try (LiteWal wal = new LiteWal(dir)) {
            assertEquals(List.of("a", "b"), wal.recover().stream()
                    .map(e -> new String(e.payload(), StandardCharsets.UTF_8)).toList());
        }
    }

    @Test
    void reopeningAfterACrashDoesNotAppendEventsFromTheWalTwice(@TempDir Path dir) throws Exception {
        // The first log is never closed, as after a crash: its records reached the segment file
        // but the WAL still holds them.
        LiteEventLog crashed = new LiteEventLog(dir);
        crashed.publish("orders", "a".getBytes(StandardCharsets.UTF_8));
        crashed.publish("orders", "b".getBytes(StandardCharsets.UTF_8));
        try (LiteEventLog reopened = new LiteEventLog(dir)) {
            // Reopening replays the WAL but must skip events already in the segment, leaving
            // exactly two.
            assertEquals(2, reopened.read("orders", 0, 10).size());
        }
    }

    @Test
    void topicsWhoseNamesDifferOnlyInReplacedCharactersKeepTheirOwnEvents(@TempDir Path dir) throws Exception {
        try (LiteEventLog log = new LiteEventLog(dir)) {
            // The two names differ only in a replaced character; reading "orders_eu" must return
            // only its own event, not the two published to "orders/eu".
            log.publish("orders/eu", "a".getBytes(StandardCharsets.UTF_8));
            log.publish("orders_eu", "b".getBytes(StandardCharsets.UTF_8));
            log.publish("orders/eu", "c".getBytes(StandardCharsets.UTF_8));
            assertEquals(List.of("b"), log.read("orders_eu", 0, 10).stream()
                    .map(e -> new String(e.payload(), StandardCharsets.UTF_8)).toList());
        }
    }

    @Test
    void aTopicWithReplacedCharactersIsRecoveredUnderItsOwnName(@TempDir Path dir) throws Exception {
        try (LiteEventLog log = new LiteEventLog(dir)) {
            log.publish("orders/eu", "a".getBytes(StandardCharsets.UTF_8));
        }
        try (LiteEventLog reopened = new LiteEventLog(dir)) {
            // After reopening, the event is found under the original name with the slash, not
            // under its replaced form.
            assertEquals(1, reopened.read("orders/eu", 0, 10).size());
        }
    }
}
