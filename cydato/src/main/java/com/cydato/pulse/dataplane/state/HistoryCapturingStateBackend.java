package com.cydato.pulse.dataplane.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.state.StateBackend;

import java.util.Objects;

/**
 * {@link StateBackend} decorator that captures every state write into a
 * {@link StateHistoryStore}.
 *
 * <p>On every {@link #put} it records a PUT row carrying a JSON snapshot of the
 * written value (a {@code null} value is recorded as a DELETE); on {@link #delete}
 * it records a DELETE row. History capture is best-effort: a failure submitting the
 * history row is swallowed so it never breaks the hot state path. Reads, metrics and
 * lifecycle calls are passed straight to the delegate.</p>
 */
public final class HistoryCapturingStateBackend implements StateBackend {

    /**
     * One shared mapper for all instances; Jackson's ObjectMapper is thread-safe for serialization
     * once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final StateBackend delegate;
    private final StateHistoryStore history;
    private final String orgId;
    private final String agentId;

    public HistoryCapturingStateBackend(StateBackend delegate, StateHistoryStore history,
                                         String orgId, String agentId) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.history = Objects.requireNonNull(history, "history");
        // orgId may be null; the history store writes a null org as the empty string.
        this.orgId = orgId;
        this.agentId = Objects.requireNonNull(agentId, "agentId");
    }

    /** The wrapped backend. */
    public StateBackend delegate() { return delegate; }

    @Override
    public void put(String key, Object value) {
        // The delegate write runs first, so a write the backend rejects by throwing never reaches
        // history.
        delegate.put(key, value);
        if (value == null) {
            // A null value is recorded as a DELETE with no JSON, which the as-of reads report as
            // absent.
            capture(key, null, StateHistoryStore.CHANGE_DELETE);
        } else {
            capture(key, toJson(value), StateHistoryStore.CHANGE_PUT);
        }
    }

    @Override
    public void delete(String key) {
        delegate.delete(key);
        // Recorded even when the key was not present in the delegate.
        capture(key, null, StateHistoryStore.CHANGE_DELETE);
    }

    private void capture(String key, String valueJson, String changeType) {
        // Null keys are skipped here because the store's append requires a non-null key; the
        // delegate has still received the write.
        if (key == null) return;
        try {
            // submit only queues, so this returns before the row is stored; a full queue or a
            // closed store drops it without an exception. The timestamp is taken now, after the
            // delegate write, not when the row is drained.
            history.submit(orgId, agentId, key, System.currentTimeMillis(),
                    valueJson, changeType, null);
        } catch (RuntimeException swallowed) {
            // history capture is best-effort; never break the hot state path
        }
    }

    private static String toJson(Object value) {
        try {
            // If Jackson cannot serialize the value, the fallback stores its toString() as a
            // quoted JSON string, e.g. a value printing as abc becomes "abc" with the quotes.
            return MAPPER.writeValueAsString(value);
        } catch (Exception notJson) {
            // fall back to the JSON string form so the row is still parseable
            return MAPPER.valueToTree(String.valueOf(value)).toString();
        }
    }

    // ─── pure delegation (reads / metrics / lifecycle) ───────────────────────

    @Override public Object get(String key) { return delegate.get(key); }
    @Override public boolean containsKey(String key) { return delegate.containsKey(key); }
    @Override public ScanIterator scan(String s, String e) { return delegate.scan(s, e); }
    @Override public ScanIterator iterator() { return delegate.iterator(); }
    @Override public void markCheckpoint(long id) { delegate.markCheckpoint(id); }
    @Override public long lastCheckpointId() { return delegate.lastCheckpointId(); }
    @Override public void flush() { delegate.flush(); }
    @Override public long hotSize() { return delegate.hotSize(); }
    @Override public long hotSizeBytes() { return delegate.hotSizeBytes(); }
    @Override public long coldSize() { return delegate.coldSize(); }
    @Override public long coldSizeBytes() { return delegate.coldSizeBytes(); }
    @Override public void close() { delegate.close(); }
}
