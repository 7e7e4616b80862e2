package com.cydato.pulse.security.quota;

/**
 * Every quota dimension, with its limit column name, default limit,
 * kind and enforcement ("soft" or "hard").
 *
 * <p>Two groups of kinds:
 * <ul>
 *   <li><b>{@link Kind#COUNTER}</b> — running counter; no window.</li>
 *   <li><b>{@link Kind#BUCKET_SECOND} / MINUTE / DAY / MONTH</b> —
 *       fixed-window bucket of the given length.</li>
 * </ul>
 */
public enum QuotaDimension {

    /** Counter — pipelines currently defined for tenant. */
    PIPELINES("pipelines_max", 100L, Kind.COUNTER, "soft"),
    /** Counter — agent definitions authored. Soft limit. */
    AGENTS("agents_max", 50L, Kind.COUNTER, "soft"),
    /** Counter — MCP server installs. Soft limit. */
    MCP_INSTALLS("mcp_installs_max", 30L, Kind.COUNTER, "soft"),
    /** Counter — storage bytes used. Hard limit. */
    STORAGE_BYTES("storage_bytes_max", 10_737_418_240L, Kind.COUNTER, "hard"),

    /** Bucket — events ingested in the calendar minute. Hard limit. */
    EVENTS_PER_MINUTE("events_per_minute_max", 10_000L, Kind.BUCKET_MINUTE, "hard"),
    /** Bucket — webhook receiver RPS, calendar second. Hard limit. */
    WEBHOOK_RPS("webhook_rps_max", 100L, Kind.BUCKET_SECOND, "hard"),
    /** Bucket — agent invocations in calendar minute. Hard limit. */
    AGENT_INVOCATIONS_PER_MINUTE("agent_invocations_per_minute_max", 1000L, Kind.BUCKET_MINUTE, "hard"),
    /** Bucket — audit log rows in calendar day. Hard limit. */
    AUDIT_ROWS_PER_DAY("audit_rows_per_day_max", 1_000_000L, Kind.BUCKET_DAY, "hard"),
    /** Bucket — paid-ad budget per calendar month, USD cents. */
    PAID_ADS_USD_CENTS_PER_MONTH("paid_ads_usd_cents_per_month_max", 200_000L, Kind.BUCKET_MONTH, "hard");

    /**
     * Only COUNTER dimensions may be registered with CounterResolver; each bucket kind maps to a
     * window length in windowSeconds.
     */
    public enum Kind {
        COUNTER,
        BUCKET_SECOND,
        BUCKET_MINUTE,
        BUCKET_DAY,
        BUCKET_MONTH,
    }

    private final String columnName;
    private final long defaultLimit;
    private final Kind kind;
    private final String enforcement;

    QuotaDimension(String columnName, long defaultLimit, Kind kind,
                   String enforcement) {
        this.columnName = columnName;
        this.defaultLimit = defaultLimit;
        this.kind = kind;
        this.enforcement = enforcement;
    }

    public String columnName() {
        return columnName;
    }

    public long defaultLimit() {
        return defaultLimit;
    }

    public Kind kind() {
        return kind;
    }

    public boolean isHard() {
        // The match is case-sensitive: any other enforcement value, including "HARD" or null, is
        // treated as soft.
        return "hard".equals(enforcement);
    }

    /** Bucket-window length in seconds; 0 for counters. */
    public long windowSeconds() {
        // The switch expression must cover every Kind, so adding a kind without a case here fails
        // to compile.
        return switch (kind) {
            case COUNTER -> 0;
            case BUCKET_SECOND -> 1;
            case BUCKET_MINUTE -> 60;
            case BUCKET_DAY -> 86_400;
            // Every month window is a fixed 30 days: 30 * 86,400 = 2,592,000 seconds.
            case BUCKET_MONTH -> 30 * 86_400;
        };
    }

    /** Audit ACTION string emitted when the dimension is exceeded. */
    public String auditActionExceeded() {
        // For example WEBHOOK_RPS yields "QUOTA_WEBHOOK_RPS_EXCEEDED", so renaming a constant
        // changes the emitted audit action.
        return "QUOTA_" + name() + "_EXCEEDED";
    }
}
