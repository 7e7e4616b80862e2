/*
 * Keeps each agent's dead-letter entries in memory and mirrors them to one binary file per agent
 * under a base directory. The first save, load or clear for an agent reads its file into a cached
 * list. Later calls change that list while holding the list's own lock, then rewrite the whole
 * file through a temp file and rename. Remove only acts on agents already cached, and size reads
 * the file without caching it when nothing is cached. Read and write failures are logged, not
 * thrown, so the cached list can differ from the file.
 */
package com.cydato.agent.lifecycle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-based DLQ persistence using a simple binary format.
 *
 * <p>File format per agent (written to a tmp file, then atomically renamed):
 * <pre>
 *   byte    version (0x01)
 *   int     entry count
 *   entries[]:
 *     String  eventId        (2-byte length + UTF-8)
 *     String  eventType
 *     String  topic
 *     String  failureReason
 *     long    failedAtMs
 *     int     payloadLength  (-1 = no payload)
 *     bytes   payloadData
 * </pre>
 *
 * <p>Settings:
 * <ul>
 *   <li>Directory: configured at construction</li>
 *   <li>File name: {@code {agentName}.dlq}</li>
 * </ul>
 */
public final class FileAgentDlqStore implements AgentDlqStore {

    private static final Logger log = LoggerFactory.getLogger(FileAgentDlqStore.class);
    /**
     * Written as the first byte of every file; loadFromDisk treats any other value as unreadable
     * and returns an empty list.
     */
    private static final byte FORMAT_VERSION = 1;

    private final Path baseDir;
    /**
     * Each agent name maps to one mutable list, and that list object is also the lock that
     * serializes every change and file write for that agent.
     */
    private final Map<String, List<StoredDlqEntry>> cache = new ConcurrentHashMap<>();

    /**
     * The directory is created up front, so persistToDisk can open its temp file without checking;
     * failure surfaces as an unchecked exception.
     */
    public FileAgentDlqStore(Path baseDir) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir");
        try {
            Files.createDirectories(baseDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create DLQ store directory: " + baseDir, e);
        }
    }

    @Override
    public void save(String agentName, AgentInstance.FailedEvent entry, byte[] payload) {
        // The disk read happens only when the agent is not yet cached, and the result is copied
        // into an ArrayList so it can be changed.
        List<StoredDlqEntry> entries = cache.computeIfAbsent(agentName,
                k -> new ArrayList<>(loadFromDisk(agentName)));
        synchronized (entries) {
            entries.add(new StoredDlqEntry(entry, payload));
            // Persisting inside the lock keeps writes for one agent from interleaving, so the file
            // follows the list's order.
            persistToDisk(agentName, entries);
        }
    }

    @Override
    public List<StoredDlqEntry> load(String agentName) {
        List<StoredDlqEntry> entries = cache.computeIfAbsent(agentName,
                k -> new ArrayList<>(loadFromDisk(agentName)));
        synchronized (entries) {
            // The copy is taken under the lock, so the caller gets a snapshot that later saves or
            // removals do not change.
            return List.copyOf(entries);
        }
    }

    @Override
    public boolean remove(String agentName, String eventId) {
        List<StoredDlqEntry> entries = cache.get(agentName);
        if (entries == null) return false;
        synchronized (entries) {
            // Every entry with a matching eventId is dropped, duplicates included; the file is
            // rewritten only if something was removed.
            boolean removed = entries.removeIf(e -> e.entry().eventId().equals(eventId));
            if (removed) persistToDisk(agentName, entries);
            return removed;
        }
    }

    @Override
    public int clear(String agentName) {
        List<StoredDlqEntry> entries = cache.computeIfAbsent(agentName,
                k -> new ArrayList<>(loadFromDisk(agentName)));
        synchronized (entries) {
            int count = entries.size();
            entries.clear();
            // The file is deleted rather than rewritten empty; a missing file later loads as an
            // empty list.
            Path file = baseDir.resolve(sanitize(agentName) + ".dlq");
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                log.error("Failed to delete DLQ file for agent '{}': {}", agentName, e.getMessage(), e);
            }
            // Removing only if the mapping is still this list drops the cache entry, so the next
            // access reloads from disk.
            cache.remove(agentName, entries);
            return count;
        }
    }

    @Override
    public int size(String agentName) {
        List<StoredDlqEntry> entries = cache.get(agentName);
        if (entries != null) {
            synchronized (entries) { return entries.size(); }
        }
        // Reads the file without adding it to the cache.
        return loadFromDisk(agentName).size();
    }

    // -------------------------------------------------------------------------
    // Binary serialization
    // -------------------------------------------------------------------------

    private void persistToDisk(String agentName, List<StoredDlqEntry> entries) {
        try {
            Path target = baseDir.resolve(sanitize(agentName) + ".dlq");
            // The temp file sits beside the target, so the rename stays within one directory.
            Path tmp = baseDir.resolve(sanitize(agentName) + ".dlq.tmp");

            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
                out.writeByte(FORMAT_VERSION);
                out.writeInt(entries.size());
                for (StoredDlqEntry stored : entries) {
                    writeEntry(out, stored);
                }
            }

            // Atomic rename so readers never see a partially written file
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The cached list keeps the change even though the file still holds the previous
            // contents.
            log.error("Failed to persist DLQ for agent '{}': {}", agentName, e.getMessage(), e);
        }
    }

    private List<StoredDlqEntry> loadFromDisk(String agentName) {
        Path file = baseDir.resolve(sanitize(agentName) + ".dlq");
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }

        List<StoredDlqEntry> entries = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            byte version = in.readByte();
            if (version != FORMAT_VERSION) {
                log.error("Unsupported DLQ file version {} for agent '{}'", version, agentName);
                // An unknown version yields an empty list; the next save for that agent then
                // overwrites the file in the current format.
                return new ArrayList<>();
            }

            int count = in.readInt();

            for (int i = 0; i < count; i++) {
                entries.add(readEntry(in));
            }

            log.info("Loaded {} DLQ entries for agent '{}'", count, agentName);
            return entries;
        } catch (IOException e) {
            // The entries read before the failure are kept, so the next save does not drop them.
            log.error("Failed to load DLQ for agent '{}': {}", agentName, e.getMessage(), e);
            // A truncated file, for example a count of 5 with only 3 complete entries, yields
            // those 3 entries.
            return entries;
        }
    }

    private void writeEntry(DataOutputStream out, StoredDlqEntry stored) throws IOException {
        writeString(out, stored.entry().eventId());
        writeString(out, stored.entry().eventType());
        // Null topic and reason are stored as empty strings, and readEntry turns empty back into
        // null, so both come back as null.
        writeString(out, stored.entry().topic() != null ? stored.entry().topic() : "");
        writeString(out, stored.entry().failureReason() != null ? stored.entry().failureReason() : "");
        out.writeLong(stored.entry().failedAtMs());

        if (stored.payload() != null) {
            out.writeInt(stored.payload().length);
            out.write(stored.payload());
        } else {
            // -1 keeps a null payload apart from a zero-length one, which is stored as length 0
            // with no bytes.
            out.writeInt(-1); // no payload marker
        }
    }

    private StoredDlqEntry readEntry(DataInputStream in) throws IOException {
        String eventId = readString(in);
        String eventType = readString(in);
        String topic = readString(in);
        String reason = readString(in);
        long failedAtMs = in.readLong();
        int payloadLen = in.readInt();

        byte[] payload = null;
        // Length 0 gives an empty array, and -1 leaves the payload null.
        if (payloadLen >= 0) {
            payload = new byte[payloadLen];
            in.readFully(payload);
        }

        return new StoredDlqEntry(
                new AgentInstance.FailedEvent(eventId, eventType,
                        topic.isEmpty() ? null : topic,
                        reason.isEmpty() ? null : reason,
                        failedAtMs),
                payload);
    }

    private void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The 2-byte length is read back unsigned, so it covers 0 to 65535 bytes of UTF-8, not
        // characters: "é" counts as 2. Longer values are cut at a character boundary.
        int len = Math.min(bytes.length, 0xFFFF);
        while (len < bytes.length && (bytes[len] & 0xC0) == 0x80) len--;
        // writeShort keeps only the low 16 bits, so 65535 is written as 0xFFFF, and readString
        // reads it back unsigned as 65535.
        out.writeShort(len);
        out.write(bytes, 0, len);
    }

    private String readString(DataInputStream in) throws IOException {
        int len = in.readUnsignedShort();
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private String sanitize(String name) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "fraud detector/v2" maps to "fraud_detector_v2.dlq"; "a b" and "a_b"
        // share one file.
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
