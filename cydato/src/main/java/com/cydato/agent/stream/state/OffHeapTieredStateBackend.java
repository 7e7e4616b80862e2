package com.cydato.agent.stream.state;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Off-heap two-tier backend for streaming operator state.
 *
 * <p>A durable on-disk MVStore is the source of truth, and a hot tier
 * serves the bulk of reads / writes. The hot tier is an
 * {@link OffHeapHotTier} that copies value bytes out of the heap via the
 * FFM {@code MemorySegment} API, with its eviction budget expressed in
 * <em>bytes</em>, not entries.</p>
 *
 * <p>Values are serialised through {@code TieredStateBackend.serialize}
 * before they reach either tier.</p>
 */
public final class OffHeapTieredStateBackend implements StateBackend {

    private static final Logger log = LoggerFactory.getLogger(OffHeapTieredStateBackend.class);

    /** Default DRAM ceiling for the off-heap hot tier: 64 MiB. */
    public static final long DEFAULT_HOT_BUDGET_BYTES = 64L * 1024 * 1024;
    /** Reserved MVStore key for the last-checkpoint id. */
    private static final String CHECKPOINT_ID_KEY = "__ckpt";
    /**
     * Name of the MVStore map holding all entries; changing it opens an empty map over an existing
     * file.
     */
    private static final String STATE_MAP_NAME = "state";

    private final String agentId;
    private final Path dbPath;
    private final long hotBudgetBytes;
    private final OffHeapHotTier hotTier;
    private final MVStore mvStore;
    private final MVMap<String, byte[]> coldTier;

    private final AtomicLong coldHits = new AtomicLong(0);
    private final AtomicLong hotHits = new AtomicLong(0);
    /**
     * -1 means no checkpoint id has been recorded or recovered.
     */
    private final AtomicLong lastSnapshotId = new AtomicLong(-1);

    /** Single lifecycle lock; ensures close() blocks while in-flight
     * operations drain. close() takes the write side; every other
     * lifecycle-checked operation takes the read side. */
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();

    /** Keeps a cold read plus hot promotion, and a checkpoint's copy of a
     * hot entry, atomic with respect to put / delete updates of both tiers. */
    private final Object tierLock = new Object();

    /** Closed-flag. The only mutator is close(), which holds the write
     * lock while it drains. */
    private volatile boolean closed = false;

    public OffHeapTieredStateBackend(String agentId, Path stateDirectory) {
        this(agentId, stateDirectory, DEFAULT_HOT_BUDGET_BYTES);
    }

    public OffHeapTieredStateBackend(String agentId, Path stateDirectory, long hotBudgetBytes) {
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("agentId required");
        }
        // Checked here as well, so a bad budget fails before the directory is created or the store
        // file is opened.
        if (hotBudgetBytes < 1024) {
            throw new IllegalArgumentException("hotBudgetBytes must be >= 1 KiB");
        }
        this.agentId = agentId;
        this.hotBudgetBytes = hotBudgetBytes;
        try {
            Files.createDirectories(stateDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create state directory " + stateDirectory, e);
        }
        // An existing MVStore file for this agent is reopened as-is.
        String safe = agentId.replaceAll("[^A-Za-z0-9._-]", "_");
        // Characters other than letters, digits, '.', '_' and '-' become '_': agent id "team/a b"
        // gives "team_a_b.mv.db".
        this.dbPath = stateDirectory.resolve(safe + ".mv.db");
        // MVStore takes this buffer size in KB, so 8 * 1024 means about 8 MiB of unsaved changes
        // before a background write.
        this.mvStore = new MVStore.Builder()
                .fileName(dbPath.toString())
                .autoCommitBufferSize(8 * 1024)
                .compress()
                .open();
        this.coldTier = mvStore.openMap(STATE_MAP_NAME);
        // The hot tier always starts empty; state from an earlier run is served from the cold tier
        // and promoted on read.
        this.hotTier = new OffHeapHotTier(hotBudgetBytes);

        byte[] sentinel = coldTier.get(CHECKPOINT_ID_KEY);
        if (sentinel != null) {
            try {
                Object id = TieredStateBackend.deserialize(sentinel);
                // Only a Long sentinel is used; any other type leaves the id at -1.
                if (id instanceof Long l) {
                    lastSnapshotId.set(l);
                }
            } catch (Exception ignored) {
                // Sentinel corruption is non-fatal — the next markCheckpoint
                // will overwrite it.
            }
        }
    }

    @Override
    public Object get(String key) {
        // A null key returns null without taking the lock, even after close.
        if (key == null) return null;
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Hot hit: deserialise out of off-heap slot bytes.
            byte[] hot = hotTier.get(key);
            if (hot != null) {
                hotHits.incrementAndGet();
                return TieredStateBackend.deserialize(hot);
            }
            // Miss: fall through to MVStore.
            byte[] cold;
            synchronized (tierLock) {
                cold = coldTier.get(key);
                if (cold == null) return null;
                coldHits.incrementAndGet();
                // Promote into the off-heap tier for subsequent reads.
                hotTier.put(key, cold);
            }
            return TieredStateBackend.deserialize(cold);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public void put(String key, Object value) {
        // Null keys are rejected before the lock, so this throws even after close.
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            if (value == null) {
                // The read lock is reentrant, so the nested delete does not block behind a waiting
                // close.
                delete(key);
                return;
            }
            // Serialised once; both tiers store the same bytes, the hot tier as its own off-heap
            // copy.
            byte[] payload = TieredStateBackend.serialize(value);
            synchronized (tierLock) {
                // Write to the off-heap tier first.
                hotTier.put(key, payload);
                // Durable copy via the cold tier.
                coldTier.put(key, payload);
            }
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
            // Both tiers are cleared; removing only the hot copy would let the next get reload the
            // value from the cold tier.
            synchronized (tierLock) {
                hotTier.invalidate(key);
                coldTier.remove(key);
            }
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
            // The hot tier is asked first to skip a store lookup when the key is resident.
            return hotTier.containsKey(key) || coldTier.containsKey(key);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public ScanIterator scan(String start, String end) {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // With no start the scan begins at the first stored key; scans read only the cold
            // tier.
            String lo = start == null ? coldTier.firstKey() : start;
            if (lo == null) {
                // A null first key means the map is empty.
                return emptyIterator();
            }
            return new OffHeapScanIterator(rangeIterator(lo, end));
        } finally {
            // The iterator reads the MVStore lazily; the read lock is
            // held only while it is created.
            lifecycleLock.readLock().unlock();
        }
    }

    private java.util.Iterator<java.util.Map.Entry<String, byte[]>> rangeIterator(
            String lo, String hi) {
        // Starts at the first key greater than or equal to lo.
        java.util.Iterator<String> keyIter = coldTier.keyIterator(lo);
        return new java.util.Iterator<>() {
            String nextKey;

            { nextKey = advance(); }

            private String advance() {
                while (keyIter.hasNext()) {
                    String k = keyIter.next();
                    if (k == null) return null;
                    // End is exclusive: scan("a", "c") yields keys starting with "a" or "b" but
                    // not "c".
                    if (hi != null && k.compareTo(hi) >= 0) return null;
                    // The checkpoint sentinel shares the map and is never returned.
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
            public java.util.Map.Entry<String, byte[]> next() {
                String k = nextKey;
                // The value is read when next is called, so a key deleted after the look-ahead
                // comes back with a null value.
                byte[] v = coldTier.get(k);
                // Looks one key ahead so hasNext needs no store access.
                nextKey = advance();
                return new java.util.AbstractMap.SimpleImmutableEntry<>(k, v);
            }
        };
    }

    private ScanIterator emptyIterator() {
        return new ScanIterator() {
            @Override public boolean hasNext() { return false; }
            @Override public java.util.Map.Entry<String, Object> next() {
                throw new java.util.NoSuchElementException();
            }
            @Override public void close() { /* no-op */ }
        };
    }

    @Override
    public ScanIterator iterator() {
        return scan(null, null);
    }

    @Override
    public void markCheckpoint(long snapshotId) {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Drain hot entries into the cold tier before committing the
            // checkpoint. Each copy holds tierLock, so a concurrent put or delete of the key is
            // not undone by a stale copy.
            for (String key : hotTier.keys()) {
                synchronized (tierLock) {
                    byte[] bytes = hotTier.get(key);
                    if (bytes != null) {
                        coldTier.put(key, bytes);
                    }
                }
            }
            // Written before commit so the id and the drained entries become durable in the same
            // commit.
            coldTier.put(CHECKPOINT_ID_KEY, TieredStateBackend.serialize(snapshotId));
            mvStore.commit();
            // Set only after commit returns; if commit throws, lastCheckpointId keeps the previous
            // id.
            lastSnapshotId.set(snapshotId);
            log.debug("Checkpoint {} committed for agent {} (cold size {} entries)",
                    snapshotId, agentId, coldTier.sizeAsLong());
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public long lastCheckpointId() {
        // Not lock-guarded, so it stays readable after close.
        return lastSnapshotId.get();
    }

    @Override
    public void flush() {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Persists pending writes without recording a checkpoint id.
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
        return hotTier.bytesAllocated();
    }

    @Override
    public long coldSize() {
        // Exclude the reserved checkpoint-id key from the count.
        long s = coldTier.sizeAsLong();
        // The sentinel is subtracted so the count covers state entries only; max keeps the result
        // from going negative.
        return coldTier.containsKey(CHECKPOINT_ID_KEY) ? Math.max(0, s - 1) : s;
    }

    @Override
    public long coldSizeBytes() {
        try {
            // File size on disk, compressed and including space not yet reclaimed; 0 when the file
            // cannot be read.
            return Files.size(dbPath);
        } catch (IOException e) {
            return 0;
        }
    }

    public long hotHits() {
        return hotHits.get();
    }

    public long coldHits() {
        return coldHits.get();
    }

    public long evictionCount() {
        return hotTier.evictionCount();
    }

    public long hotBudgetBytes() {
        return hotBudgetBytes;
    }

    /** Diagnostic helper — the backend implementation tag. */
    public String implementationTag() {
        return "off-heap";
    }

    @Override
    public void close() {
        // Take the write lock so no reader / writer is mid-flight when
        // we drain the hot tier and close the MVStore.
        lifecycleLock.writeLock().lock();
        try {
            // Checked under the write lock, so only one close runs the shutdown sequence.
            if (closed) return;
            closed = true;
            // Drain hot-tier values to the cold tier so the on-disk
            // file is a complete picture of the agent's final state.
            // Best-effort — failures are logged, not thrown.
            try {
                // Must run before hotTier.close, which frees the off-heap bytes these reads copy.
                for (String key : hotTier.keys()) {
                    byte[] bytes = hotTier.get(key);
                    if (bytes != null) {
                        coldTier.put(key, bytes);
                    }
                }
                mvStore.commit();
            } catch (Exception e) {
                log.warn("Error draining hot tier on close: {}", e.toString());
            }
            try {
                // Each step has its own catch, so a failing drain or hot-tier close still lets the
                // store close.
                hotTier.close();
            } catch (Exception e) {
                log.warn("OffHeapHotTier.close threw: {}", e.toString());
            }
            try {
                mvStore.close();
            } catch (Exception e) {
                log.warn("MVStore close failed: {}", e.toString());
            }
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException(
                    "OffHeapTieredStateBackend(" + agentId + ") is closed");
        }
    }

    /** Iterator wrapper that deserialises raw MVStore byte[] values
     * back into the public {@code Map.Entry<String, Object>} contract. */
    private static final class OffHeapScanIterator implements ScanIterator {
        private final java.util.Iterator<java.util.Map.Entry<String, byte[]>> base;

        OffHeapScanIterator(java.util.Iterator<java.util.Map.Entry<String, byte[]>> base) {
            this.base = base;
        }

        @Override
        public boolean hasNext() {
            return base.hasNext();
        }

        @Override
        public java.util.Map.Entry<String, Object> next() {
            java.util.Map.Entry<String, byte[]> raw = base.next();
            // Values are deserialised one at a time as the caller advances.
            Object value = TieredStateBackend.deserialize(raw.getValue());
            return new java.util.AbstractMap.SimpleImmutableEntry<>(raw.getKey(), value);
        }

        @Override
        public void close() {
            // No iterator-bound resources.
        }
    }
}
