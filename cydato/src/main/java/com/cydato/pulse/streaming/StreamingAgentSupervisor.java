package com.cydato.pulse.streaming;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-process supervision sink for streaming agents. Keeps the
 * per-(org, agent) restore hooks and the time of each agent's last
 * successful restore.
 */
public final class StreamingAgentSupervisor {

    /**
     * Per-(org, agent) restore hook. Implementations rebuild the
     * agent's runtime state. Returning {@link RestoreOutcome#OK}
     * records the restore time; a {@code null} result is treated as
     * {@link RestoreOutcome#NOT_RUNNING}.
     */
    @FunctionalInterface
    public interface RestoreHook {
        RestoreOutcome restore() throws Exception;
    }

    public enum RestoreOutcome { OK, NOT_RUNNING }

    /**
     * Both maps are keyed by key(orgId, agentId); for example, org "a" and agent "b" give "a|b".
     */
    private final ConcurrentMap<String, RestoreHook> hooks = new ConcurrentHashMap<>();
    /**
     * An entry appears only after the first OK restore. A missing entry reads as 0.
     */
    private final ConcurrentMap<String, AtomicLong> lastRestore = new ConcurrentHashMap<>();

    public void registerRestoreHook(String orgId, String agentId, RestoreHook hook) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(hook, "hook");
        hooks.put(key(orgId, agentId), hook);
    }

    public void unregisterRestoreHook(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        hooks.remove(key(orgId, agentId));
    }

    /**
     * Attempts a restore. Returns {@link RestoreOutcome#OK} when the
     * agent was back up at the moment the call returned. The hook
     * itself decides what "back up" means.
     *
     * <p>When no hook is registered the outcome is
     * {@link RestoreOutcome#NOT_RUNNING}.</p>
     */
    public RestoreOutcome requestRestore(String orgId, String agentId) throws Exception {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        RestoreHook hook = hooks.get(key(orgId, agentId));
        // With no hook, no restore runs and no timestamp is recorded.
        if (hook == null) return RestoreOutcome.NOT_RUNNING;
        // Exceptions from the hook propagate to the caller and leave the last-restore time
        // unchanged.
        RestoreOutcome out = hook.restore();
        if (out == RestoreOutcome.OK) {
            // The stamp is taken after the hook returns OK. Unregistering the hook does not clear
            // it.
            lastRestore.computeIfAbsent(key(orgId, agentId), k -> new AtomicLong(0))
                    .set(Instant.now().toEpochMilli());
        }
        // A null hook result is reported as NOT_RUNNING and never stamps a restore time.
        return out == null ? RestoreOutcome.NOT_RUNNING : out;
    }

    /** Wall-clock ms of the last successful restore, {@code 0} if never. */
    public long lastRestoreEpochMillis(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        AtomicLong ref = lastRestore.get(key(orgId, agentId));
        return ref == null ? 0L : ref.get();
    }

    /** {@code true} when a restore hook is registered for the agent. */
    public boolean hasHook(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        return hooks.containsKey(key(orgId, agentId));
    }

    /** Resets every hook + last-restore stamp; tests only. */
    public void clearForTest() {
        hooks.clear();
        lastRestore.clear();
    }

    private static String key(String orgId, String agentId) {
        return orgId + "|" + agentId;
    }
}
