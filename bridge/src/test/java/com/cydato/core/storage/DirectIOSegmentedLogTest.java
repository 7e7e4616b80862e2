/*
 * Checks that DirectIOSegmentedLog keeps its records across close and reopen. In the first test,
 * 30 records with 200-byte payloads and the smaller second constructor argument leave several
 * segment files. After reopening, partitions, offsets and full record contents are recovered. The
 * second test appends an incomplete entry after the last record and checks that reopening cuts it
 * off, so the next append reuses offset 3.
 */
package com.cydato.core.storage;

import com.cydato.common.event.StreamEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DirectIOSegmentedLogTest {

    @TempDir
    Path dir;

    private static StreamEvent event(String key, int size) {
        return StreamEvent.builder().topic("orders").type("t").key(key)
                .payload(new byte[size]).header("h", key).build();
    }

    @Test
    void recordsSurviveReopenAcrossRolledSegments() throws Exception {
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1024, 4096, 64)) {
            for (int i = 0; i < 30; i++) {
                // Offsets start at 0 and go up by one for each append to a partition.
                assertEquals(i, log.append("orders", 1, event("k" + i, 200)));
            }
        }
        // Each partition's segments live in a directory named topic-partition, here "orders-1".
        try (Stream<Path> files = Files.list(dir.resolve("orders-1"))) {
            assertTrue(files.count() > 1, "segments should have rolled");
        }
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1024, 4096, 64)) {
            // Reports 2 for "orders" even though only partition 1 holds records.
            assertEquals(Map.of("orders", 2), log.getTopicPartitions());
            assertEquals(29, log.getLatestOffset("orders", 1));
            // A partition with no records reports -1.
            assertEquals(-1, log.getLatestOffset("orders", 0));
            List<StreamEvent> read = log.read("orders", 1, 5, 100);
            // Reading from offset 5 with a limit of 100 returns offsets 5 to 29, which is 25
            // records.
            assertEquals(25, read.size());
            StreamEvent first = read.get(0);
            assertEquals(5, first.getOffset());
            assertEquals(1, first.getPartition());
            assertEquals("k5", first.getKey());
            assertEquals("k5", first.getHeaders().get("h"));
            assertArrayEquals(new byte[200], first.getPayload());
            // After reopening, appending continues at offset 30.
            assertEquals(30, log.append("orders", 1, event("next", 1)));
        }
    }

    @Test
    void tornTailIsCutOnReopen() throws Exception {
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64)) {
            for (int i = 0; i < 3; i++) log.append("orders", 0, event("k" + i, 10));
        }
        // The first segment's file name is its base offset 0, zero-padded to 20 digits, with
        // ".log".
        Path segment = dir.resolve("orders-0").resolve(String.format("%020d.log", 0));
        try (FileChannel ch = FileChannel.open(segment, StandardOpenOption.APPEND)) {
            // These six bytes after the third record are not a complete entry.
            ch.write(ByteBuffer.wrap(new byte[] {0, 0, 0, 100, 1, 2}));
        }
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64)) {
            // Only the three complete records are returned after reopen.
            assertEquals(3, log.read("orders", 0, 0, 10).size());
            // The tail was cut, so the new record takes offset 3 and can be read back there.
            assertEquals(3, log.append("orders", 0, event("k3", 10)));
            assertEquals("k3", log.read("orders", 0, 3, 1).get(0).getKey());
        }
    }
}
