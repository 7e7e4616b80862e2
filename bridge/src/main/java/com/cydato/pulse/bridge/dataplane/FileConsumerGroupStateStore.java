package com.cydato.pulse.bridge.dataplane;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-artefact impl of {@link ConsumerGroupStateStore} — one JSON file
 * per group under {@code <base>/consumer-groups/<group-id>.json}.
 *
 * <h2>Storage layout</h2>
 *
 * {@code <base>/consumer-groups/<sanitised-group-id>.json} — one file
 * per group. Contents are a single JSON object; the wire schema mirrors
 * {@link ConsumerGroupSnapshot} field-for-field. Writes use the
 * atomic-rename pattern (write to {@code .tmp}, then {@code Files.move}
 * with {@code ATOMIC_MOVE}) so a crash mid-write does not leave a
 * half-written file in place where the file system supports atomic moves.
 *
 * <h2>Threading</h2>
 *
 * <ul>
 *   <li>{@link #cache} ({@link ConcurrentHashMap}) — lock-free reads on
 *       the hot path.</li>
 *   <li>{@link #locks} ({@code ConcurrentHashMap<String, ReentrantLock>})
 *       — per-group mutex so two concurrent writers on the same group
 *       serialise; writes for different groups run in parallel.</li>
 * </ul>
 *
 * <h2>Sanitising group ids</h2>
 *
 * Group ids are arbitrary strings; some are not safe as filename
 * components. We swap any character outside {@code [a-zA-Z0-9._-]} for
 * {@code _} and append {@code "~" + Integer.toHexString(hashCode)} of the
 * original id, so ids that differ only in swapped characters keep apart;
 * on the edge case where sanitisation collapses to an empty string (or
 * all-underscores), we fall back to
 * {@code "g_" + Integer.toHexString(hashCode)} of the original id.
 */
public final class FileConsumerGroupStateStore implements ConsumerGroupStateStore {

    private static final Logger log = LoggerFactory.getLogger(FileConsumerGroupStateStore.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SUBDIR = "consumer-groups";

    /** On-disk JSON shape: a single JSON object. */
    private static final TypeReference<Map<String, Object>> JSON_TYPE =
            new TypeReference<>() { };

    private final Path baseDir;
    private final ConcurrentHashMap<String, ConsumerGroupSnapshot> cache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Production constructor — base directory resolved from
     * {@code pulse.data.dir} system property →
     * {@code PULSE_HOME} env → {@code PULSE_HOME} system property →
     * {@code ./pulse-data} relative to CWD. The {@code consumer-groups/}
     * subdir is appended automatically.
     */
    public FileConsumerGroupStateStore() {
        this(resolveDataDir().resolve(SUBDIR));
    }

    /**
     * Test / explicit constructor. {@code baseDir} should already
     * include the {@code consumer-groups/} subdir; the store does NOT
     * append it again — that lets test harnesses pin an exact on-disk
     * layout.
     */
    public FileConsumerGroupStateStore(Path baseDir) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir");
    }

    @Override
    public Optional<ConsumerGroupSnapshot> load(String groupId) {
        Objects.requireNonNull(groupId, "groupId");
        // A hit returns the cached instance without touching disk, so edits to the file are not
        // seen while the entry is cached.
        ConsumerGroupSnapshot cached = cache.get(groupId);
        if (cached != null) {
            return Optional.of(cached);
        }
        // Cache-miss path. Read under the per-group lock so the cache
        // put cannot interleave with a concurrent save or delete of the
        // same group, which also update the cache under the lock.
        ReentrantLock lock = locks.computeIfAbsent(groupId, k -> new ReentrantLock());
        lock.lock();
        try {
            cached = cache.get(groupId);
            if (cached != null) {
                return Optional.of(cached);
            }
            ConsumerGroupSnapshot fromDisk = readFromDisk(groupId);
            if (fromDisk != null) {
                cache.put(groupId, fromDisk);
                return Optional.of(fromDisk);
            }
            return Optional.empty();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void save(String groupId, ConsumerGroupSnapshot snapshot) {
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(snapshot, "snapshot");
        if (!groupId.equals(snapshot.groupId())) {
            throw new IllegalArgumentException(
                    "groupId mismatch: arg=" + groupId + " snapshot=" + snapshot.groupId());
        }
        // Locks are keyed by the raw group id and never removed, so a later save or delete of the
        // same id reuses the same lock. Ids that differ only in replaced characters still get
        // files of their own (see sanitise).
        ReentrantLock lock = locks.computeIfAbsent(groupId, k -> new ReentrantLock());
        lock.lock();
        try {
            // The disk write comes first. persistLocked throws on I/O failures, so the cache is
            // not updated when the file was not.
            persistLocked(groupId, snapshot);
            cache.put(groupId, snapshot);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void delete(String groupId) {
        Objects.requireNonNull(groupId, "groupId");
        ReentrantLock lock = locks.computeIfAbsent(groupId, k -> new ReentrantLock());
        lock.lock();
        try {
            // The cache entry goes first. If the file delete then fails, the error is thrown to
            // the caller and the next cache miss reloads the old file.
            cache.remove(groupId);
            Path file = fileFor(groupId);
            try {
                Files.deleteIfExists(file);
            } catch (IOException ex) {
                log.warn("FileConsumerGroupStateStore: failed to delete {}: {}", file, ex.getMessage());
                throw new UncheckedIOException("failed to delete " + file, ex);
            }
        } finally {
            lock.unlock();
        }
    }

    /** Visible for tests. */
    Path baseDir() {
        return baseDir;
    }

    /** Visible for tests — clear the in-memory cache to force a disk
     *  reload on the next {@link #load}. */
    void clearCacheForTest() {
        cache.clear();
    }

    // ------------------------------------------------------------------
    // Internal write path
    // ------------------------------------------------------------------

    private void persistLocked(String groupId, ConsumerGroupSnapshot snapshot) {
        Path file = fileFor(groupId);
        try {
            // This runs on every save, so a removed directory is recreated.
            Files.createDirectories(file.getParent());
            Map<String, Object> wire = toWire(snapshot);
            byte[] bytes = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(wire);
            // The temp file sits beside the target so the rename stays in one directory and file
            // system, which ATOMIC_MOVE needs. Its name is fixed per group, so only the per-group
            // lock keeps two writers off it.
            Path tmp = file.resolveSibling(file.getFileName().toString() + ".tmp");
            Files.write(tmp, bytes);
            try {
                Files.move(
                        tmp,
                        file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException atomicEx) {
                // This replace is not atomic, so a crash during it is not covered by the
                // atomic-rename guarantee.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            log.warn("FileConsumerGroupStateStore: failed to persist {}: {}", groupId, ex.getMessage());
            throw new UncheckedIOException("failed to persist " + groupId, ex);
        }
    }

    /** Reconstruct a snapshot from its on-disk JSON shape. */
    private ConsumerGroupSnapshot readFromDisk(String groupId) {
        Path file = fileFor(groupId);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            Map<String, Object> wire = MAPPER.readValue(bytes, JSON_TYPE);
            return fromWire(wire);
        } catch (IOException | RuntimeException ex) {
            log.warn("FileConsumerGroupStateStore: failed to read {}: {} — treating as empty",
                    file, ex.getMessage());
            return null;
        }
    }

    private Path fileFor(String groupId) {
        return baseDir.resolve(sanitise(groupId) + ".json");
    }

    /**
     * Sanitise a group id for use as a filename. Replaces every
     * character outside {@code [a-zA-Z0-9._-]} with {@code _} and then
     * appends {@code "~"} and the hex hash of the original id; an id with
     * nothing replaced is used as it is.
     *
     * <p>Edge case (empty, or all-underscore — e.g. the input
     * is entirely whitespace) fallback: {@code "g_" +
     * Integer.toHexString(hashCode)}. The hashcode is over the
     * ORIGINAL string so inputs whose sanitised form collapses still
     * usually map to different files.
     */
    static String sanitise(String groupId) {
        String safe = groupId.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (safe.isEmpty() || safe.chars().allMatch(c -> c == '_')) {
            // Example: "   " sanitises to "___", so the file name becomes "g_" plus the hex hash
            // of "   ".
            return "g_" + Integer.toHexString(groupId.hashCode());
        }
        // "a/b" and "a:b" both become "a_b", so the hash of the original keeps their files apart.
        // "~" is never in an id left as it is, so such an id cannot take the same name.
        return safe.equals(groupId) ? safe : safe + "~" + Integer.toHexString(groupId.hashCode());
    }

    // ------------------------------------------------------------------
    // JSON wire codec
    // ------------------------------------------------------------------

    private static Map<String, Object> toWire(ConsumerGroupSnapshot s) {
        Map<String, Object> wire = new LinkedHashMap<>();
        wire.put("groupId", s.groupId());
        wire.put("memberId", s.memberId());
        wire.put("topics", new LinkedHashSet<>(s.topics()));
        Map<String, Long> offsets = new LinkedHashMap<>();
        for (var e : s.partitionOffsets().entrySet()) {
            // Keys are stored in encoded form, so TopicPartitionKey.decode must accept exactly
            // what encode produces.
            offsets.put(e.getKey().encode(), e.getValue());
        }
        wire.put("partitionOffsets", offsets);
        wire.put("generation", s.generation());
        wire.put("lastUpdatedMs", s.lastUpdatedMs());
        return wire;
    }

    private static ConsumerGroupSnapshot fromWire(Map<String, Object> wire) {
        // A missing field gives null. A non-string value throws ClassCastException, which
        // readFromDisk handles.
        String groupId = (String) wire.get("groupId");
        String memberId = (String) wire.get("memberId");
        Set<String> topics = new LinkedHashSet<>();
        Object topicsRaw = wire.get("topics");
        if (topicsRaw instanceof Iterable<?> iter) {
            for (Object t : iter) {
                if (t != null) {
                    topics.add(t.toString());
                }
            }
        }
        Map<ConsumerGroupSnapshot.TopicPartitionKey, Long> offsets = new LinkedHashMap<>();
        Object offsetsRaw = wire.get("partitionOffsets");
        if (offsetsRaw instanceof Map<?, ?> rawMap) {
            for (var e : rawMap.entrySet()) {
                String key = e.getKey().toString();
                // Jackson yields Integer for small numbers and Long for large ones, hence the
                // Number route. A null or non-numeric value throws, and readFromDisk then treats
                // the whole file as unreadable.
                long value = ((Number) e.getValue()).longValue();
                offsets.put(ConsumerGroupSnapshot.TopicPartitionKey.decode(key), value);
            }
        }
        // A missing or non-numeric field reads as 0.
        long generation = wire.get("generation") instanceof Number gn ? gn.longValue() : 0L;
        long lastUpdatedMs = wire.get("lastUpdatedMs") instanceof Number ln ? ln.longValue() : 0L;
        return new ConsumerGroupSnapshot(groupId, memberId, topics, offsets, generation, lastUpdatedMs);
    }

    /**
     * Resolve the base data directory: {@code pulse.data.dir} system
     * property → {@code PULSE_HOME} env → {@code PULSE_HOME} system
     * property → {@code ./pulse-data}, always as an absolute path.
     */
    private static Path resolveDataDir() {
        String prop = System.getProperty("pulse.data.dir");
        if (prop == null || prop.isBlank()) {
            prop = System.getenv("PULSE_HOME");
        }
        if (prop == null || prop.isBlank()) {
            prop = System.getProperty("PULSE_HOME");
        }
        if (prop != null && !prop.isBlank()) {
            // A relative value is resolved against the working directory once, at construction.
            return Path.of(prop).toAbsolutePath();
        }
        return Path.of("pulse-data").toAbsolutePath();
    }

    @Override
    public String toString() {
        return "FileConsumerGroupStateStore[baseDir=" + baseDir + ", cachedGroups=" + cache.size() + "]";
    }
}
