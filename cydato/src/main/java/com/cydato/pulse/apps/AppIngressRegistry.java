package com.cydato.pulse.apps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Pulse-side ingress allowlist: which (app, path) public endpoints exist,
 * what logical topic they feed, and a SHA-256 fingerprint of the shared secret
 * each caller must present. Only the digest is stored here, so the raw secret
 * is never kept and an inbound request can be checked with a constant-time
 * comparison of SHA-256 digests. Held in memory only.
 */
public final class AppIngressRegistry {

    /**
     * One registered ingress source. {@code secretHash} is the SHA-256 digest of
     * the shared secret; {@code topic} is the logical topic the payload lands on.
     */
    public record Source(String orgId, String app, String topic, byte[] secretHash) {
        /** Constant-time check that {@code presented} hashes to the stored digest. */
        public boolean matches(String presented) {
            // Null or empty is rejected before hashing. register never accepts a blank secret, so
            // nothing stored corresponds to one.
            if (presented == null || presented.isEmpty()) return false;
            // Both sides are 32-byte SHA-256 digests, so the comparison time does not depend on
            // where they differ.
            return MessageDigest.isEqual(secretHash, sha256(presented));
        }
    }

    /** key = app + "\0" + normalized path. */
    private final Map<String, Source> sources = new ConcurrentHashMap<>();

    private static String key(String app, String path) {
        // The NUL separator keeps app names and paths apart, so removeApp("a") cannot remove keys
        // of app "ab".
        return app + "\0" + normalize(path);
    }

    private static String normalize(String path) {
        if (path == null) return "";
        // For example, " /hooks/in/ " becomes "hooks/in", so paths with or without slashes find
        // the same entry.
        String p = path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** Register an ingress source, hashing the provisioned {@code secret}. */
    public void register(String orgId, String app, String path, String topic, String secret) {
        String np = normalize(path);
        // A path made only of slashes normalizes to empty and is rejected.
        if (np.isEmpty()) throw new IllegalArgumentException("ingress source 'path' is required");
        if (topic == null || topic.isBlank()) {
            throw new IllegalArgumentException("ingress source 'topic' is required");
        }
        // The secret is not trimmed, so any surrounding whitespace is part of what callers must
        // present.
        if (secret == null || secret.isBlank()) {
            throw new IllegalArgumentException(
                "ingress source 'secret' is required (a public endpoint must be secret-gated)");
        }
        // Registering the same app and path again replaces the previous topic and secret.
        sources.put(key(app, np), new Source(orgId, app, topic, sha256(secret)));
    }

    /** Look up the source registered on {@code (app, path)}. */
    public Optional<Source> lookup(String app, String path) {
        return Optional.ofNullable(sources.get(key(app, path)));
    }

    /** Drop every ingress source for {@code app}; returns how many were removed. */
    public int removeApp(String app) {
        String prefix = app + "\0";
        int[] removed = {0};
        // Removes entries in place on the concurrent key set; the one-element array lets the
        // lambda count them.
        sources.keySet().removeIf(k -> {
            boolean hit = k.startsWith(prefix);
            if (hit) removed[0]++;
            return hit;
        });
        return removed[0];
    }

    public int size() {
        return sources.size();
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a JDK-guaranteed algorithm; this cannot happen.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
