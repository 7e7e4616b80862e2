/*
 * Keeps vectors with their items in an insertion-ordered store and builds a layered proximity
 * graph over them for approximate nearest-neighbour queries. Each new vector gets a random top
 * layer. Insert descends greedily from the entry point through the layers above that one, then on
 * each lower layer runs a bounded beam search and links the new node to its closest candidates in
 * both directions, trimming any neighbour list that grows past its cap. Queries repeat the greedy
 * descent down to layer 1 and then run a wider beam search on layer 0. Removal and replacement
 * discard the graph and re-insert every stored entry, and one lock guards all mutable state.
 */
package com.cydato.pulse.pvcs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

/**
 * HNSW (Hierarchical Navigable Small World) vector index.
 *
 * Graph-based approximate nearest neighbour search.
 *
 * <p>Key parameters:
 * <ul>
 *   <li>{@code M} — max connections per node per layer (default 16)</li>
 *   <li>{@code efConstruction} — candidate list size during insert (default 200)</li>
 *   <li>{@code efSearch} — candidate list size during query (default 64)</li>
 * </ul>
 *
 * <p>Thread-safe: all mutations and queries are synchronized on a single lock.
 *
 * <p>Recommended when {@code size() > 1,000}; below that, {@link BruteForceVectorIndex}
 * may be used instead.
 */
public final class HnswVectorIndex<T> implements VectorIndex<T> {

    /** Size above which this index is recommended over brute force. */
    public static final int RECOMMENDED_THRESHOLD = 1_000;

    private final int dimensions;
    private final int m;
    /**
     * Neighbour-list caps: upper layers keep at most m links and layer 0 keeps twice that, for
     * example 16 and 32 with the default m.
     */
    private final int mMax;
    private final int mMax0;
    private final int efConstruction;
    private final int efSearch;
    /**
     * With m = 16, ln 16 is about 2.77, so this is about 0.36; a node reaches level L or higher
     * when the random draw is at most m to the power -L, so each layer holds roughly 1/m of the
     * layer below.
     */
    private final double levelMult;
    /**
     * Rebuild draws fresh levels from this same generator, so a node's level after a rebuild
     * usually differs from its level before.
     */
    private final Random random;

    // Graph structure
    private final Map<String, BruteForceVectorIndex.Entry<T>> store = new LinkedHashMap<>();
    /**
     * Graph nodes are identified by their index in this list; Cand.node and every conns entry hold
     * these indices, which stay valid only until the next rebuild.
     */
    private final List<Node<T>> nodes = new ArrayList<>();
    private final Map<String, Integer> idToNode = new HashMap<>();
    /**
     * -1 means the graph is empty; otherwise this is a node whose level equals maxLevel, where
     * every search starts.
     */
    private int entryPoint = -1;
    private int maxLevel = -1;

    private final Object lock = new Object();

    private static final class Node<T> {
        final String id;
        final float[] vector;
        final T item;
        final int level;
        /**
         * Holds one list per layer from 0 to level, so a layer index is valid only when it is
         * below conns.size().
         */
        final List<List<Integer>> conns; // conns[layer] = neighbor node IDs

        Node(String id, float[] v, T item, int level) {
            this.id = id; this.vector = v; this.item = item; this.level = level;
            this.conns = new ArrayList<>(level + 1);
            for (int i = 0; i <= level; i++) this.conns.add(new ArrayList<>());
        }
    }

    /** Candidate pair used in priority queues during graph operations. */
    private record Cand(int node, double dist) {}

    /**
     * Create an HNSW index.
     *
     * @param dimensions embedding vector dimensionality
     */
    public HnswVectorIndex(int dimensions) {
        // The seed comes from an unseeded Random, so layer assignment differs per instance; the
        // four-argument constructor with a fixed seed gives repeatable graphs.
        this(dimensions, 16, 200, new Random().nextLong());
    }

    /**
     * Create an HNSW index with tuning parameters.
     *
     * @param dimensions   embedding dimensionality
     * @param m            max connections per node per layer
     * @param efConstruction candidate list width during construction
     * @param seed         random seed for layer assignment
     */
    public HnswVectorIndex(int dimensions, int m, int efConstruction, long seed) {
        if (dimensions <= 0) throw new IllegalArgumentException("dimensions must be > 0");
        if (m < 2) throw new IllegalArgumentException("M must be >= 2");
        this.dimensions = dimensions;
        this.m = m;
        this.mMax = m;
        this.mMax0 = 2 * m;
        // Raised to at least m so each layer search can return enough candidates to fill m links.
        this.efConstruction = Math.max(efConstruction, m);
        // No parameter sets this: it is 64 for m up to 16 and 4m above, for example 128 when m is
        // 32.
        this.efSearch = Math.max(64, m * 4);
        this.levelMult = 1.0 / Math.log(m);
        this.random = new Random(seed);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // VectorIndex interface
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void add(String id, float[] vector, T item) {
        // Checked outside the lock because dimensions is final.
        if (vector.length != dimensions)
            throw new IllegalArgumentException(
                    "Vector length " + vector.length + " doesn't match index dimensions " + dimensions);
        synchronized (lock) {
            // Putting an existing key keeps its original position in the LinkedHashMap, so the
            // rebuild re-inserts the replaced entry at its old place in order; the clone keeps
            // later caller changes out of the index.
            boolean existed = store.containsKey(id);
            store.put(id, new BruteForceVectorIndex.Entry<>(id, vector.clone(), item));
            if (existed) {
                // Rebuild the graph — expensive but correct for replace semantics
                rebuild();
            } else {
                // Passes the stored clone, so the node and the store entry share one array.
                insert(id, store.get(id).vector(), item);
            }
        }
    }

    @Override
    public boolean remove(String id) {
        synchronized (lock) {
            if (store.remove(id) == null) return false;
            // Every successful removal re-inserts all remaining entries, so its cost grows with
            // the index size.
            rebuild();
            return true;
        }
    }

    @Override
    public List<BruteForceVectorIndex.SearchResult<T>> knn(float[] queryVector, int k) {
        if (queryVector.length != dimensions)
            throw new IllegalArgumentException(
                    "Query vector length " + queryVector.length + " doesn't match index dimensions " + dimensions);
        // Returns before taking the lock; a non-positive k never touches the graph.
        if (k <= 0) return List.of();
        synchronized (lock) {
            if (entryPoint == -1) return List.of();

            // Greedy descent to layer 1
            int ep = entryPoint;
            // Example: with maxLevel 2, the query hops greedily on layer 2 and then on layer 1,
            // and the node reached seeds the layer-0 search.
            for (int lc = maxLevel; lc >= 1; lc--) {
                ep = greedyNearest(queryVector, ep, lc);
            }

            // Beam search on layer 0
            List<Cand> w = searchLayer(queryVector, List.of(ep), Math.max(efSearch, k), 0);
            // searchLayer returns heap order, not distance order, so this sort is what puts the
            // closest first.
            w.sort(Comparator.comparingDouble(Cand::dist));

            List<BruteForceVectorIndex.SearchResult<T>> out = new ArrayList<>();
            for (int i = 0; i < Math.min(k, w.size()); i++) {
                Node<T> n = nodes.get(w.get(i).node());
                // The score reverses dist, giving back the value BruteForceVectorIndex.dotProduct
                // returned for the pair.
                out.add(new BruteForceVectorIndex.SearchResult<>(n.id, n.item, (float)(1.0 - w.get(i).dist())));
            }
            return out;
        }
    }

    @Override
    public Optional<BruteForceVectorIndex.SearchResult<T>> nearest(float[] queryVector) {
        // knn takes the lock itself, so this method needs none.
        List<BruteForceVectorIndex.SearchResult<T>> r = knn(queryVector, 1);
        return r.isEmpty() ? Optional.empty() : Optional.of(r.get(0));
    }

    @Override
    public int size() {
        synchronized (lock) { return store.size(); }
    }

    @Override
    public int dimensions() { return dimensions; }

    @Override
    public void clear() {
        synchronized (lock) {
            store.clear(); nodes.clear(); idToNode.clear();
            // Resetting these makes the next add start a new graph as its first node.
            entryPoint = -1; maxLevel = -1;
        }
    }

    @Override
    public List<BruteForceVectorIndex.Entry<T>> entries() {
        // Copies the list, not the entries inside it.
        synchronized (lock) { return new ArrayList<>(store.values()); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Graph construction
    // ─────────────────────────────────────────────────────────────────────────

    private void rebuild() {
        // Called only from add and remove while they hold the lock; insertion follows the store
        // order.
        nodes.clear(); idToNode.clear(); entryPoint = -1; maxLevel = -1;
        for (BruteForceVectorIndex.Entry<T> e : store.values()) {
            insert(e.id(), e.vector(), e.item());
        }
    }

    private void insert(String id, float[] vec, T item) {
        int level = randomLevel();
        // The new node's index is the list size before it is appended.
        int nodeId = nodes.size();
        Node<T> node = new Node<>(id, vec, item, level);
        nodes.add(node);
        idToNode.put(id, nodeId);

        // The first node becomes the entry point with no links.
        if (entryPoint == -1) {
            entryPoint = nodeId;
            maxLevel = level;
            return;
        }

        int ep = entryPoint;
        int curMax = maxLevel;

        // Phase 1: greedy descent from top to level+1
        for (int lc = curMax; lc > level; lc--) {
            // Layers above the new node's level only steer the descent; the node gets no links
            // there.
            ep = greedyNearest(vec, ep, lc);
        }

        // Phase 2: insert into layers [min(curMax, level), 0]
        for (int lc = Math.min(curMax, level); lc >= 0; lc--) {
            // Example: a level-0 node in a graph with maxLevel 2 descends through layers 2 and 1
            // and links only on layer 0; a level-3 node in that graph skips the descent, links on
            // layers 2 to 0, and becomes the new entry point.
            List<Cand> w = searchLayer(vec, List.of(ep), efConstruction, lc);
            int layerMax = (lc == 0) ? mMax0 : mMax;
            // Takes up to m nearest candidates on every layer; layerMax applies only when a
            // neighbour's list is trimmed.
            List<Integer> selected = selectNeighbors(w, m);

            node.conns.get(lc).addAll(selected);
            for (int e : selected) {
                Node<T> en = nodes.get(e);
                en.conns.get(lc).add(nodeId);
                if (en.conns.get(lc).size() > layerMax) {
                    // Recomputes distances from the neighbour to its own links and keeps the
                    // layerMax closest; this can drop the new node while the new node still lists
                    // the neighbour.
                    en.conns.set(lc, selectNeighbors(neighborCands(en.vector, en.conns.get(lc)), layerMax));
                }
            }
            // The closest candidate found on this layer seeds the search on the next layer down.
            if (!w.isEmpty()) ep = nearestOf(w);
        }

        if (level > maxLevel) { entryPoint = nodeId; maxLevel = level; }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Graph traversal
    // ─────────────────────────────────────────────────────────────────────────

    private int randomLevel() {
        double r = random.nextDouble();
        // nextDouble can return 0, and log(0) is infinite, so the smallest positive double stands
        // in.
        if (r <= 0) r = Double.MIN_VALUE;
        // Example with levelMult about 0.36: r = 0.01 gives -ln r of about 4.6, times 0.36 is
        // about 1.66, which floors to level 1.
        return (int) Math.floor(-Math.log(r) * levelMult);
    }

    /**
     * Moves to any closer neighbour and rescans from there until no neighbour improves, which ends
     * at a local minimum on that layer.
     */
    private int greedyNearest(float[] q, int ep, int layer) {
        int best = ep;
        double bestD = dist(q, nodes.get(ep).vector);
        boolean changed = true;
        while (changed) {
            changed = false;
            Node<T> bn = nodes.get(best);
            // Stops when the current node has no list for this layer.
            if (layer >= bn.conns.size()) break;
            for (int e : bn.conns.get(layer)) {
                double d = dist(q, nodes.get(e).vector);
                if (d < bestD) { bestD = d; best = e; changed = true; }
            }
        }
        return best;
    }

    private List<Cand> searchLayer(float[] q, List<Integer> entryIds, int ef, int layer) {
        Set<Integer> visited = new HashSet<>(entryIds);
        // Min-heap of nodes still to expand, closest first.
        PriorityQueue<Cand> candidates = new PriorityQueue<>(Comparator.comparingDouble(Cand::dist));
        // Max-heap of the best ef found so far, worst on top, so peek gives the bound and poll
        // evicts.
        PriorityQueue<Cand> result = new PriorityQueue<>(Comparator.comparingDouble(Cand::dist).reversed());

        for (int e : entryIds) {
            double d = dist(q, nodes.get(e).vector);
            candidates.add(new Cand(e, d));
            result.add(new Cand(e, d));
        }

        while (!candidates.isEmpty()) {
            Cand c = candidates.poll();
            Cand worst = result.peek();
            // The closest unexpanded candidate is already worse than the worst kept result, so no
            // further expansion can improve the set.
            if (worst != null && c.dist() > worst.dist()) break;

            Node<T> cn = nodes.get(c.node());
            if (layer >= cn.conns.size()) continue;
            for (int e : cn.conns.get(layer)) {
                // Set.add returns false for a node already seen, so each node is scored at most
                // once.
                if (!visited.add(e)) continue;
                double d = dist(q, nodes.get(e).vector);
                worst = result.peek();
                // A node is admitted while fewer than ef are kept, or when it beats the current
                // worst.
                if (result.size() < ef || (worst != null && d < worst.dist())) {
                    candidates.add(new Cand(e, d));
                    result.add(new Cand(e, d));
                    // Evicts the worst so the result never holds more than ef nodes.
                    if (result.size() > ef) result.poll();
                }
            }
        }

        // The list follows heap iteration order, so callers sort or scan it.
        return new ArrayList<>(result);
    }

    private List<Integer> selectNeighbors(List<Cand> candidates, int count) {
        List<Cand> sorted = new ArrayList<>(candidates);
        // Sorts ascending by distance and keeps the first count, or fewer if there are not enough
        // candidates.
        sorted.sort(Comparator.comparingDouble(Cand::dist));
        List<Integer> out = new ArrayList<>(Math.min(count, sorted.size()));
        for (int i = 0; i < sorted.size() && out.size() < count; i++) {
            out.add(sorted.get(i).node());
        }
        return out;
    }

    private List<Cand> neighborCands(float[] from, List<Integer> ids) {
        List<Cand> out = new ArrayList<>(ids.size());
        // Distances are measured from the given vector, not from the query.
        for (int e : ids) out.add(new Cand(e, dist(from, nodes.get(e).vector)));
        return out;
    }

    private int nearestOf(List<Cand> w) {
        // Requires a non-empty list; the caller checks this.
        Cand best = w.get(0);
        for (Cand c : w) if (c.dist() < best.dist()) best = c;
        return best.node();
    }

    private static double dist(float[] a, float[] b) {
        // Distance is 1 minus the value from BruteForceVectorIndex.dotProduct, so a larger value
        // means closer.
        return 1.0 - BruteForceVectorIndex.dotProduct(a, b);
    }
}
