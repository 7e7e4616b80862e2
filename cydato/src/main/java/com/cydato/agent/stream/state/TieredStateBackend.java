package com.cydato.agent.stream.state;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Weigher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-tier {@link StateBackend} — Caffeine in-heap <b>hot</b> tier fronting
 * an H2 MVStore on-disk <b>cold</b> tier.
 *
 * <ul>
 *   <li><b>Hot tier (Caffeine)</b> — bounded by an approximate byte budget
 *       (default 64&nbsp;MiB). Entries evicted for size are written to the
 *       cold tier.</li>
 *   <li><b>Cold tier (H2 MVStore)</b> — on-disk compressed map. Every put
 *       is written through to it, and the hot tier is drained into it on
 *       {@link #markCheckpoint(long)}.</li>
 * </ul>
 *
 * <p>Reads hit the hot tier first, then fall through to the cold tier
 * on miss and re-populate the hot tier.
 *
 * <p><b>Persistence.</b> Every successful {@link #markCheckpoint(long)}
 * drains the hot tier into the cold tier, stores the snapshot id under a
 * reserved key and calls {@link MVStore#commit()}.
 *
 * <p><b>Serialization.</b> Values must implement {@link Serializable} —
 * the backend uses standard Java serialization.
 *
 * <p><b>Thread-safety.</b> Data-plane operations hold the read side of a
 * lifecycle lock; {@link #close} holds the write side.
 */
public final class TieredStateBackend implements StateBackend {

    private static final Logger log = LoggerFactory.getLogger(TieredStateBackend.class);

    /** Default hot-tier byte budget — 64 MiB. */
    public static final long DEFAULT_HOT_BUDGET_BYTES = 64L * 1024L * 1024L;

    /** Reserved internal key for the snapshot marker inside the cold tier. */
    private static final String CHECKPOINT_ID_KEY = "__ckpt";

    /** Name of the single MVMap inside the MVStore. */
    private static final String STATE_MAP_NAME = "state";

    private final String agentId;
    private final Path dbPath;
    private final long hotBudgetBytes;
    private final Cache<String, byte[]> hotTier;
    private final MVStore mvStore;
    private final MVMap<String, byte[]> coldTier;

    private final AtomicLong evictionCount = new AtomicLong(0L);
    private final AtomicLong coldHits = new AtomicLong(0L);
    private final AtomicLong hotHits = new AtomicLong(0L);
    private final AtomicLong lastSnapshotId = new AtomicLong(-1L);

    /**
     * Mutual exclusion between data-plane ops (read-locked) and
     * {@link #close} (write-locked) so an in-flight {@link #markCheckpoint}
     * cannot race the MVStore shutdown. {@code closed} is re-checked under
     * the read lock to reject calls that raced ahead of {@code close}'s
     * write-lock acquisition.
     */
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();

    private volatile boolean closed = false;

    /**
     * Open (or create) the backing MVStore under {@code stateDirectory}
     * using a 64&nbsp;MiB hot-tier budget.
     */
    public TieredStateBackend(String agentId, Path stateDirectory) {
        this(agentId, stateDirectory, DEFAULT_HOT_BUDGET_BYTES);
    }

    /**
     * Open (or create) the backing MVStore and configure the hot tier.
     *
     * @param agentId  unique agent id the backend scopes to
     * @param stateDirectory directory where the per-agent MVStore file is created
     * @param hotBudgetBytes approximate on-heap budget for the hot tier
     *                       (minimum 1 KiB)
     */
    public TieredStateBackend(String agentId, Path stateDirectory, long hotBudgetBytes) {
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("agentId required");
        }
        if (hotBudgetBytes < 1024L) {
            throw new IllegalArgumentException("hotBudgetBytes must be >= 1 KiB");
        }
        this.agentId = agentId;
        this.hotBudgetBytes = hotBudgetBytes;
        try {
            Files.createDirectories(stateDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create state directory " + stateDirectory, e);
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so agent id "team/a b" opens "team_a_b.mv.db".
        String safe = agentId.replaceAll("[^A-Za-z0-9._-]", "_");
        this.dbPath = stateDirectory.resolve(safe + ".mv.db");
        this.mvStore = new MVStore.Builder()
                .fileName(dbPath.toString())
                .autoCommitBufferSize(8192)
                .compress()
                .open();
        this.coldTier = mvStore.openMap(STATE_MAP_NAME);

        // Build a byte-weighted Caffeine cache whose eviction listener
        // pushes evicted entries into the cold tier. The weigher counts
        // UTF-16 chars + raw blob bytes plus a fixed overhead, clamped to
        // int because Caffeine weights are ints.
        Weigher<String, byte[]> weigher =
                (k, v) -> {
                    // Approximate heap cost per entry is 40 bytes of overhead, plus two bytes per
                    // key char, plus the blob. A 7-char key with a 100-byte blob weighs 40 + 14 +
                    // 100 = 154.
                    long w = 40L
                            + (k == null ? 0L : (long) k.length() * 2L)
                            + (v == null ? 0L : v.length);
                    return (int) Math.min(w, Integer.MAX_VALUE);
                };
        this.hotTier = Caffeine.newBuilder()
                .maximumWeight(hotBudgetBytes)
                .weigher(weigher)
                .recordStats()
                .evictionListener((String key, byte[] value, RemovalCause cause) -> {
                    // Nothing can be copied without both a key and a value.
                    if (key == null || value == null) return;
                    // Once closed, do NOT touch the MVStore; it may already
                    // be closed.
                    if (closed) return;
                    // Only size and expiry evictions are copied. Because put writes through, the
                    // cold tier usually already holds this value and the copy stores it again.
                    if (cause == RemovalCause.SIZE || cause == RemovalCause.EXPIRED) {
                        try {
                            coldTier.put(key, value);
                            evictionCount.incrementAndGet();
                        } catch (Exception e) {
                            log.warn("Failed to evict key {} to cold tier: {}",
                                    key, e.toString());
                        }
                    }
                })
                .build();

        // Recover the last committed snapshot id from the cold tier's
        // sentinel key so lastCheckpointId() is correct after reopen.
        byte[] sentinel = coldTier.get(CHECKPOINT_ID_KEY);
        // An absent sentinel (new store) or an unreadable one leaves the id at -1, which
        // StateCheckpointer turns into a first id of 1.
        if (sentinel != null) {
            try {
                Object id = deserialize(sentinel);
                // markCheckpoint writes the sentinel from an autoboxed long, so anything other
                // than a Long is ignored.
                if (id instanceof Long l) {
                    lastSnapshotId.set(l);
                }
            } catch (Exception ignored) {
                // Non-fatal — leave -1 so callers can detect.
            }
        }
    }

    @Override
    public Object get(String key) {
        if (key == null) return null;
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            byte[] hot = hotTier.getIfPresent(key);
            if (hot != null) {
                hotHits.incrementAndGet();
                return deserialize(hot);
            }
            // Load from the cold tier into the hot tier atomically per key.
            byte[] cold = hotTier.get(key, coldTier::get);
            if (cold == null) return null;
            coldHits.incrementAndGet();
            return deserialize(cold);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public void put(String key, Object value) {
        if (key == null) throw new IllegalArgumentException("key must not be null");
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            if (value == null) {
                // A null value means removal. The read lock is reentrant, so the nested call takes
                // it again without blocking.
                delete(key);
                return;
            }
            byte[] payload = serialize(value);
            hotTier.put(key, payload);
            // Write-through to cold; markCheckpoint commits it to disk.
            coldTier.put(key, payload);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public void delete(String key) {
        if (key == null) return;
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Removing from both tiers keeps a later get from reviving the key out of the cold
            // tier.
            hotTier.asMap().compute(key, (k, v) -> {
                coldTier.remove(k);
                return null;
            });
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public boolean containsKey(String key) {
        if (key == null) return false;
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // The hot tier is checked first to avoid a cold lookup; no value is deserialized.
            return hotTier.getIfPresent(key) != null || coldTier.containsKey(key);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public StateBackend.ScanIterator scan(String start, String end) {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Scan the cold tier as the single source of truth, skipping
            // the checkpoint sentinel.
            String lo = start == null ? coldTier.firstKey() : start;
            if (lo == null) return emptyIterator();
            return new TieredScanIterator(
                    rangeIterator(lo, end));
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Returns a range iterator over the cold tier exclusive of the
     * end bound. Entries with the reserved checkpoint key are skipped.
     */
    private Iterator<Map.Entry<String, byte[]>> rangeIterator(String lo, String hi) {
        Iterator<String> keyIter = coldTier.keyIterator(lo);
        return new Iterator<>() {
            String nextKey;
            {
                // Primes the first key so hasNext() can answer without advancing.
                nextKey = advance();
            }

            private String advance() {
                while (keyIter.hasNext()) {
                    String k = keyIter.next();
                    if (k == null) return null;
                    // Keys arrive in ascending order, so the first key at or past hi ends the
                    // range.
                    if (hi != null && k.compareTo(hi) >= 0) return null;
                    if (CHECKPOINT_ID_KEY.equals(k)) continue;
                    return k;
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return nextKey != null;
            }

            @Override
            public Map.Entry<String, byte[]> next() {
                String k = nextKey;
                // The value is read when next() is called. A key deleted since advance() therefore
                // yields a null value, which deserializes to null.
                byte[] v = coldTier.get(k);
                nextKey = advance();
                return new AbstractMap.SimpleImmutableEntry<>(k, v);
            }
        };
    }

    private StateBackend.ScanIterator emptyIterator() {
        return new StateBackend.ScanIterator() {
            @Override public boolean hasNext() { return false; }
            @Override public Map.Entry<String, Object> next() {
                throw new NoSuchElementException();
            }
            @Override public void close() { /* no-op */ }
        };
    }

    @Override
    public StateBackend.ScanIterator iterator() {
        return scan(null, null);
    }

    @Override
    public void markCheckpoint(long snapshotId) {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Drain the hot tier into the cold tier so the commit below
            // covers every entry.
            for (String k : hotTier.asMap().keySet()) {
                hotTier.asMap().computeIfPresent(k, (kk, v) -> {
                    coldTier.put(kk, v);
                    return v;
                });
            }
            // Persist the snapshot id as a sentinel.
            coldTier.put(CHECKPOINT_ID_KEY, serialize(snapshotId));
            // The commit happens before the id is recorded, so lastCheckpointId() never reports an
            // id that is not on disk. If the commit throws, the exception reaches the caller and
            // the id stays unchanged.
            mvStore.commit();
            lastSnapshotId.set(snapshotId);
            log.debug("Checkpoint {} committed for agent {} (cold size {} entries)",
                    snapshotId, agentId, coldTier.sizeAsLong());
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public long lastCheckpointId() {
        return lastSnapshotId.get();
    }

    @Override
    public void flush() {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            mvStore.commit();
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public long hotSize() {
        return hotTier.estimatedSize();
    }

    @Override
    public long hotSizeBytes() {
        long bytes = 0L;
        for (Map.Entry<String, byte[]> e : hotTier.asMap().entrySet()) {
            // This uses the same formula as the weigher, but unclamped and summed over a live
            // view, so the total is an estimate that can shift while writes run.
            bytes += 40L + (long) e.getKey().length() * 2L
                    + (e.getValue() == null ? 0 : e.getValue().length);
        }
        return bytes;
    }

    @Override
    public long coldSize() {
        long s = coldTier.sizeAsLong();
        // Subtract the reserved checkpoint sentinel so callers see the
        // user-perceived entry count.
        return coldTier.containsKey(CHECKPOINT_ID_KEY) ? Math.max(0L, s - 1L) : s;
    }

    @Override
    public long coldSizeBytes() {
        try {
            // This is the size of the compressed store file, not of the entries. It returns 0 when
            // the file cannot be read.
            return Files.size(dbPath);
        } catch (IOException e) {
            return 0L;
        }
    }

    /** Count of entries evicted from hot to cold tier since open. */
    public long evictionCount() {
        return evictionCount.get();
    }

    /** Hot-tier hits since open. */
    public long hotHits() {
        return hotHits.get();
    }

    /** Cold-tier hits (misses from the hot tier). */
    public long coldHits() {
        return coldHits.get();
    }

    /** The configured hot-tier byte budget. */
    public long hotBudgetBytes() {
        return hotBudgetBytes;
    }

    @Override
    public void close() {
        // Take write lock to block new in-flight ops and wait for any
        // reader to drain. markCheckpoint / put / get all read-lock.
        lifecycleLock.writeLock().lock();
        try {
            // A repeated close is a no-op.
            if (closed) return;
            // Mark closed FIRST so any eviction-listener invocation the
            // Caffeine cleanup below triggers sees the guard and bails
            // before touching the MVStore.
            closed = true;
            try {
                // The drain and commit run under the write lock, so no put or markCheckpoint can
                // interleave with them.
                hotTier.asMap().forEach(coldTier::put);
                mvStore.commit();
            } catch (Exception e) {
                log.warn("Error draining hot tier on close: {}", e.toString());
            }
            try {
                // Frees the heap copies; the closed flag set above keeps the listener from writing
                // to the store.
                hotTier.invalidateAll();
                hotTier.cleanUp();
            } catch (Exception ignored) {
                // Best-effort.
            }
            try {
                // The store is closed last, after the final commit.
                mvStore.close();
            } catch (Exception e) {
                log.warn("MVStore close failed: {}", e.toString());
            }
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    private void ensureOpen() {
        // Checked under the read lock, so a call that started just before close() took the write
        // lock is still rejected once close has finished.
        if (closed) {
            throw new IllegalStateException(
                    "TieredStateBackend(" + agentId + ") is closed");
        }
    }

    // ───────────────────── Serialization ─────────────────────

    static byte[] serialize(Object value) {
        // Checked up front so a non-serializable value fails with its class name instead of an I/O
        // error partway through the stream.
        if (!(value instanceof Serializable)) {
            throw new IllegalArgumentException(
                    "TieredStateBackend values must implement Serializable: "
                            + value.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("Serialization failed", e);
        }
        return bytes.toByteArray();
    }

    static Object deserialize(byte[] data) {
        if (data == null) return null;
        try (ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(data))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Both failure kinds are wrapped unchecked; the reopen path in the constructor catches
            // this and keeps -1.
            throw new RuntimeException("Deserialization failed", e);
        }
    }

    private static final class TieredScanIterator implements StateBackend.ScanIterator {
        private final Iterator<Map.Entry<String, byte[]>> base;

        TieredScanIterator(Iterator<Map.Entry<String, byte[]>> base) {
            this.base = base;
        }

        @Override public boolean hasNext() { return base.hasNext(); }
        @Override public Map.Entry<String, Object> next() {
            Map.Entry<String, byte[]> raw = base.next();
            Object value = TieredStateBackend.deserialize(raw.getValue());
            return new AbstractMap.SimpleImmutableEntry<>(raw.getKey(), value);
        }
        @Override public void close() { /* no-op */ }
    }
}
