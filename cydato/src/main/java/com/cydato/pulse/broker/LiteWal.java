package com.cydato.pulse.broker;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only Write-Ahead Log for edge devices.
 * Uses a simple linear file (no segmentation — one file per broker).
 *
 * Format (a sequence of entries, no file header):
 * ┌──────────────────────────────────────────────────────────────────────┐
 * │ ENTRY 0                                                              │
 * │ ┌───────────┬─────────────────┬─────────┬────────────────┬─────────┬───────────┐ │
 * │ │ magic (4) │ payloadLen (4)  │ seq (8) │ eventCount (4) │ payload │ crc32 (4) │ │
 * │ └───────────┴─────────────────┴─────────┴────────────────┴─────────┴───────────┘ │
 * ├──────────────────────────────────────────────────────────────────────┤
 * │ ENTRY 1                                                              │
 * │ ...                                                                  │
 * └──────────────────────────────────────────────────────────────────────┘
 *
 * On recovery, entries are read linearly. If CRC32 fails on an entry,
 * recovery stops at that point.
 */
public final class LiteWal implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(LiteWal.class);

    static final int MAGIC       = 0x50574C01;   // "PWL" + 0x01
    /**
     * 20 bytes in total.
     */
    static final int HEADER_SIZE  = 4 + 4 + 8 + 4;  // magic + payload_len + seq + event_count
    static final int CRC_SIZE    = 4;

    private final Path walFile;
    private final FileChannel channel;
    private final RandomAccessFile raf;
    private long writePosition;
    private long nextSequence;

    public LiteWal(Path dir) throws IOException {
        java.nio.file.Files.createDirectories(dir);
        this.walFile = dir.resolve("pulse.wal");
        this.raf = new RandomAccessFile(walFile.toFile(), "rw");
        this.channel = raf.getChannel();
        long validEnd = 0;
        for (WalEntry e : recover()) validEnd += HEADER_SIZE + e.payload().length + CRC_SIZE;
        if (validEnd < channel.size()) channel.truncate(validEnd);
        this.writePosition = validEnd;
        // Sequencing resumes one past the highest sequence found on disk.
        this.nextSequence = scanSequences();
    }

    /**
     * Append raw bytes as a WAL entry.
     * Format: [magic 4][payloadLen 4][seq 8][eventCount 4][payload][crc32 4]
     */
    public long append(byte[] payload, int eventCount) throws IOException {
        // Not synchronised; in LiteEventLog it is called only inside synchronised publish.
        long seq = nextSequence++;

        var crc = new java.util.zip.CRC32();
        var header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        header.putInt(MAGIC);
        header.putInt(payload.length);
        header.putLong(seq);
        header.putInt(eventCount);
        header.flip();

        // duplicate() lets the CRC consume a copy, so the header is still unread when entry.put
        // copies it.
        crc.update(header.duplicate());
        crc.update(payload);

        // Example: a 120-byte payload gives 20 + 120 + 4 = 144 bytes.
        int entrySize = HEADER_SIZE + payload.length + CRC_SIZE;
        var entry = ByteBuffer.allocate(entrySize).order(ByteOrder.BIG_ENDIAN);
        entry.put(header);
        entry.put(payload);
        entry.putInt((int) crc.getValue());
        entry.flip();

        // Positional write with no force; data reaches disk only through flush() or truncate-time
        // force.
        channel.write(entry, writePosition);
        writePosition += entrySize;

        return seq;
    }

    /**
     * Force flush to disk.
     */
    public void flush() throws IOException {
        channel.force(false);
    }

    /**
     * Truncate the WAL once its entries are no longer needed.
     */
    public void truncate() throws IOException {
        channel.truncate(0);
        // force(true) so the zero length itself is on disk.
        channel.force(true);
        writePosition = 0;
        // Sequences restart at 0, so they are unique only between truncations.
        nextSequence = 0;
    }

    /**
     * Recover all valid entries from the WAL.
     * Stops at first CRC failure (corruption boundary).
     */
    public List<WalEntry> recover() throws IOException {
        List<WalEntry> entries = new ArrayList<>();
        long fileSize = channel.size();
        long pos = 0;

        while (pos + HEADER_SIZE + CRC_SIZE <= fileSize) {
            // Read header
            var hdr = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
            channel.read(hdr, pos);
            hdr.flip();

            int magic = hdr.getInt();
            if (magic != MAGIC) break;  // not a valid entry

            int payloadLen = hdr.getInt();
            long seq = hdr.getLong();
            int eventCount = hdr.getInt();

            long entryTotal = HEADER_SIZE + payloadLen + CRC_SIZE;
            // A length that runs past the end of the file marks a partially written entry, which
            // ends recovery.
            if (payloadLen < 0 || pos + entryTotal > fileSize) break;  // truncated entry

            // Read payload
            byte[] payload = new byte[payloadLen];
            var payBuf = ByteBuffer.wrap(payload);
            channel.read(payBuf, pos + HEADER_SIZE);

            // Read and verify CRC
            var crcBuf = ByteBuffer.allocate(CRC_SIZE).order(ByteOrder.BIG_ENDIAN);
            channel.read(crcBuf, pos + HEADER_SIZE + payloadLen);
            crcBuf.flip();
            int storedCrc = crcBuf.getInt();

            var crc = new java.util.zip.CRC32();
            // Re-read header for CRC computation (put position back to 0)
            hdr.rewind();
            crc.update(hdr);
            crc.update(payload);
            int computedCrc = (int) crc.getValue();

            if (computedCrc != storedCrc) {
                log.warn("WAL CRC mismatch at seq={}, truncating", seq);
                break;
            }

            entries.add(new WalEntry(seq, eventCount, payload));
            pos += entryTotal;
        }

        log.info("WAL recovery: {} entries from {}", entries.size(), walFile);
        return entries;
    }

    public long getNextSequence()  { return nextSequence; }
    public long getWritePosition() { return writePosition; }

    @Override
    public void close() throws IOException {
        try {
            // On ClosedChannelException the early return still runs the finally block, so raf is
            // closed.
            if (channel.isOpen()) channel.force(true);
        } catch (java.nio.channels.ClosedChannelException e) {
            // Already closed during shutdown race — safe to ignore
            return;
        } finally {
            try {
                channel.close();
            } catch (Exception e) {
                // Ignore — best effort cleanup
            }
            raf.close();
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────

    private long scanSequences() throws IOException {
        long maxSeq = 0;
        long fileSize = channel.size();
        long pos = 0;

        // Only payloadLen and seq are read; magic and CRC are not checked, so the result may come
        // from an entry that recover rejects.
        while (pos + HEADER_SIZE <= fileSize) {
            // 12 bytes: payloadLen (4) and seq (8).
            var hdr = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
            channel.read(hdr, pos + 4);  // skip magic
            hdr.flip();
            int payloadLen = hdr.getInt();
            long seq = hdr.getLong();
            maxSeq = Math.max(maxSeq, seq + 1);
            long entryTotal = HEADER_SIZE + payloadLen + CRC_SIZE;
            if (payloadLen < 0 || pos + entryTotal > fileSize) break;
            pos += entryTotal;
        }

        // 0 for an empty file.
        return maxSeq;
    }

    // ── Inner types ──────────────────────────────────────────────────────

    public record WalEntry(long sequence, int eventCount, byte[] payload) {}
}
