package com.cydato.pulse.pvcs;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Local, dependency-free {@link EmbeddingService}: a hashed bag of words.
 * Each lower-cased word token is hashed into one of {@code dimensions}
 * buckets with a hash-derived sign, and the vector is L2-normalised, so the
 * cosine of two texts grows with the words they share.
 */
public final class HashBowEmbeddingService implements EmbeddingService {

    static final int DEFAULT_DIMENSIONS = 256;

    private final int dimensions;

    public HashBowEmbeddingService() {
        this(DEFAULT_DIMENSIONS);
    }

    public HashBowEmbeddingService(int dimensions) {
        if (dimensions <= 0) throw new IllegalArgumentException("dimensions must be > 0");
        this.dimensions = dimensions;
    }

    @Override
    public float[] embed(String text) {
        float[] v = new float[dimensions];
        if (text == null || text.isBlank()) return v;
        for (String token : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (token.isEmpty()) continue;
            int h = fnv1a(token);
            int bucket = Math.floorMod(h, dimensions);
            v[bucket] += ((h >>> 31) == 0) ? 1f : -1f;
        }
        double norm = 0;
        for (float x : v) norm += x * x;
        if (norm > 0) {
            float inv = (float) (1.0 / Math.sqrt(norm));
            for (int i = 0; i < v.length; i++) v[i] *= inv;
        }
        return v;
    }

    private static int fnv1a(String s) {
        int h = 0x811c9dc5;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x01000193;
        }
        return h;
    }

    @Override
    public int dimensions() {
        return dimensions;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String providerName() {
        return "hash-bow";
    }

    /** Cosine similarity of two vectors; 0 when either is empty, zero or the lengths differ. */
    public static float cosineSimilarity(float[] a, float[] b) {
        if (a == null || b == null || a.length == 0 || a.length != b.length) return 0f;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        if (na == 0 || nb == 0) return 0f;
        return (float) (dot / (Math.sqrt(na) * Math.sqrt(nb)));
    }
}
