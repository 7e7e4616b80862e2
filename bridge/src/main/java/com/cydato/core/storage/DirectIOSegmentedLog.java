/*
 * Stores events per topic and partition in append-only segment files and serves them back by
 * offset. The outer class maps topic names to partitions and routes each call to a PartitionLog,
 * which owns an ordered set of Segments, assigns consecutive offsets under its own lock and picks
 * or creates the segment to write. Each Segment keeps an in-memory array of frame start positions,
 * so a record is found by its index within the segment and read through a separate file handle. On
 * open, existing directories and segment files are rescanned to rebuild those positions and each
 * partition's next offset.
 */
package com.cydato.core.storage;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-backed {@link EventLog}. Each (topic, partition) is a directory {@code <topic>-<partition>}
 * under the data directory holding segment files named after their first offset
 * ({@code 00000000000000000000.log}). Records are length-prefixed frames appended at the end of the
 * active segment; a segment rolls once it would grow past {@code segmentBytes}. The offset index
 * (file position per record) is kept in memory and rebuilt by scanning the segments on open; a torn
 * frame at the tail of the last segment is cut off.
 */
public final class DirectIOSegmentedLog implements EventLog {

    private static final Logger LOG = LoggerFactory.getLogger(DirectIOSegmentedLog.class);
    private static final String SUFFIX = ".log";

    private final Path dir;
    private final long segmentBytes;
    /**
     * Decoded topic name to partition number to its log; the inner map holds only partitions
     * created through this class or found on disk.
     */
    private final Map<String, Map<Integer, PartitionLog>> topics = new ConcurrentHashMap<>();
    /**
     * Set once by close; partitionLog checks it so later lookups fail instead of touching closed
     * channels.
     */
    private volatile boolean closed;

    /**
     * @param dir                data directory
     * @param segmentBytes       size at which a segment rolls
     * @param maxIndexBytes      upper bound of one segment's index (the index is held in memory)
     * @param indexIntervalBytes index granularity (every record is indexed)
     */
    public DirectIOSegmentedLog(Path dir, int segmentBytes, int maxIndexBytes, int indexIntervalBytes)
            throws IOException {
        this.dir = dir;
        // Floors the roll size at 1024 bytes, so a configured 100 becomes 1024.
        this.segmentBytes = Math.max(1024, segmentBytes);
        Files.createDirectories(dir);
        try (Stream<Path> children = Files.list(dir)) {
            for (Path p : children.filter(Files::isDirectory).toList()) {
                String name = p.getFileName().toString();
                // Splits at the last dash because an encoded topic may itself contain dashes: a
                // directory named a-b-3 gives topic a-b and partition 3; names with no dash, or
                // starting with one, are skipped.
                int dash = name.lastIndexOf('-');
                if (dash <= 0) continue;
                int partition;
                try {
                    // Directories whose suffix is not a number are ignored rather than failing the
                    // open.
                    partition = Integer.parseInt(name.substring(dash + 1));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Reverses the URLEncoder encoding applied when partitionLog created the
                // directory.
                String topic = URLDecoder.decode(name.substring(0, dash), StandardCharsets.UTF_8);
                topics.computeIfAbsent(topic, t -> new ConcurrentHashMap<>())
                        .put(partition, new PartitionLog(p));
            }
        }
        LOG.info("DirectIOSegmentedLog opened dir={} topics={}", dir, topics.size());
    }

    @Override
    public boolean topicExists(String topic) {
        return topics.containsKey(topic);
    }

    @Override
    public void createTopic(String topic, int partitions) {
        // Creates partitions 0 to partitions-1; existing ones are kept as they are, and a zero or
        // negative count creates nothing.
        for (int p = 0; p < partitions; p++) {
            ensurePartition(topic, p);
        }
    }

    @Override
    public void ensurePartition(String topic, int partition) {
        partitionLog(topic, partition, true);
    }

    @Override
    public long append(String topic, int partition, StreamEvent event) {
        // Creates the topic and partition on first write, so appending does not need createTopic
        // first.
        return partitionLog(topic, partition, true).append(event);
    }

    @Override
    public List<StreamEvent> read(String topic, int partition, long startOffset, int maxEvents) {
        PartitionLog log = partitionLog(topic, partition, false);
        return log == null ? List.of() : log.read(startOffset, maxEvents);
    }

    @Override
    public long getLatestOffset(String topic, int partition) {
        PartitionLog log = partitionLog(topic, partition, false);
        // Returns -1 both for an unknown partition and for one holding no records, since
        // nextOffset starts at 0.
        return log == null ? -1L : log.nextOffset() - 1;
    }

    @Override
    public long getEarliestOffset(String topic, int partition) {
        PartitionLog log = partitionLog(topic, partition, false);
        // An unknown partition gives -1, while an existing empty one reports its next offset.
        return log == null ? -1L : log.earliestOffset();
    }

    @Override
    public Map<String, Integer> getTopicPartitions() {
        Map<String, Integer> out = new LinkedHashMap<>();
        topics.forEach((topic, parts) -> {
            // Reports the highest partition number plus one, so a topic holding only partitions 0
            // and 2 reports 3.
            int max = parts.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            out.put(topic, max + 1);
        });
        return out;
    }

    @Override
    public void deleteTopic(String topic) {
        // Removing the entry first makes new lookups miss the topic before its files are deleted.
        Map<Integer, PartitionLog> parts = topics.remove(topic);
        if (parts == null) return;
        for (PartitionLog log : parts.values()) {
            log.delete();
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        // Keeps closing the remaining partitions after a failure and rethrows only the first
        // IOException once all were tried.
        IOException first = null;
        for (Map<Integer, PartitionLog> parts : topics.values()) {
            for (PartitionLog log : parts.values()) {
                try {
                    log.close();
                } catch (IOException e) {
                    if (first == null) first = e;
                }
            }
        }
        if (first != null) throw first;
    }

    private PartitionLog partitionLog(String topic, int partition, boolean create) {
        if (closed) throw new IllegalStateException("DirectIOSegmentedLog is closed");
        if (partition < 0) throw new IllegalArgumentException("partition must be >= 0, was " + partition);
        // Read paths pass create=false and get null for an unknown topic or partition without
        // touching disk; write paths create both through computeIfAbsent, so concurrent callers
        // share one PartitionLog.
        Map<Integer, PartitionLog> parts = create
                ? topics.computeIfAbsent(topic, t -> new ConcurrentHashMap<>())
                : topics.get(topic);
        if (parts == null) return null;
        if (!create) return parts.get(partition);
        // Directory name is the URL-encoded topic, a dash and the partition number, matching the
        // parsing in the constructor.
        return parts.computeIfAbsent(partition, p -> new PartitionLog(dir.resolve(
                URLEncoder.encode(topic, StandardCharsets.UTF_8) + "-" + p)));
    }

    // ── encoding ───────────────────────────────────────────────────────

    static byte[] encode(StreamEvent e, long offset) {
        // Body layout, read back in the same order by decode: offset, timestamp, id, topic, type,
        // key flag and key, header count and pairs, payload length and bytes; the 4-byte length
        // prefix is added by PartitionLog.append.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128 + e.payloadLength());
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(offset);
            out.writeLong(e.getTimestampEpochMillis());
            // writeUTF throws for strings whose modified UTF-8 form exceeds 65535 bytes, which
            // surfaces here as UncheckedIOException.
            out.writeUTF(e.getId());
            out.writeUTF(e.getTopic());
            out.writeUTF(e.getType());
            out.writeBoolean(e.getKey() != null);
            if (e.getKey() != null) out.writeUTF(e.getKey());
            Map<String, String> headers = e.getHeaders();
            out.writeInt(headers.size());
            for (Map.Entry<String, String> h : headers.entrySet()) {
                out.writeUTF(h.getKey());
                // Null header values are stored as empty strings, so decode returns an empty
                // string where the event held null.
                out.writeUTF(h.getValue() == null ? "" : h.getValue());
            }
            byte[] payload = e.payloadDirect();
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static StreamEvent decode(byte[] frame, int partition) {
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(frame));
            long offset = in.readLong();
            long ts = in.readLong();
            StreamEvent.Builder b = StreamEvent.builder()
                    .id(in.readUTF()).topic(in.readUTF()).type(in.readUTF())
                    .timestampEpochMillis(ts);
            if (in.readBoolean()) b.key(in.readUTF());
            int n = in.readInt();
            Map<String, String> headers = new HashMap<>();
            for (int i = 0; i < n; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            // The partition comes from the caller, while the offset is the one stored inside the
            // frame.
            return b.headers(headers).payloadDirect(payload).partition(partition).offset(offset).build();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // ── one partition ──────────────────────────────────────────────────

    private final class PartitionLog {
        private final Path partDir;
        private final int partition;
        /** Segments by base offset. */
        private final TreeMap<Long, Segment> segments = new TreeMap<>();
        /**
         * Offset the next append receives; after open it is the last segment's base plus its
         * record count.
         */
        private long nextOffset;

        PartitionLog(Path partDir) {
            this.partDir = partDir;
            String name = partDir.getFileName().toString();
            // Reparsed from the directory name with the same last-dash rule as the outer
            // constructor.
            this.partition = Integer.parseInt(name.substring(name.lastIndexOf('-') + 1));
            try {
                Files.createDirectories(partDir);
                List<Path> files;
                try (Stream<Path> s = Files.list(partDir)) {
                    // Names are zero-padded to 20 digits, so sorting by name orders segments by
                    // base offset.
                    files = s.filter(f -> f.getFileName().toString().endsWith(SUFFIX))
                            .sorted(Comparator.comparing(f -> f.getFileName().toString())).toList();
                }
                for (Path f : files) {
                    String fn = f.getFileName().toString();
                    long base = Long.parseLong(fn.substring(0, fn.length() - SUFFIX.length()));
                    Segment seg = new Segment(f, base);
                    segments.put(base, seg);
                    // Each later segment overwrites this, leaving the value from the highest base;
                    // with no files it stays 0.
                    nextOffset = base + seg.count;
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to open partition log " + partDir, e);
            }
        }

        synchronized long nextOffset() {
            return nextOffset;
        }

        synchronized long earliestOffset() {
            // With no segments the earliest offset equals nextOffset, which is 0 for a new
            // partition.
            return segments.isEmpty() ? nextOffset : segments.firstKey();
        }

        synchronized long append(StreamEvent event) {
            long offset = nextOffset;
            byte[] body = encode(event, offset);
            ByteBuffer frame = ByteBuffer.allocate(4 + body.length);
            frame.putInt(body.length).put(body).flip();
            try {
                Segment active = segments.isEmpty() ? null : segments.lastEntry().getValue();
                // Rolls only when the active segment already holds a record and the frame would
                // pass segmentBytes: with 1024, size 1000 and a 40-byte frame, 1040 > 1024 opens a
                // new segment. A frame larger than segmentBytes still goes into an empty segment.
                if (active == null || (active.count > 0 && active.size + frame.remaining() > segmentBytes)) {
                    // New segment file is named after the offset it starts at, zero-padded to 20
                    // digits.
                    active = new Segment(partDir.resolve(String.format("%020d", offset) + SUFFIX), offset);
                    segments.put(offset, active);
                }
                active.write(frame);
            } catch (IOException e) {
                throw new UncheckedIOException("append failed on " + partDir, e);
            }
            // nextOffset advances only after the write succeeded, so a failed append does not
            // consume an offset.
            nextOffset = offset + 1;
            return offset;
        }

        synchronized List<StreamEvent> read(long startOffset, int maxEvents) {
            List<StreamEvent> out = new ArrayList<>();
            // Zero or negative maxEvents, a start at or past the end, or an empty partition give
            // an empty list.
            if (maxEvents <= 0 || startOffset >= nextOffset || segments.isEmpty()) return out;
            // Clamps a start before the first segment to its base, so a negative start reads from
            // the beginning.
            long from = Math.max(startOffset, segments.firstKey());
            Map.Entry<Long, Segment> entry = segments.floorEntry(from);
            try {
                while (entry != null && out.size() < maxEvents) {
                    Segment seg = entry.getValue();
                    // Only the first segment visited starts part-way: with segments based at 0 (50
                    // records) and 50, start 48 and maxEvents 5 read 48 and 49 here, then 50 to 52
                    // from the next segment.
                    for (int i = (int) (from - seg.base); i < seg.count && out.size() < maxEvents; i++) {
                        out.add(decode(seg.readFrame(i), partition));
                    }
                    entry = segments.higherEntry(entry.getKey());
                    // Each later segment is read from its base, which is index 0 in the loop
                    // above.
                    if (entry != null) from = entry.getKey();
                }
            } catch (IOException e) {
                throw new UncheckedIOException("read failed on " + partDir, e);
            }
            return out;
        }

        synchronized void close() throws IOException {
            for (Segment s : segments.values()) {
                s.close();
            }
        }

        synchronized void delete() {
            try {
                close();
                // Handles are closed first so the files are released before they are deleted.
                for (Segment s : segments.values()) Files.deleteIfExists(s.file);
                Files.deleteIfExists(partDir);
            } catch (IOException e) {
                LOG.warn("Failed to delete partition log {}: {}", partDir, e.getMessage());
            }
            // Segments are dropped even when deletion failed; that failure is only logged.
            segments.clear();
        }
    }

    private static final class Segment {
        final Path file;
        final long base;
        final FileChannel channel;
        /** Reads go through a RandomAccessFile: its reads are not interruptible, whereas an
         *  interrupted reader would close the shared FileChannel for every other caller. */
        final java.io.RandomAccessFile reader;
        /**
         * Start of each frame's length prefix, indexed by record number within the segment; the
         * array doubles when full.
         */
        long[] positions = new long[64];
        /**
         * count and size change only during construction or inside PartitionLog's synchronized
         * methods.
         */
        int count;
        long size;

        Segment(Path file, long base) throws IOException {
            this.file = file;
            this.base = base;
            this.channel = FileChannel.open(file, StandardOpenOption.CREATE,
                    StandardOpenOption.READ, StandardOpenOption.WRITE);
            long fileSize = channel.size();
            ByteBuffer len = ByteBuffer.allocate(4);
            long pos = 0;
            // Walks length prefixes from the start and stops at a non-positive length or a frame
            // running past the end: in a 100-byte file with a 40-byte body at 0 and a 60-byte body
            // at 44, the second would end at 108, so scanning stops at 44.
            while (pos + 4 <= fileSize) {
                len.clear();
                channel.read(len, pos);
                int n = len.flip().getInt();
                if (n <= 0 || pos + 4 + n > fileSize) break;
                addPosition(pos);
                pos += 4 + n;
            }
            if (pos < fileSize) {
                LOG.warn("Truncating torn tail of {} at {} (size {})", file, pos, fileSize);
                // Cutting the unreadable tail lets later appends start right after the last whole
                // frame.
                channel.truncate(pos);
            }
            size = pos;
            this.reader = new java.io.RandomAccessFile(file.toFile(), "r");
        }

        void write(ByteBuffer frame) throws IOException {
            // The start is recorded only after the whole frame is written, so a failed write
            // leaves it unindexed.
            long pos = size;
            while (frame.hasRemaining()) {
                // Positional writes may write fewer bytes than asked, so this loops until the
                // buffer is drained, advancing size by each count.
                size += channel.write(frame, size);
            }
            addPosition(pos);
        }

        byte[] readFrame(int index) throws IOException {
            reader.seek(positions[index]);
            // Returns the body without its 4-byte prefix, which is the input decode expects.
            byte[] body = new byte[reader.readInt()];
            reader.readFully(body);
            return body;
        }

        private void addPosition(long pos) {
            if (count == positions.length) positions = Arrays.copyOf(positions, count * 2);
            positions[count++] = pos;
        }

        void close() throws IOException {
            reader.close();
            if (channel.isOpen()) {
                // force(false) flushes the file content to storage before the channel is closed.
                channel.force(false);
                channel.close();
            }
        }
    }
}
