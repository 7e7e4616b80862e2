package com.cydato.pulse.streaming;

/**
 * Per-agent streaming configuration.
 *
 * <p>Operators can tune the hot-buffer MB budget, snapshot-tier
 * retention window, snapshot polling interval, and default
 * StreamJoin parallelism per agent.</p>
 *
 * @param id                       UUID for this row, empty for transient objects
 * @param orgId                    tenant scope
 * @param agentId                  the streaming agent this config targets
 * @param hotBudgetMb              hot-buffer soft-limit MB; default 64
 * @param retentionSeconds         snapshot retention window; default 86400 (24h)
 * @param snapshotIntervalSeconds  snapshot-tick interval; default 30
 * @param parallelism              StreamJoin default parallelism; {@code null} when unset
 * @param createdAt                epoch ms when the row was first inserted
 * @param updatedAt                epoch ms of the last update
 */
public record StreamingConfig(
        String id,
        String orgId,
        String agentId,
        long hotBudgetMb,
        long retentionSeconds,
        int snapshotIntervalSeconds,
        Integer parallelism,
        long createdAt,
        long updatedAt) {

    /** Default hot-buffer budget in MB. */
    public static final long DEFAULT_HOT_BUDGET_MB = 64L;
    /** Default snapshot-tier retention window in seconds (24h). */
    public static final long DEFAULT_RETENTION_SECONDS = 86_400L;
    /** Default snapshot-tick interval in seconds. */
    public static final int DEFAULT_SNAPSHOT_INTERVAL_SECONDS = 30;
    /** Smallest hot-buffer budget an operator may configure (16 MB). */
    public static final long MIN_HOT_BUDGET_MB = 16L;
    /** Largest hot-buffer budget (1024 MB). */
    public static final long MAX_HOT_BUDGET_MB = 1_024L;
    /** Minimum retention (0s). */
    public static final long MIN_RETENTION_SECONDS = 0L;
    /** Maximum retention (30 days). */
    public static final long MAX_RETENTION_SECONDS = 2_592_000L;
    /** Minimum snapshot interval (5s). */
    public static final int MIN_SNAPSHOT_INTERVAL_SECONDS = 5;
    /** Maximum snapshot interval (5 min). */
    public static final int MAX_SNAPSHOT_INTERVAL_SECONDS = 300;
    /**
     * These bounds, like the MIN/MAX pairs above, are constants only; the record constructor does
     * not enforce them. For example, the 30-day retention maximum is 30 × 86400 = 2592000 s.
     */
    public static final int MIN_PARALLELISM = 1;
    public static final int MAX_PARALLELISM = 64;

    /** Builds an "unset" config — every field at default. */
    public static StreamingConfig defaultFor(String orgId, String agentId) {
        // The empty id marks this config as not persisted. createdAt and updatedAt of 0 mean it
        // was never written. A null parallelism means unset.
        return new StreamingConfig(
                "", orgId, agentId,
                DEFAULT_HOT_BUDGET_MB,
                DEFAULT_RETENTION_SECONDS,
                DEFAULT_SNAPSHOT_INTERVAL_SECONDS,
                null, 0L, 0L);
    }

    /** Convenience: {@code true} if the row has been persisted (id non-empty). */
    public boolean isPersisted() {
        // A null id or a whitespace-only id such as " " also counts as not persisted.
        return id != null && !id.isBlank();
    }
}
