package com.cydato.pulse.mcp;

import com.sun.net.httpserver.HttpExchange;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Webhook delivery idempotency.
 *
 * <p>Retried deliveries of the same underlying event should be a no-op,
 * so the second delivery can be answered with the response recorded for
 * the first one.
 *
 * <h2>Where the key lives</h2>
 * This service reads {@link #GENERIC_HEADER}, falls back to a canonical
 * set of well-known sources, and otherwise derives a key from a SHA-256
 * of the body bytes.
 *
 * <h2>Cache shape</h2>
 * Single-node in-memory access-ordered {@link LinkedHashMap} keyed by
 * the derived key; the value carries the recorded response plus a
 * first-seen timestamp. Bounded size with least-recently-used eviction
 * + per-entry TTL. The cache is not persisted, so it is empty after
 * every restart.
 */
public final class WebhookIdempotencyService {

    private static final Logger log = LoggerFactory.getLogger(WebhookIdempotencyService.class);

    public static final int    DEFAULT_MAX_ENTRIES = 10_000;
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms.
     */
    public static final long   DEFAULT_TTL_MILLIS  = 24L * 60L * 60_000L;  // 24 h

    /** Header names this service recognises out of the box. */
    public static final String GENERIC_HEADER           = "X-Pulse-Idempotency-Key";
    public static final String GITHUB_DELIVERY_HEADER   = "X-GitHub-Delivery";
    public static final String STRIPE_SIGNATURE_HEADER  = "Stripe-Signature";
    public static final String SLACK_TIMESTAMP_HEADER   = "X-Slack-Request-Timestamp";

    /** One cached response. The recorded fields make a duplicate
     *  request short-circuit with the same status code + body the
     *  first attempt got. */
    public record CachedResponse(int statusCode, String body, long firstSeenMs) {}

    /** The {@code expiresAtMs} drives lazy eviction. */
    private record CacheEntry(CachedResponse response, long expiresAtMs) {}

    private final int maxEntries;
    private final long ttlMillis;
    private final LinkedHashMap<String, CacheEntry> cache;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public WebhookIdempotencyService() {
        this(DEFAULT_MAX_ENTRIES, DEFAULT_TTL_MILLIS);
    }

    public WebhookIdempotencyService(int maxEntries, long ttlMillis) {
        // maxEntries is checked to be at least 1, so the most recent record always survives the
        // overflow trim.
        if (maxEntries <= 0) throw new IllegalArgumentException("maxEntries > 0");
        if (ttlMillis <= 0) throw new IllegalArgumentException("ttlMillis > 0");
        this.maxEntries = maxEntries;
        this.ttlMillis = ttlMillis;
        // accessOrder=true — every get() moves the entry to the tail, so the head of the
        // iteration order is the least recently used entry.
        this.cache = new LinkedHashMap<>(64, 0.75f, true);
    }

    // -- key extraction ---------------------------------------------------

    /**
     * Derive an idempotency key. Order:
     * <ol>
     *   <li>Value of {@link #GENERIC_HEADER}.</li>
     *   <li>Value of {@link #GITHUB_DELIVERY_HEADER}.</li>
     *   <li>Stripe's {@code v1=...} component of {@link #STRIPE_SIGNATURE_HEADER}.</li>
     *   <li>Slack's {@link #SLACK_TIMESTAMP_HEADER} combined with the body SHA.</li>
     *   <li>SHA-256 of the request body.</li>
     * </ol>
     *
     * <p>Returns an absent Optional when the exchange is null, or when
     * no header yields a key and the body is null or empty.
     */
    public Optional<String> extractKey(HttpExchange exchange, byte[] body) {
        if (exchange == null) return Optional.empty();
        // A missing URI gives an empty route segment, so the key still has its full
        // prefix:route:value shape.
        String routePath = exchange.getRequestURI() != null
            ? exchange.getRequestURI().getPath()
            : "";

        // (1) Generic header.
        String generic = firstHeader(exchange, GENERIC_HEADER);
        if (generic != null && !generic.isBlank()) {
            // The source prefix and route path namespace keys. The same header value on two
            // routes, or from two sources, never shares an entry.
            return Optional.of("generic:" + routePath + ":" + generic.trim());
        }
        // (2) GitHub.
        String githubDelivery = firstHeader(exchange, GITHUB_DELIVERY_HEADER);
        if (githubDelivery != null && !githubDelivery.isBlank()) {
            return Optional.of("github:" + routePath + ":" + githubDelivery.trim());
        }
        // (3) Stripe — `t=...,v1=<hex>` — use the v1 component as the dedup key.
        String stripeSig = firstHeader(exchange, STRIPE_SIGNATURE_HEADER);
        if (stripeSig != null && !stripeSig.isBlank()) {
            String v1 = extractStripeV1(stripeSig);
            // A Stripe header without a v1 component falls through to the Slack and body checks
            // instead of returning empty.
            if (v1 != null) return Optional.of("stripe:" + routePath + ":" + v1);
        }
        // (4) Slack.
        String slackTs = firstHeader(exchange, SLACK_TIMESTAMP_HEADER);
        // Pairing the timestamp with the body hash gives two different bodies sent with the same
        // timestamp different keys. An empty but non-null body still produces a key here, unlike
        // the fallback.
        if (slackTs != null && !slackTs.isBlank() && body != null) {
            return Optional.of("slack:" + routePath + ":" + slackTs.trim() + ":" + sha256Hex(body));
        }
        // (5) Body SHA-256 — universal fallback when the route
        // doesn't emit a known idempotency header.
        if (body != null && body.length > 0) {
            // A null or empty body with no recognised header yields no key, so the caller gets no
            // dedup for that request.
            return Optional.of("body:" + routePath + ":" + sha256Hex(body));
        }
        return Optional.empty();
    }

    // -- cache ops --------------------------------------------------------

    /**
     * Look up a key. Returns the cached response if the key was
     * recorded AND not yet expired; returns absent otherwise. An
     * expired entry found here is removed.
     */
    public Optional<CachedResponse> lookup(String key) {
        // Null or empty keys are never stored by record, so a lookup on one always misses without
        // taking the lock.
        if (key == null || key.isEmpty()) return Optional.empty();
        long now = System.currentTimeMillis();
        // Use the write lock — with accessOrder=true every get() reorders the LinkedHashMap's
        // internal list, so concurrent readers would corrupt it.
        lock.writeLock().lock();
        try {
            CacheEntry entry = cache.get(key);
            if (entry == null) return Optional.empty();
            // An entry counts as expired from the exact millisecond it reaches expiresAtMs, so a
            // zero-length window never serves a hit. With the default TTL that is firstSeen +
            // 86,400,000 ms for an entry recorded once.
            if (entry.expiresAtMs <= now) {
                cache.remove(key);
                return Optional.empty();
            }
            return Optional.of(entry.response);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Record a response under a key. Subsequent {@link #lookup}
     * calls inside the TTL window return it. Calling {@code record}
     * twice with the same key replaces the value and resets the TTL,
     * keeping the original first-seen time while the entry is live.
     */
    public void record(String key, int statusCode, String body) {
        if (key == null || key.isEmpty()) return;
        long now = System.currentTimeMillis();
        long expires = now + ttlMillis;
        lock.writeLock().lock();
        try {
            CacheEntry existing = cache.get(key);
            CachedResponse response;
            // An entry that has already expired is treated as absent, so re-recording it starts a
            // new firstSeenMs rather than keeping the stale one.
            if (existing != null && existing.expiresAtMs > now) {
                // Re-record the same key — preserve firstSeenMs, reset the TTL.
                response = new CachedResponse(statusCode, body, existing.response.firstSeenMs);
            } else {
                response = new CachedResponse(statusCode, body, now);
            }
            // In an access-ordered map, put on an existing key also moves it to the tail, so a
            // re-recorded key becomes the most recently used. Eviction runs after the put, so the
            // new entry counts toward the limit, but it sits at the tail and is dropped last.
            cache.put(key, new CacheEntry(response, expires));
            evictExpiredAndOverflow(now);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void evictExpiredAndOverflow(long now) {
        // Pass 1: drop expired entries.
        Iterator<Map.Entry<String, CacheEntry>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // This scans every entry on each record call. Otherwise, expired entries leave only
            // when lookup touches them or they reach the LRU head.
            if (e.getValue().expiresAtMs <= now) it.remove();
        }
        // Pass 2: trim to maxEntries, oldest (head of access-order list) first.
        while (cache.size() > maxEntries) {
            // No-arg iterator over access-order LinkedHashMap iterates by recency
            // (oldest first); we just drop the head.
            Iterator<Map.Entry<String, CacheEntry>> oldest = cache.entrySet().iterator();
            // The map holds more than maxEntries (at least 1) entries here, so this guard only
            // stops the loop if the map is empty.
            if (!oldest.hasNext()) break;
            oldest.next();
            oldest.remove();
        }
    }

    public int size() {
        // The read lock is enough here because size() does not reorder the access list.
        lock.readLock().lock();
        try { return cache.size(); } finally { lock.readLock().unlock(); }
    }

    /** Empty the cache. */
    public void clear() {
        lock.writeLock().lock();
        try { cache.clear(); } finally { lock.writeLock().unlock(); }
    }

    // -- helpers ----------------------------------------------------------

    private static String firstHeader(HttpExchange exchange, String name) {
        // HttpExchange.getRequestHeaders() is a case-insensitive map in Java's HTTP server.
        if (exchange.getRequestHeaders() == null) return null;
        List<String> vals = exchange.getRequestHeaders().getOrDefault(name, Collections.emptyList());
        // Only the first value of a repeated header is used.
        return vals.isEmpty() ? null : vals.get(0);
    }

    /**
     * Pull the {@code v1=<hex>} component out of a Stripe signature
     * header (`t=<ts>,v1=<sig>[,v0=<sig>...]`). Returns null when no
     * {@code v1} component is present.
     */
    private static String extractStripeV1(String sig) {
        if (sig == null || sig.isEmpty()) return null;
        // Parts are trimmed, so "t=1, v1=abc" and "t=1,v1=abc" give the same value. The first v1
        // wins.
        for (String part : sig.split(",")) {
            String t = part.trim();
            if (t.startsWith("v1=")) return t.substring(3);
        }
        return null;
    }

    private static String sha256Hex(byte[] body) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(body));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandatory in every conforming JRE.
            log.warn("SHA-256 unavailable on this JRE; falling back to length-based key", e);
            // With this fallback, all bodies of the same length map to the same key.
            return "len-" + body.length;
        }
    }

    /** Records a 200 response under the key. */
    public void recordOk(String key, String body) {
        record(key, 200, body);
    }

    // -- accessors --------------------------------------------------------

    public long ttlMillis()  { return ttlMillis;  }
    public int  maxEntries() { return maxEntries; }
}
