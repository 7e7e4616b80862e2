package com.cydato.pulse.pvcs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Brute-force exact nearest neighbor search. Iterates all vectors and computes
 * dot product (assumes pre-normalized L2 vectors, so dot product = cosine similarity).
 *
 * Performance: O(n) per query.
 *
 * @param <T> type of item stored alongside each vector
 */
public final class BruteForceVectorIndex<T> implements VectorIndex<T> {

    /**
     * A stored vector entry with its ID and associated item.
     */
    public record Entry<T>(String id, float[] vector, T item) {}

    /**
     * A search result containing the entry ID, item, and similarity score.
     */
    public record SearchResult<T>(String id, T item, float score) implements Comparable<SearchResult<T>> {
        @Override
        public int compareTo(SearchResult<T> o) {
            // Operands are swapped so that natural ordering puts the highest score first.
            return Float.compare(o.score, this.score); // descending by score
        }
    }

    private final int dimensions;
    /**
     * Copy-on-write lets knn iterate a stable snapshot while writers run, at the cost of copying
     * the whole array on every add or remove.
     */
    private final CopyOnWriteArrayList<Entry<T>> entries = new CopyOnWriteArrayList<>();

    public BruteForceVectorIndex(int dimensions) {
        this.dimensions = dimensions;
    }

    @Override
    public void add(String id, float[] vector, T item) {
        if (vector.length != dimensions) {
            throw new IllegalArgumentException(
                    "Vector length " + vector.length + " doesn't match index dimensions " + dimensions);
        }
        // Remove existing entry with same ID (update case)
        entries.removeIf(e -> e.id().equals(id));
        // The clone keeps later changes to the caller's array out of the index. Because of the
        // remove-then-add, an updated id moves to the end of the iteration order.
        entries.add(new Entry<>(id, vector.clone(), item));
    }

    @Override
    public boolean remove(String id) {
        return entries.removeIf(e -> e.id().equals(id));
    }

    @Override
    public List<Entry<T>> entries() {
        return new ArrayList<>(entries);
    }

    @Override
    public List<SearchResult<T>> knn(float[] queryVector, int k) {
        if (queryVector.length != dimensions) {
            throw new IllegalArgumentException(
                    "Query vector length " + queryVector.length + " doesn't match index dimensions " + dimensions);
        }

        // The dimension check runs first, so a wrong-length query throws even on an empty index. A
        // k of zero or less returns an empty list.
        if (entries.isEmpty() || k <= 0) return List.of();

        // Use a min-heap to keep top-K (smallest scores at root for efficient eviction)
        PriorityQueue<SearchResult<T>> heap = new PriorityQueue<>(Comparator.comparingDouble(SearchResult::score));

        for (Entry<T> entry : entries) {
            float score = dotProduct(queryVector, entry.vector());
            // The heap root holds the smallest score kept so far. A new score replaces it only if
            // strictly greater, so on ties the earlier entry stays. Example: k=2 with scores 0.9,
            // 0.5, 0.5 keeps 0.9 and the first 0.5.
            if (heap.size() < k) {
                heap.offer(new SearchResult<>(entry.id(), entry.item(), score));
            } else if (score > heap.peek().score()) {
                heap.poll();
                heap.offer(new SearchResult<>(entry.id(), entry.item(), score));
            }
        }

        // Convert heap to sorted list (descending by score)
        List<SearchResult<T>> results = new ArrayList<>(heap);
        // Sorts descending. The relative order of equal scores is whatever the heap produced.
        results.sort(Comparator.<SearchResult<T>>comparingDouble(SearchResult::score).reversed());
        return results;
    }

    @Override
    public Optional<SearchResult<T>> nearest(float[] queryVector) {
        List<SearchResult<T>> results = knn(queryVector, 1);
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public int dimensions() {
        return dimensions;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    /**
     * Dot product of two vectors. For L2-normalized vectors, equals cosine similarity.
     */
    static float dotProduct(float[] a, float[] b) {
        float sum = 0;
        // The loop runs to a.length and expects b to be the same length, which the dimension
        // checks ensure for stored and query vectors. Normalization is never checked, so scores
        // from unnormalized vectors can fall outside [-1, 1].
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }
}
