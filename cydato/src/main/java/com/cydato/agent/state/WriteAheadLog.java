/*
 * Appends agent-state commands to a single agent-state.wal file as length-prefixed JSON records
 * and reads them back in file order for recovery. On opening, the file is cut back to the end of
 * its last complete, parseable record so new appends start on a record boundary. append, truncate
 * and close synchronize on the instance and share one append channel; readAll opens its own read
 * channel and stops at the first bad record. truncate deletes and recreates the file, discarding
 * every entry.
 */
package com.cydato.agent.state;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write-Ahead Log for agent state mutations.
 * Commands are appended to a file and can be read back in order for recovery.
 *
 * <p>WAL format: each entry is a JSON object framed with a 4-byte big-endian length prefix.
 */
public class WriteAheadLog implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WriteAheadLog.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Path walFile;
    /**
     * Not final because truncate replaces the channel with one on a fresh file.
     */
    private FileChannel channel;
    private final boolean fsyncEnabled;

    /**
     * Create a WAL at the given directory.
     *
     * @param walDir        directory for the WAL file
     * @param fsyncEnabled  whether to fsync after each append (durability vs performance trade-off)
     */
    public WriteAheadLog(Path walDir, boolean fsyncEnabled) throws IOException {
        Files.createDirectories(walDir);
        this.walFile = walDir.resolve("agent-state.wal");
        this.fsyncEnabled = fsyncEnabled;
        // In APPEND mode every write lands at the current end of the file; the truncate right
        // after removes any torn tail left by an earlier run.
        this.channel = FileChannel.open(walFile, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        // Drop any partial tail so new entries follow the last complete one.
        channel.truncate(validLength());
        log.info("WAL opened at {} (fsync={})", walFile, fsyncEnabled);
    }

    /**
     * Append a command to the WAL.
     *
     * @param logIndex the log index for this command
     * @param term     the term
     * @param command  the command to log
     */
    public synchronized void append(long logIndex, long term, AgentStateCommand command) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("logIndex", logIndex);
        entry.put("term", term);
        // The simple name of the command's record, e.g. PutMemory for AgentStateCommand.PutMemory,
        // is what readAll hands back as commandType.
        entry.put("commandType", command.getClass().getSimpleName());
        // logIndex and term are stored as given; no order or uniqueness is checked.
        entry.put("command", serializeCommand(command));

        byte[] payload = MAPPER.writeValueAsBytes(entry);

        // Write 4-byte length prefix + payload
        ByteBuffer buf = ByteBuffer.allocate(4 + payload.length);
        // The prefix counts payload bytes only and ByteBuffer writes it big-endian, so a 120-byte
        // payload takes 124 bytes on disk.
        buf.putInt(payload.length);
        buf.put(payload);
        buf.flip();
        channel.write(buf);

        if (fsyncEnabled) {
            // force(false) pushes file content but not metadata to storage; without it, recent
            // entries may exist only in OS buffers when the process returns.
            channel.force(false);
        }
    }

    /**
     * Read all entries from the WAL for recovery.
     *
     * @return list of WAL entries in order
     */
    @SuppressWarnings("unchecked")
    public List<WalEntry> readAll() throws IOException {
        List<WalEntry> entries = new ArrayList<>();
        // A missing or empty file gives an empty list.
        if (!Files.exists(walFile) || Files.size(walFile) == 0) {
            return entries;
        }

        // A separate read channel leaves the append channel untouched.
        try (FileChannel readChannel = FileChannel.open(walFile, StandardOpenOption.READ)) {
            ByteBuffer lenBuf = ByteBuffer.allocate(4);
            while (readChannel.position() < readChannel.size()) {
                // Read 4-byte length
                lenBuf.clear();
                int bytesRead = readChannel.read(lenBuf);
                // Fewer than 4 bytes left means a partial length prefix at the end.
                if (bytesRead < 4) {
                    break; // truncated / partial write — ignore
                }
                lenBuf.flip();
                int payloadLen = lenBuf.getInt();

                // Non-positive lengths and lengths above 10,000,000 bytes end recovery;
                // validLength uses the same bounds, so both agree on where the valid log ends.
                if (payloadLen <= 0 || payloadLen > 10_000_000) {
                    log.warn("WAL: invalid payload length {} at position {}, stopping recovery",
                            payloadLen, readChannel.position() - 4);
                    break;
                }

                // Read payload
                ByteBuffer payloadBuf = ByteBuffer.allocate(payloadLen);
                bytesRead = readChannel.read(payloadBuf);
                // A payload shorter than its prefix marks a torn final write.
                if (bytesRead < payloadLen) {
                    log.warn("WAL: truncated entry at position {}, stopping recovery",
                            readChannel.position());
                    break;
                }
                payloadBuf.flip();

                try {
                    // The backing array is exactly payloadLen bytes because the buffer was
                    // allocated to that size.
                    Map<String, Object> parsed = MAPPER.readValue(payloadBuf.array(), Map.class);
                    long logIndex = ((Number) parsed.get("logIndex")).longValue();
                    long term = ((Number) parsed.get("term")).longValue();
                    String commandType = (String) parsed.get("commandType");
                    Map<String, Object> cmdData = (Map<String, Object>) parsed.get("command");

                    entries.add(new WalEntry(logIndex, term, commandType, cmdData));
                } catch (Exception e) {
                    log.warn("WAL: failed to parse entry, stopping recovery: {}", e.getMessage());
                    break;
                }
            }
        }

        log.info("WAL recovery: read {} entries from {}", entries.size(), walFile);
        return entries;
    }

    /**
     * Truncate the WAL after a successful snapshot.
     */
    public synchronized void truncate() throws IOException {
        // Closed before deleting so no handle points at the old file; the new channel starts on an
        // empty file.
        channel.close();
        Files.deleteIfExists(walFile);
        channel = FileChannel.open(walFile, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        log.info("WAL truncated after snapshot");
    }

    @Override
    public synchronized void close() throws IOException {
        // Checks isOpen so calling close twice does not fail.
        if (channel.isOpen()) {
            channel.close();
        }
    }

    /**
     * Walks records from offset 0 with positional reads and returns the offset just past the last
     * record with a valid prefix, a complete payload and parseable JSON; e.g. records of 50 and 80
     * payload bytes followed by 3 stray bytes give 4+50+4+80 = 138. Only JSON syntax is checked,
     * so readAll can still stop earlier on missing fields.
     */
    private long validLength() throws IOException {
        long end = 0;
        try (FileChannel readChannel = FileChannel.open(walFile, StandardOpenOption.READ)) {
            ByteBuffer lenBuf = ByteBuffer.allocate(4);
            while (end < readChannel.size()) {
                lenBuf.clear();
                // Positional reads do not move the channel position, so the loop tracks its place
                // in end.
                if (readChannel.read(lenBuf, end) < 4) {
                    break;
                }
                lenBuf.flip();
                int payloadLen = lenBuf.getInt();
                if (payloadLen <= 0 || payloadLen > 10_000_000) {
                    break;
                }
                ByteBuffer payloadBuf = ByteBuffer.allocate(payloadLen);
                if (readChannel.read(payloadBuf, end + 4) < payloadLen) {
                    break;
                }
                try {
                    // The parsed value is discarded; only whether the bytes parse as a JSON object
                    // matters.
                    MAPPER.readValue(payloadBuf.array(), Map.class);
                } catch (Exception e) {
                    break;
                }
                end += 4 + payloadLen;
            }
        }
        return end;
    }

    /**
     * The pattern switch has no default, so it compiles only while it covers every permitted kind
     * of AgentStateCommand, and a new command kind needs its own case here.
     */
    private Map<String, Object> serializeCommand(AgentStateCommand command) {
        Map<String, Object> data = new LinkedHashMap<>();
        switch (command) {
            case AgentStateCommand.Checkpoint c -> {
                data.put("agentName", c.agentName());
                data.put("lastEventId", c.lastEventId());
                data.put("lastOffset", c.lastOffset());
                // Actions and snapshots are left as objects for Jackson to serialize with the
                // entry, and they come back from readAll as plain maps and lists inside
                // commandData.
                data.put("actions", c.actions());
            }
            case AgentStateCommand.PutMemory pm -> {
                data.put("agentName", pm.agentName());
                data.put("key", pm.key());
                data.put("value", pm.value());
            }
            case AgentStateCommand.ClearMemory cm -> {
                data.put("agentName", cm.agentName());
            }
            case AgentStateCommand.Restore r -> {
                // The whole snapshot goes into one entry, so a Restore record above 10,000,000
                // bytes ends recovery at that record.
                data.put("snapshot", r.snapshot());
            }
        }
        return data;
    }

    /**
     * A WAL entry record.
     */
    public record WalEntry(long logIndex, long term, String commandType, Map<String, Object> commandData) {
    }
}
