/*
 * Wraps another SecretProvider and remembers each path's value, with an expiry of now plus ttl, in
 * a concurrent map.
 */
package com.cydato.mcp.vault;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches another provider's secrets for a fixed time.
 */
public class CachingSecretProvider implements SecretProvider {

    private final SecretProvider delegate;
    private final Duration ttl;
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    public CachingSecretProvider(SecretProvider delegate, Duration ttl) {
        this.delegate = delegate;
        this.ttl = ttl;
    }

    @Override
    public String getSecret(String path) {
        Cached cached = cache.get(path);
        // isBefore is strict, so at exactly expiresAt the entry counts as expired. If the delegate
        // throws, nothing is cached and the exception reaches the caller.
        if (cached != null && Instant.now().isBefore(cached.expiresAt())) {
            return cached.value();
        }
        String value = delegate.getSecret(path);
        // Two threads that miss at the same moment may both call the delegate. The later put wins.
        cache.put(path, new Cached(value, Instant.now().plus(ttl)));
        return value;
    }

    private record Cached(String value, Instant expiresAt) {
    }
}
