package com.cydato.agent.stream.state;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Weigher;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Off-heap hot tier for {@link OffHeapTieredStateBackend}.
 *
 * <p>Architecture:</p>
 * <ul>
 *   <li><b>Value storage:</b> a {@link MemorySegment} backed by a shared
 *       {@link Arena#ofShared()} per key. The JVM never sees the payload
 *       bytes as heap references, so the GC never walks them.</li>
 *   <li><b>Index:</b> a Caffeine cache mapping key → slot wrapper. A
 *       size-aware {@link Weigher} measures each slot's whole cost (key
 *       chars + value bytes) so the cache evicts by <em>bytes</em>
 *       rather than entry count. {@code maximumWeight(capacityBytes)}
 *       caps total in-use DRAM.</li>
 *   <li><b>Eviction:</b> the Caffeine eviction listener closes the
 *       displaced slot's Arena, releasing its native memory; evictions
 *       with {@link RemovalCause#SIZE} are counted.</li>
 * </ul>
 *
 * <p><b>Lifecycle.</b> {@link #close()} closes every live slot Arena.
 * A second close on the tier is a no-op (guarded by the closed flag).</p>
 */
public final class OffHeapHotTier implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(OffHeapHotTier.class);

    /** Estimated on-heap footprint of one Caffeine entry's overhead (key
     * String + entry wrapper + slot wrapper). Added to the value-byte
     * count when computing eviction weight. */
    private static final int APPROX_ON_HEAP_HEADER_BYTES = 64;

    private final long capacityBytes;
    private final Cache<String, OffHeapSlot> index;
    private final AtomicLong totalAllocatedBytes = new AtomicLong(0);
    private final AtomicLong totalPuts = new AtomicLong(0);
    private final AtomicLong totalEvictions = new AtomicLong(0);
    /** Lifecycle guard; once set, every public operation except the
     * statistics accessors and {@link #keys()} is rejected. */
    private volatile boolean closed = false;

    /**
     * @param capacityBytes maximum DRAM bytes the hot tier may hold.
     *                      Must be ≥ 1 KiB.
     */
    public OffHeapHotTier(long capacityBytes) {
        // Rejects budgets under 1024 bytes before any cache is built; exactly 1024 is accepted.
        if (capacityBytes < 1024) {
            throw new IllegalArgumentException(
                    "capacityBytes must be >= 1 KiB, got " + capacityBytes);
        }
        this.capacityBytes = capacityBytes;
        // Weight is the header estimate plus two bytes per key char plus the value bytes: key
        // "abc" with a 10-byte value weighs 64 + 6 + 10 = 80.
        Weigher<String, OffHeapSlot> weigher = (k, slot) -> {
            long weight = APPROX_ON_HEAP_HEADER_BYTES
                    + (k == null ? 0L : k.length() * 2L)
                    + (slot == null ? 0L : slot.length);
            // Caffeine weigher returns int; cap at Integer.MAX_VALUE so a
            // single jumbo entry does not silently overflow.
            return (int) Math.min(weight, Integer.MAX_VALUE);
        };
        // The weight cap includes the per-entry header estimate, so stored value bytes stay below
        // capacityBytes. A 1024-byte budget fits at most 16 empty values under empty keys.
        this.index = Caffeine.newBuilder()
                .maximumWeight(capacityBytes)
                .weigher(weigher)
                .recordStats()
                .evictionListener((key, slot, cause) -> {
                    // Caffeine calls this only for automatic removals, not for explicit remove,
                    // replace or invalidateAll, so those paths release slots themselves.
                    if (slot == null) return;
                    releaseSlot(key, slot);
                    // Only size-driven evictions are counted; other causes still release the slot.
                    if (cause == RemovalCause.SIZE) {
                        totalEvictions.incrementAndGet();
                    }
                })
                .build();
    }

    /**
     * Replace / set the value for {@code key}. The previous slot (if any)
     * is released directly after the replacement.
     */
    public void put(String key, byte[] valueBytes) {
        ensureOpen();
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        if (valueBytes == null) {
            // A null put deletes.
            invalidate(key);
            return;
        }
        // The off-heap copy is made before the index changes, so the caller may reuse its array
        // once put returns.
        OffHeapSlot slot = OffHeapSlot.copyOf(valueBytes);
        totalPuts.incrementAndGet();
        // The counter tracks value bytes only; key and header weight are not included.
        totalAllocatedBytes.addAndGet(slot.length);
        // Replacing through asMap() does not reach the eviction listener, so the displaced slot is
        // released here.
        OffHeapSlot previous = index.asMap().put(key, slot);
        if (previous != null && previous != slot) {
            releaseSlot(key, previous);
        }
    }

    /** Return a fresh heap copy of the value bytes for {@code key}, or
     * {@code null} when absent. */
    public byte[] get(String key) {
        ensureOpen();
        // A null key reads as absent rather than throwing, unlike put.
        if (key == null) return null;
        OffHeapSlot slot = index.getIfPresent(key);
        // A slot closed by a concurrent eviction yields null, which reads as absent.
        return (slot == null) ? null : slot.copyOut();
    }

    /** Cheap presence check.
     * @return {@code true} iff the hot tier has a value for {@code key}. */
    public boolean containsKey(String key) {
        ensureOpen();
        return key != null && index.getIfPresent(key) != null;
    }

    /** Remove the slot for {@code key} and release its per-slot Arena. */
    public void invalidate(String key) {
        ensureOpen();
        if (key == null) return;
        // Explicit removal does not reach the eviction listener; without this release the slot's
        // Arena would stay open.
        OffHeapSlot previous = index.asMap().remove(key);
        if (previous != null) {
            releaseSlot(key, previous);
        }
    }

    /** All keys currently resident in the hot tier. The view is live and
     * may race with concurrent inserts / evictions. */
    public Iterable<String> keys() {
        // Not guarded by ensureOpen, so it can be called after close; the index is empty by then.
        return index.asMap().keySet();
    }

    public long estimatedSize() {
        return index.estimatedSize();
    }

    public long bytesAllocated() {
        return totalAllocatedBytes.get();
    }

    public long capacityBytes() {
        return capacityBytes;
    }

    public long evictionCount() {
        return totalEvictions.get();
    }

    public long putCount() {
        return totalPuts.get();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Release each indexed slot explicitly before clearing the index.
        for (Map.Entry<String, OffHeapSlot> entry : index.asMap().entrySet()) {
            releaseSlot(entry.getKey(), entry.getValue());
        }
        index.invalidateAll();
        // Runs Caffeine's pending maintenance so the cleared index is settled before close
        // returns.
        index.cleanUp();
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("OffHeapHotTier is closed");
        }
    }

    /**
     * Close a slot's Arena and decrement allocated bytes. Idempotent: the
     * per-slot {@code released} flag lets only the first caller close the
     * slot and decrement the byte counter.
     */
    private void releaseSlot(String key, OffHeapSlot slot) {
        // The CAS lets the listener, invalidate, put and close race on one slot while only one of
        // them closes it and decrements the counter.
        if (!slot.tryMarkReleased()) {
            return; // already released by an earlier path
        }
        // Length is read before close so the decrement matches what put added.
        long freed = slot.length;
        try {
            slot.close();
        } catch (RuntimeException ex) {
            log.warn("Failed to close off-heap slot for key {}: {}",
                    key, ex.toString());
        }
        // Decremented even when close threw, so the counter drops by exactly what put added for
        // this slot.
        totalAllocatedBytes.addAndGet(-freed);
    }

    /**
     * Off-heap value slot — owns its own {@link Arena}. The release CAS
     * in {@link OffHeapHotTier#releaseSlot(String, OffHeapSlot)} makes the
     * release safe against multiple concurrent paths (eviction listener,
     * {@link #invalidate(String)}, {@link #close()}).
     */
    static final class OffHeapSlot implements AutoCloseable {
        private final Arena arena;
        private final MemorySegment data;
        final int length;
        /** Per-slot lifecycle flag. Set to {@code true} by
         * {@link #close()} so a defensive double-close is a no-op rather
         * than an {@link IllegalStateException}. */
        private volatile boolean closed = false;
        /** Tracks whether {@link #tryMarkReleased()} has already been
         * invoked from {@link OffHeapHotTier#releaseSlot(String, OffHeapSlot)},
         * so the byte counter is decremented only once. */
        private final AtomicBoolean released = new AtomicBoolean(false);

        private OffHeapSlot(Arena arena, MemorySegment data, int length) {
            this.arena = arena;
            this.data = data;
            this.length = length;
        }

        /**
         * Atomically claim the right to drop this slot's byte
         * accounting. Returns {@code true} for exactly one caller;
         * every subsequent caller receives {@code false}.
         */
        boolean tryMarkReleased() {
            return released.compareAndSet(false, true);
        }

        static OffHeapSlot copyOf(byte[] src) {
            // A shared arena lets any thread read, evict or close the slot; a confined arena would
            // reject access from threads other than its creator.
            Arena arena = Arena.ofShared();
            // An empty array gives a zero-length segment; the slot then weighs only the header and
            // the key.
            MemorySegment seg = arena.allocate(src.length);
            MemorySegment.copy(src, 0, seg, ValueLayout.JAVA_BYTE, 0, src.length);
            return new OffHeapSlot(arena, seg, src.length);
        }

        /**
         * Copy the slot's payload out to a fresh heap byte[]. Returns
         * {@code null} if the slot has been closed.
         */
        byte[] copyOut() {
            if (closed) {
                return null;
            }
            try {
                // Each read returns a new array, so callers cannot alter the stored bytes.
                byte[] out = new byte[length];
                // Throws IllegalStateException if the arena is closed mid-copy, which the catch
                // below maps to null.
                MemorySegment.copy(data, ValueLayout.JAVA_BYTE, 0, out, 0, length);
                return out;
            } catch (IllegalStateException raceWithClose) {
                // Concurrent close between the closed-check and the
                // segment read. Treat as not-found — the index entry
                // was being removed anyway.
                return null;
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            while (true) {
                try {
                    // Closing the arena frees the native memory; any later access to data throws
                    // IllegalStateException.
                    arena.close();
                    return;
                } catch (IllegalStateException alreadyTerminal) {
                    // Arena already closed elsewhere: nothing left to free.
                    if (!arena.scope().isAlive()) return;
                    // A reader is still mid-copy; retry once it has finished.
                    Thread.onSpinWait();
                }
            }
        }
    }
}
