package com.cydato.pulse.api;

import com.cydato.pulse.pvcs.BruteForceVectorIndex;
import com.cydato.pulse.pvcs.EmbeddingService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * k-NN retriever for the content-vector similarity prior.
 *
 * <p>Given a query post's text, embeds it with the configured
 * {@link EmbeddingService} and returns the {@code k} most-similar corpus
 * posts ranked by similarity score, each enriched with its measured
 * outcomes (virality / engagement / niche / age). The weighted mean of
 * those neighbours' engagement serves as a data-driven prior — see
 * {@link #weightedNeighborEngagement}.
 *
 * <p>The index is built fresh per query over the supplied corpus, so there
 * is no long-lived index to invalidate. Per-text vectors ARE cached so a
 * corpus that overlaps across successive calls is embedded at most once
 * per text.
 *
 * <p><b>Graceful degradation is the invariant.</b> When the
 * {@link EmbeddingService} is unavailable (or absent), {@link #isAvailable}
 * is false and {@link #similar} returns empty. Embedder failures never
 * surface as errors.
 */
final class SimilarPostFinder {

    /** Snippet length returned per neighbour for the UI. */
    private static final int SNIPPET = 120;

    /** Hard cap on cached text→vector entries (heap safety). */
    private static final int MAX_CACHE = 5_000;

    /**
     * Recency half-life in milliseconds (30 days). A neighbour's weight is
     * the similarity times {@code 2^(-ageMs / RECENCY_HALF_LIFE_MS)}
     * — a post 30 days old contributes half what an identical-topic post
     * posted today does.
     */
    static final long RECENCY_HALF_LIFE_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Bayesian shrinkage pseudo-count. Added to the weight sum so that
     * light total evidence pulls the prior toward zero and a single
     * neighbour cannot dominate it.
     */
    static final double SHRINKAGE_PSEUDO_COUNT = 1.5;

    /** A post reference with its measured outcome, for the neighbour lookup. */
    record Corpus(String postId, String text, String niche,
                  Double viralityScore, Double engagementRate,
                  Long createdAtMs) {}

    /**
     * One similar post returned to the client. The {@code snippet} keeps the
     * wire payload small (a corpus post's full text is unbounded). Outcome
     * fields and {@code createdAtMs} are copied from the corpus entry and may
     * be null — they feed {@link #weightedNeighborEngagement}'s weighted mean.
     */
    record Similar(String postId, String niche, String snippet,
                   double similarity,
                   Double viralityScore, Double engagementRate,
                   Long createdAtMs) {}

    private final EmbeddingService embedder;
    /** text sha → vector (only for texts actually embedded). */
    private final Map<String, float[]> vectorCache = new ConcurrentHashMap<>();

    SimilarPostFinder(EmbeddingService embedder) {
        // embedder may be null; isAvailable then reports false and similar returns empty.
        this.embedder = embedder;
    }

    /** True when an embedder is configured and reports itself available. */
    boolean isAvailable() { return embedder != null && embedder.isAvailable(); }

    /**
     * Top-{@code k} corpus posts most similar to the query text, ranked by
     * similarity (desc). Excludes the query post itself by id, so a post
     * never retrieves itself as a neighbour. Returns empty when unavailable,
     * the query text is blank, or no comparable corpus posts exist.
     */
    List<Similar> similar(String queryPostId, String queryText, List<Corpus> corpus,
                          int k) {
        if (!isAvailable() || queryText == null || queryText.isBlank()
                || corpus == null) {
            return List.of();
        }
        // The query is embedded before the corpus, so a failing embedder returns before any corpus
        // text is embedded.
        float[] query = embed(queryText);
        if (query == null) return List.of();     // embedder failed → graceful

        // Per-call index over the live corpus, excluding the query post.
        BruteForceVectorIndex<Corpus> index =
                new BruteForceVectorIndex<>(embedder.dimensions());
        for (Corpus c : corpus) {
            // Entries without an id are skipped along with the query post itself.
            if (c.postId() == null || c.postId().equals(queryPostId)) continue;
            if (c.text() == null || c.text().isBlank()) continue;
            float[] v = embed(c.text());
            // Vectors whose length differs from the index dimension are dropped rather than
            // compared.
            if (v != null && v.length == embedder.dimensions()) {
                index.add(c.postId(), v, c);
            }
        }
        if (index.size() == 0) return List.of();

        List<Similar> out = new ArrayList<>();
        // A k below 1 is raised to 1, so a non-empty index always yields at least one neighbour.
        for (var r : index.knn(query, Math.max(1, k))) {
            Corpus c = r.item();
            // Scores are rounded to three decimals, so 0.87654 becomes 0.877.
            out.add(new Similar(c.postId(), c.niche(), snippet(c.text()),
                    round(r.score()),
                    c.viralityScore(), c.engagementRate(), c.createdAtMs()));
        }
        return out;
    }

    /**
     * Recency-weighted Bayesian-shrunk engagement prior from neighbours
     * carrying an engagement rate.
     *
     * <p>Weight of a neighbour = {@code max(0, similarity) × recencyFactor},
     * where {@code recencyFactor = 2^(-ageMs / RECENCY_HALF_LIFE_MS)} (one
     * half-life = older contributes 50%, two = 25%). The prior is then
     * {@code Σ(w·eng) / (Σw + K)} — the +K pseudo-count pulls the prior
     * toward zero when total evidence is light. Zero when no neighbour
     * carries a non-null engagementRate, or every neighbour's weight is zero.
     */
    static double weightedNeighborEngagement(List<Similar> neighbors, long nowMs) {
        if (neighbors == null || neighbors.isEmpty()) return 0.0;
        double wSum = 0, weightedEng = 0;
        for (Similar s : neighbors) {
            if (s.engagementRate() == null) continue;
            // Negative similarity is clamped to zero, so dissimilar posts drop out instead of
            // pulling the prior down.
            double sim = Math.max(0.0, s.similarity());
            double recency = 1.0;
            // A missing, non-positive or future timestamp leaves recency at 1.
            if (s.createdAtMs() != null && s.createdAtMs() > 0 && nowMs > s.createdAtMs()) {
                double ageMs = (double) (nowMs - s.createdAtMs());
                recency = Math.pow(2.0, -ageMs / (double) RECENCY_HALF_LIFE_MS);
            }
            double w = sim * recency;
            if (w <= 0) continue;
            wSum += w;
            weightedEng += w * s.engagementRate();
        }
        if (wSum <= 0) return 0.0;
        // Worked example: neighbours (sim 0.8, age 0, eng 0.10) and (sim 0.6, age 30 days, eng
        // 0.20) give weights 0.8 and 0.3. The prior is 0.14 / (1.1 + 1.5) ≈ 0.0538, returned as
        // 0.054.
        double prior = weightedEng / (wSum + SHRINKAGE_PSEUDO_COUNT);
        return Math.round(prior * 1000.0) / 1000.0;
    }

    // ─── internals ──────────────────────────────────────────────────────────

    private float[] embed(String text) {
        // Keying by the SHA-256 of the text keeps arbitrarily long texts out of the map keys.
        String h = sha256(text);
        float[] cached = vectorCache.get(h);
        if (cached != null) return cached;
        try {
            float[] v = embedder.embed(text);
            // Once the cap is reached nothing is evicted: new texts are embedded on every call but
            // not stored. Null results are never cached, so that text is retried on the next call.
            if (v != null && vectorCache.size() < MAX_CACHE) vectorCache.put(h, v);
            return v;
        } catch (RuntimeException e) {
            return null;        // graceful: skip this post
        }
    }

    private static String snippet(String text) {
        String t = text.strip();
        // Texts over 120 characters are cut to 120, any trailing whitespace is removed, and an
        // ellipsis is appended.
        return t.length() <= SNIPPET ? t : t.substring(0, SNIPPET).strip() + "…";
    }

    private static double round(double v) { return Math.round(v * 1000.0) / 1000.0; }

    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(s.hashCode());   // unreachable on a conformant JVM
        }
    }
}
