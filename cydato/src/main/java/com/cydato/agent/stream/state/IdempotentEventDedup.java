package com.cydato.agent.stream.state;

/**
 * Drops replicated records already applied: remembers, per sender, the highest op sequence seen,
 * in the state backend itself so it survives with the state.
 */
public final class IdempotentEventDedup {

    static final String KEY_PREFIX = "__dedup__/";

    private final StateBackend backend;

    public IdempotentEventDedup(StateBackend backend) {
        this.backend = backend;
    }

    /** True if {@code opSeq} from this sender was seen before; otherwise remembers it. */
    public synchronized boolean seenBefore(String senderKey, long opSeq) {
        Object last = backend.get(KEY_PREFIX + senderKey);
        if (last instanceof Number n && opSeq <= n.longValue()) return true;
        backend.put(KEY_PREFIX + senderKey, opSeq);
        return false;
    }
}
