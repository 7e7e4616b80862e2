package com.cydato.pulse.bridge.connector.jdbc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.runtime.OffsetStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-backed {@link OffsetStore} that persists source-system offsets per
 * connector across restarts.
 *
 * <h3>Storage layout</h3>
 * <p>Each connector has its own JSON file under
 * {@code <pulse.data.dir>/connector-offsets/<connectorId>.json}. The file
 * content is a map keyed by the canonical partition fingerprint:
 * <pre>
 *   {
 *     "{\"sys\":\"sap-prod\",\"tz\":\"UTC\"}": {
 *       "lastChangeId": 42
 *     },
 *     ...
 *   }
 * </pre>
 *
 * <h3>Durability guarantees</h3>
 * <ul>
 *   <li>Every {@link #save} is written to {@code <connectorId>.json.tmp}
 *       and then renamed over the live file, atomically where the
 *       filesystem supports it.</li>
 *   <li>A per-connector {@link ReentrantLock} serialises concurrent
 *       writers.</li>
 *   <li>An in-memory cache backs {@link #load} so steady-state reads
 *       don't hit the disk.</li>
 * </ul>
 */
public final class PulseStoreOffsetStore implements OffsetStore {

    private static final Logger log = LoggerFactory.getLogger(PulseStoreOffsetStore.class);
    /**
     * One shared mapper serves key building, reading and writing. It is never reconfigured after
     * construction, so Jackson allows concurrent use across connectors.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String OFFSET_SUBDIR = "connector-offsets";
    /**
     * The full generic type makes Jackson decode the file as fingerprint → offset fields. Numbers
     * come back as Jackson's default types, so a saved 42L loads back as Integer 42.
     */
    private static final TypeReference<Map<String, Map<String, Object>>> FILE_TYPE =
            new TypeReference<>() {};

    private final Path baseDir;

    /** connectorId → partitionFingerprint → offsetFields. */
    private final ConcurrentHashMap<String, Map<String, Map<String, Object>>> cache =
            new ConcurrentHashMap<>();

    /** Per-connector write lock — concurrent connectors don't contend. */
    private final ConcurrentHashMap<String, ReentrantLock> locks =
            new ConcurrentHashMap<>();

    /**
     * Default constructor. Resolves the data dir from
     * {@code pulse.data.dir} system property → {@code PULSE_HOME} env →
     * {@code PULSE_HOME} sysprop → {@code ./pulse-data} fallback.
     */
    public PulseStoreOffsetStore() {
        // The subdirectory goes under the resolved data dir. With no settings this gives
        // <cwd>/pulse-data/connector-offsets.
        this(resolveDataDir().resolve(OFFSET_SUBDIR));
    }

    /** Allows redirecting the directory. */
    public PulseStoreOffsetStore(Path baseDir) {
        // The directory is not created here. The first save creates it, and until then every load
        // returns empty.
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir");
    }

    // ── OffsetStore contract ───────────────────────────────────────

    @Override
    public void save(String connectorId, Map<String, Object> partition,
                     Map<String, Object> offset) {
        Objects.requireNonNull(connectorId, "connectorId");
        Objects.requireNonNull(partition, "partition");
        Objects.requireNonNull(offset, "offset");

        // computeIfAbsent gives every caller for the same connectorId one shared lock instance.
        // Entries are never removed, even by delete.
        ReentrantLock lock = locks.computeIfAbsent(connectorId, k -> new ReentrantLock());
        lock.lock();
        try {
            // The whole map is read under the lock, so two saves for one connector cannot drop
            // each other's partitions.
            Map<String, Map<String, Object>> all = loadAllLocked(connectorId);
            String fingerprint = partitionKey(partition);
            // The caller's map is copied so later changes to it do not reach the cache. A repeated
            // save for one partition replaces its fields entirely rather than merging them.
            all.put(fingerprint, new LinkedHashMap<>(offset));
            // This rewrites every partition of the connector, not just the one that changed.
            persistLocked(connectorId, all);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Optional<Map<String, Object>> load(String connectorId,
                                               Map<String, Object> partition) {
        Objects.requireNonNull(connectorId, "connectorId");
        Objects.requireNonNull(partition, "partition");

        // Read path takes the same per-connector lock as save and delete.
        ReentrantLock lock = locks.computeIfAbsent(connectorId, k -> new ReentrantLock());
        lock.lock();
        try {
            Map<String, Map<String, Object>> all = loadAllLocked(connectorId);
            // A missing file, an unreadable file and an unknown partition all end here as empty.
            Map<String, Object> offset = all.get(partitionKey(partition));
            // A copy is returned so callers cannot alter the cached offsets.
            return offset == null ? Optional.empty() : Optional.of(new LinkedHashMap<>(offset));
        } finally {
            lock.unlock();
        }
    }

    /** Erase a connector's offsets, both cached and on disk. */
    public void delete(String connectorId) {
        Objects.requireNonNull(connectorId, "connectorId");
        ReentrantLock lock = locks.computeIfAbsent(connectorId, k -> new ReentrantLock());
        lock.lock();
        try {
            // The cache is cleared first, inside the lock, so the next access rebuilds from disk.
            cache.remove(connectorId);
            Path file = fileFor(connectorId);
            try {
                Files.deleteIfExists(file);
            } catch (IOException ex) {
                // Only logged. A file left behind is read back on the next access, because the
                // cache entry is already gone.
                log.warn("PulseStoreOffsetStore: failed to delete offset file {}: {}",
                         file, ex.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /** Visible for tests — return the resolved base directory. */
    Path baseDir() {
        return baseDir;
    }

    // ── Internals ──────────────────────────────────────────────────

    /**
     * Partition fingerprint: canonical JSON of the partition
     * map (sorted keys for determinism). Two equivalent partition maps
     * with different iteration order map to the same fingerprint.
     */
    static String partitionKey(Map<String, Object> partition) {
        // We rely on TreeMap's natural-order sort via the sorted copy so
        // {a=1, b=2} and {b=2, a=1} hash equally.
        try {
            // Only top-level keys are sorted: {b=2, a=1} becomes {"a":1,"b":2}. Nested maps keep
            // their own order. A null key throws here and again in the fallback, so it reaches the
            // caller.
            Map<String, Object> ordered = new TreeMap<>(partition);
            return MAPPER.writeValueAsString(ordered);
        } catch (Exception ex) {
            // Values that can't be serialised fall back to the
            // toString fingerprint so we don't refuse to persist.
            return new TreeMap<>(partition).toString();
        }
    }

    /**
     * Load all offsets for {@code connectorId} into the cache (loading
     * lazily from disk on first access). Caller MUST hold the lock for
     * this connector.
     */
    private Map<String, Map<String, Object>> loadAllLocked(String connectorId) {
        // This returns the cached map itself, not a copy. save mutates it in place.
        Map<String, Map<String, Object>> all = cache.get(connectorId);
        if (all != null) {
            return all;
        }
        all = readFromDisk(connectorId);
        cache.put(connectorId, all);
        return all;
    }

    /** Persist all offsets for {@code connectorId} via temp file + rename. Caller MUST hold the lock. */
    private void persistLocked(String connectorId,
                               Map<String, Map<String, Object>> all) {
        Path file = fileFor(connectorId);
        try {
            Files.createDirectories(file.getParent());
            // Serialising first means a serialisation error leaves both the live and temp files
            // untouched.
            byte[] bytes = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(all);
            // The temp file is a sibling, e.g. orders.json → orders.json.tmp, so the rename stays
            // within one directory.
            Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
            Files.write(tmp, bytes);
            try {
                // With ATOMIC_MOVE a reader sees the whole old file or the whole new one, never a
                // partial write.
                Files.move(tmp, file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicEx) {
                // Some filesystems lack ATOMIC_MOVE support — fall back
                // to a non-atomic rename so the data is still written.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            cache.put(connectorId, all);
        } catch (IOException ex) {
            // A stale .tmp may remain. The next write truncates and reuses it.
            log.warn("PulseStoreOffsetStore: failed to persist offsets for {}: {}",
                     connectorId, ex.getMessage());
            // Don't rethrow — a failed offset write is only logged so the
            // caller keeps running.
        }
    }

    private Map<String, Map<String, Object>> readFromDisk(String connectorId) {
        Path file = fileFor(connectorId);
        // No file yet, on first run or after delete, means no offsets.
        if (!Files.exists(file)) {
            return new HashMap<>();
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            Map<String, Map<String, Object>> parsed =
                    MAPPER.readValue(bytes, FILE_TYPE);
            // A file containing JSON null parses to null and counts as empty. The result is copied
            // into a mutable map.
            return parsed != null ? new HashMap<>(parsed) : new HashMap<>();
        } catch (IOException ex) {
            // Corrupt or unreadable file — log and start fresh. The next
            // save will overwrite it.
            log.warn("PulseStoreOffsetStore: failed to read offset file {}: {}",
                     file, ex.getMessage());
            return new HashMap<>();
        }
    }

    private Path fileFor(String connectorId) {
        // Sanitize the connector ID for filesystem safety.
        String safe = connectorId.replaceAll("[^a-zA-Z0-9._-]", "_");
        return baseDir.resolve(safe + ".json");
    }

    /**
     * Resolves the data directory: {@code pulse.data.dir} system property,
     * then {@code PULSE_HOME} env, then {@code PULSE_HOME} system property,
     * else {@code ./pulse-data}.
     */
    private static Path resolveDataDir() {
        String prop = System.getProperty("pulse.data.dir");
        // Blank counts as unset at every step, so an empty value falls through to the next source.
        if (prop == null || prop.isBlank()) {
            prop = System.getenv("PULSE_HOME");
        }
        if (prop == null || prop.isBlank()) {
            prop = System.getProperty("PULSE_HOME");
        }
        if (prop != null && !prop.isBlank()) {
            // Relative values resolve against the working directory at the time of this call.
            return Path.of(prop).toAbsolutePath();
        }
        return Path.of("pulse-data").toAbsolutePath();
    }

    @Override
    public String toString() {
        // connectors counts cache entries only, not files on disk.
        return "PulseStoreOffsetStore[baseDir=" + baseDir + ", connectors=" + cache.size() + "]";
    }

    // ── Test-only helpers ──────────────────────────────────────────

    /** Visible for tests — serialise the stored offsets for a connector as JSON. */
    String dumpForTest(String connectorId) {
        try {
            // If the connector is not cached yet, this reads it from disk into the cache.
            return new String(MAPPER.writerWithDefaultPrettyPrinter()
                    .writeValueAsBytes(loadAllLocked(connectorId)),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "<error>";
        }
    }
}
