/*
 * Indexes the corpus once in the constructor, storing per-document term counts and lengths,
 * per-term document counts and the average length; rank then scores every document against the
 * query tokens and keeps the best k. The parallel lists share corpus order, so index i names one
 * document in each.
 */
package com.cydato.pulse.rag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Okapi BM25 (k1 = 1.2, b = 0.75) over an immutable in-memory corpus.
 * Tokens are lower-cased runs of letters and digits.
 */
public final class BM25Ranker {

    private static final double K1 = 1.2;
    private static final double B = 0.75;

    /** A document to index: its id and text. */
    public record Document(String id, String text) {}

    /** A ranked hit. */
    public record ScoredDoc(String id, double score) {}

    private final List<String> ids = new ArrayList<>();
    private final List<Map<String, Integer>> termFreqs = new ArrayList<>();
    private final List<Integer> lengths = new ArrayList<>();
    private final Map<String, Integer> docFreq = new HashMap<>();
    private final double avgLength;

    public BM25Ranker(List<Document> corpus) {
        long total = 0;
        for (Document d : corpus) {
            List<String> tokens = tokenize(d.text());
            Map<String, Integer> tf = new HashMap<>();
            for (String t : tokens) tf.merge(t, 1, Integer::sum);
            // Walking distinct keys counts each term once per document, however often it repeats
            // there.
            for (String t : tf.keySet()) docFreq.merge(t, 1, Integer::sum);
            ids.add(d.id());
            termFreqs.add(tf);
            lengths.add(tokens.size());
            total += tokens.size();
        }
        avgLength = corpus.isEmpty() ? 0 : (double) total / corpus.size();
    }

    /** The top {@code k} documents with a positive score, best first. */
    public List<ScoredDoc> rank(String query, int k) {
        List<String> q = tokenize(query);
        int n = ids.size();
        List<ScoredDoc> out = new ArrayList<>();
        if (q.isEmpty() || n == 0 || k <= 0) return out;
        for (int i = 0; i < n; i++) {
            Map<String, Integer> tf = termFreqs.get(i);
            // A document twice the average length gets 1.2 × (0.25 + 1.5) = 2.1; avgLength is zero
            // only when every document is empty, giving 1.2 × 0.25 = 0.3.
            double norm = K1 * (1 - B + B * (avgLength == 0 ? 0 : lengths.get(i) / avgLength));
            double score = 0;
            for (String term : q) {
                Integer f = tf.get(term);
                if (f == null) continue;
                // f being non-null means the term occurs in this document, so it has a docFreq
                // entry and unboxing cannot fail.
                int df = docFreq.get(term);
                // The 1 + inside the log keeps idf positive even for common terms: with n = 10 and
                // df = 8, ln(1 + 2.5/8.5) ≈ 0.26.
                double idf = Math.log(1 + (n - df + 0.5) / (df + 0.5));
                score += idf * (f * (K1 + 1)) / (f + norm);
            }
            if (score > 0) out.add(new ScoredDoc(ids.get(i), score));
        }
        out.sort(Comparator.comparingDouble(ScoredDoc::score).reversed());
        return out.size() > k ? new ArrayList<>(out.subList(0, k)) : out;
    }

    static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // Text starting with a separator splits into an empty first token, which the check below
        // drops.
        for (String t : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }
}
