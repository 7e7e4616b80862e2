/*
 * Keeps vectors in a brute-force index until the entry count passes the threshold, then copies
 * every entry into an HNSW index and swaps it in. Writes (add, remove, clear) are serialized on a
 * private lock. Reads go straight to the volatile delegate without locking, so they see either the
 * old index or the fully built new one.
 */
package com.cydato.pulse.pvcs;

import java.util.List;
import java.util.Optional;

/**
 * Adaptive vector index: starts as BruteForceVectorIndex, auto-promotes to
 * HnswVectorIndex when entry count exceeds a configurable threshold.
 * 
 * <p>Migration is one-way (HNSW never demotes back to brute force on
 * removals); only {@link #clear()} resets to brute force.</p>
 * 
 * @param <T> Payload type
 */
public final class AdaptiveVectorIndex<T> implements VectorIndex<T> {

    private final int dimensions;
    private final int threshold;
    /**
     * Volatile so the unlocked readers below see the index swapped in by migration or clear.
     */
    private volatile VectorIndex<T> delegate;
    private final Object lock = new Object();

    public AdaptiveVectorIndex(int dimensions, int threshold) {
        if (dimensions <= 0) throw new IllegalArgumentException("dimensions must be > 0");
        if (threshold < 1) throw new IllegalArgumentException("threshold must be >= 1");
        this.dimensions = dimensions;
        this.threshold = threshold;
        this.delegate = new BruteForceVectorIndex<>(dimensions);
    }

    /** Returns true if currently using HNSW (promoted). */
    public boolean isHnsw() {
        return delegate instanceof HnswVectorIndex;
    }

    @Override
    public void add(String id, float[] vector, T item) {
        synchronized (lock) {
            delegate.add(id, vector, item);
            // Promotion happens only once the count strictly exceeds the threshold; with a
            // threshold of 100, the 101st distinct entry triggers it. After that the instanceof
            // check skips the size test.
            if (!(delegate instanceof HnswVectorIndex) && delegate.size() > threshold) {
                migrateToHnsw();
            }
        }
    }

    /**
     * Callers must hold the lock. The new index is filled completely before it is published, so no
     * reader sees a partly copied HNSW index.
     */
    private void migrateToHnsw() {
        var hnsw = new HnswVectorIndex<T>(dimensions);
        for (var e : delegate.entries()) {
            hnsw.add(e.id(), e.vector(), e.item());
        }
        delegate = hnsw;
    }

    @Override
    public boolean remove(String id) {
        synchronized (lock) {
            return delegate.remove(id);
        }
    }

    @Override
    public List<BruteForceVectorIndex.SearchResult<T>> knn(float[] queryVector, int k) {
        return delegate.knn(queryVector, k);
    }

    @Override
    public Optional<BruteForceVectorIndex.SearchResult<T>> nearest(float[] queryVector) {
        return delegate.nearest(queryVector);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public int dimensions() {
        return dimensions;
    }

    @Override
    public void clear() {
        synchronized (lock) {
            // Replaces the delegate instead of emptying it, which is the only path from HNSW back
            // to brute force.
            delegate = new BruteForceVectorIndex<>(dimensions);
        }
    }

    @Override
    public List<BruteForceVectorIndex.Entry<T>> entries() {
        return delegate.entries();
    }
}
