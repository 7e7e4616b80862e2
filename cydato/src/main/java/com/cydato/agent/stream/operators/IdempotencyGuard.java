package com.cydato.agent.stream.operators;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Claims an idempotency key so a side effect (tool call, publish) runs once per key. A failed
 * attempt releases the claim so a retry may run; a completed one keeps it.
 */
public interface IdempotencyGuard {

    /** Claims the key; false when it is already claimed or completed. */
    boolean begin(String key);

    /** Marks the claimed key done for good. */
    void complete(String key);

    /** Releases the claim so the key can be tried again. */
    void fail(String key);

    /** Guard kept in this process's memory. */
    final class InMemory implements IdempotencyGuard {
        private final Map<String, Boolean> keys = new ConcurrentHashMap<>();

        @Override
        public boolean begin(String key) {
            return keys.putIfAbsent(key, Boolean.FALSE) == null;
        }

        @Override
        public void complete(String key) {
            keys.put(key, Boolean.TRUE);
        }

        @Override
        public void fail(String key) {
            keys.remove(key, Boolean.FALSE);
        }
    }
}
