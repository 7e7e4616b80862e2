package com.cydato.pulse.broker;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only log segment for a single topic.
 * Each segment is a single file split into records:
 *
 * Record layout:
 * ┌──────────┬──────────┬──────────┬──────────┬───────────┬───────┬────────────┬─────────┬───────┐
 * │ MAGIC    │ rec_len  │ offset   │ ts       │ topic_len │ topic │ payload_len│ payload │ crc32 │
 * │ 4 bytes  │ 4 bytes  │ 8 bytes  │ 8 bytes  │ 2 bytes   │ N     │ 4 bytes    │ M       │ 4     │
 * └──────────┴──────────┴──────────┴──────────┴───────────┴───────┴────────────┴─────────┴───────┘
 *
 * All multi-byte integers are big-endian.
 */
public final class LiteSegment implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(LiteSegment.class);

    static final int RECORD_MAGIC   = 0x50455601;  // "PEV" + 0x01
    static final int HEADER_FIXED   = 4 + 4 + 8 + 8 + 2;  // magic + rec_len + offset + ts + topic_len
    static final int CRC_SIZE       = 4;

    private final Path segmentFile;
    private final RandomAccessFile raf;
    private final FileChannel channel;
    /**
     * Volatile so getNextOffset, which takes no lock, sees the latest value.
     */
    private volatile long nextOffset;
    private volatile long fileSize;
    private final long maxSegmentBytes;

    public LiteSegment(Path dir, long baseOffset, long maxSegmentBytes) throws IOException {
        Files.createDirectories(dir);
        // Zero-padded so names sort by offset; base 0 gives "00000000000000000000.seg".
        this.segmentFile = dir.resolve(String.format("%020d.seg", baseOffset));
        this.raf = new RandomAccessFile(segmentFile.toFile(), "rw");
        this.channel = raf.getChannel();
        this.fileSize = channel.size();
        this.maxSegmentBytes = maxSegmentBytes;
        this.nextOffset = baseOffset;

        if (fileSize > 0) {
            recover(baseOffset);
        }
    }

    /**
     * Append an event to this segment.
     * Returns the assigned offset, or -1 if the segment is full.
     */
    public synchronized long append(String topic, byte[] payload, long timestamp) throws IOException {
        byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
        // Example: topic "orders" (6 bytes) and a 100-byte payload give 26 + 6 + 4 + 100 + 4 = 140
        // bytes.
        int recordSize = HEADER_FIXED + topicBytes.length + 4 + payload.length + CRC_SIZE;

        // The size check comes before nextOffset is incremented, so a rejected append uses up no
        // offset.
        if (fileSize + recordSize > maxSegmentBytes) {
            return -1; // segment full
        }

        long offset = nextOffset++;

        // Build the record
        var record = ByteBuffer.allocate(recordSize).order(ByteOrder.BIG_ENDIAN);
        record.putInt(RECORD_MAGIC);
        // rec_len covers the whole record, magic through CRC, so readers advance with pos +=
        // recordSize.
        record.putInt(recordSize);
        record.putLong(offset);
        record.putLong(timestamp);
        record.putShort((short) topicBytes.length);
        record.put(topicBytes);
        record.putInt(payload.length);
        record.put(payload);

        // CRC over everything except the CRC bytes
        var crc = new CRC32();
        // The CRC covers magic through payload.
        crc.update(record.array(), 0, recordSize - CRC_SIZE);
        record.putInt((int) crc.getValue());

        record.flip();
        // Positional write at fileSize; the channel's own position is never relied on.
        channel.write(record, fileSize);
        fileSize += recordSize;

        return offset;
    }

    /**
     * Read events from a given offset, up to maxEvents.
     */
    public synchronized List<LiteEvent> read(long fromOffset, int maxEvents) throws IOException {
        List<LiteEvent> events = new ArrayList<>();
        long pos = 0;

        // Every read scans from the start of the file, so its cost grows with file size.
        while (pos + HEADER_FIXED + CRC_SIZE <= fileSize && events.size() < maxEvents) {
            var hdr = ByteBuffer.allocate(HEADER_FIXED).order(ByteOrder.BIG_ENDIAN);
            channel.read(hdr, pos);
            hdr.flip();

            int magic = hdr.getInt();
            if (magic != RECORD_MAGIC) break;

            int recordSize = hdr.getInt();
            long offset     = hdr.getLong();
            long timestamp  = hdr.getLong();
            int topicLen  = hdr.getShort() & 0xFFFF;

            // A record extending past fileSize is treated as the end of data.
            if (pos + recordSize > fileSize) break;

            // Records below fromOffset are skipped using the header alone, without a CRC check.
            if (offset >= fromOffset) {
                // Read full record
                var full = ByteBuffer.allocate(recordSize).order(ByteOrder.BIG_ENDIAN);
                channel.read(full, pos);
                full.flip();

                // Verify CRC
                var crc = new CRC32();
                crc.update(full.array(), 0, recordSize - CRC_SIZE);
                full.position(recordSize - CRC_SIZE);
                int storedCrc = full.getInt();
                // A CRC mismatch ends the read; later records are not returned.
                if ((int) crc.getValue() != storedCrc) {
                    log.warn("Segment CRC mismatch at offset {}, stopping read", offset);
                    break;
                }

                full.position(HEADER_FIXED);
                byte[] topicBytes = new byte[topicLen];
                full.get(topicBytes);
                int payloadLen = full.getInt();
                byte[] payload = new byte[payloadLen];
                full.get(payload);

                events.add(new LiteEvent(offset, new String(topicBytes, StandardCharsets.UTF_8),
                                         payload, timestamp));
            }

            pos += recordSize;
        }

        return events;
    }

    /**
     * Force this segment's content to disk.
     */
    public void flush() throws IOException {
        // Calling flush after close does nothing.
        if (!channel.isOpen()) return;
        channel.force(false);
    }

    /**
     * Check if this segment has room for the estimated record size.
     */
    public boolean hasSpace(int estimatedRecordSize) {
        return fileSize + estimatedRecordSize <= maxSegmentBytes;
    }

    public long getNextOffset()    { return nextOffset; }
    public long getFileSize()      { return fileSize; }
    public Path getSegmentFile()   { return segmentFile; }

    /**
     * Remove events before a given offset (cleanup/retention) by rewriting the segment file.
     * Returns number of events removed.
     */
    public synchronized int evict(long beforeOffset) throws IOException {
        // Read all remaining events after the eviction point
        List<LiteEvent> remaining = read(beforeOffset, Integer.MAX_VALUE);
        int totalBefore = read(0, Integer.MAX_VALUE).size();

        // Rewrite the file with only remaining events
        channel.truncate(0);
        fileSize = 0;
        // Write back remaining events without changing nextOffset
        long savedNextOffset = nextOffset;
        for (var e : remaining) {
            // Temporarily set nextOffset to each event's original offset
            // We'll restore it at the end
            nextOffset = e.offset();
            append(e.topic(), e.payload(), e.timestamp());
        }
        // Restored so new appends continue after the highest offset ever assigned.
        nextOffset = savedNextOffset;
        int evicted = totalBefore - remaining.size();
        log.info("Evicted {} records from segment (beforeOffset={})", evicted, beforeOffset);
        return Math.max(0, evicted);
    }

    @Override
    public void close() throws IOException {
        try {
            // force(true) also writes file metadata before the channel is closed.
            channel.force(true);
        } finally {
            channel.close();
            raf.close();
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private void recover(long baseOffset) throws IOException {
        // Scan the file to find the last valid record
        long pos = 0;
        long count = 0;
        long lastOffset = baseOffset - 1;
        while (pos + HEADER_FIXED + CRC_SIZE <= fileSize) {
            // Recovery reads only magic, rec_len and offset; CRCs are not checked here.
            var hdr = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
            channel.read(hdr, pos);
            hdr.flip();

            int magic = hdr.getInt();
            int recordSize = hdr.getInt();
            long offset = hdr.getLong();

            // recordSize <= 0 stops the scan; otherwise pos would never advance.
            if (magic != RECORD_MAGIC || recordSize <= 0 || pos + recordSize > fileSize) {
                break;
            }

            count++;
            lastOffset = offset;
            pos += recordSize;
        }

        // Example: five intact records from base 0 give nextOffset 5.
        nextOffset = lastOffset + 1;
        if (pos < fileSize) {
            // Partial/corrupt record at end — truncate
            channel.truncate(pos);
            fileSize = pos;
        }

        log.debug("Recovered segment: {} records, {} bytes", count, fileSize);
    }

    // ── Inner types ───────────────────────────────────────────────────────

    public record LiteEvent(long offset, String topic, byte[] payload, long timestamp) {}
}
