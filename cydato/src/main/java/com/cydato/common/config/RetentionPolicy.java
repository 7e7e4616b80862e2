package com.cydato.common.config;

/**
 * Immutable configuration for partition retention policies.
 * <p>
 * RetentionPolicy describes time and size limits for retained data.
 * <p>
 * A policy can have:
 * <ul>
 *   <li>Time-based retention (limit in milliseconds)</li>
 *   <li>Size-based retention (limit in bytes)</li>
 *   <li>No retention limits</li>
 * </ul>
 * <p>
 * <strong>Usage:</strong>
 * <pre>{@code
 * // No retention limits
 * RetentionPolicy unlimited = RetentionPolicy.unlimited();
 *
 * // Time-based: 7 days
 * long sevenDaysMs = 7 * 24 * 60 * 60 * 1000;
 * RetentionPolicy timeBased = RetentionPolicy.byTime(sevenDaysMs);
 *
 * // Size-based: 100 GB
 * long hundredGB = 100L * 1024 * 1024 * 1024;
 * RetentionPolicy sizeBased = RetentionPolicy.bySize(hundredGB);
 *
 * // Both time and size limits with a custom check interval
 * RetentionPolicy combined = RetentionPolicy.of(
 *     7 * 24 * 60 * 60 * 1000,  // 7 days
 *     10L * 1024 * 1024 * 1024, // 10 GB
 *     60 * 1000                 // 1 minute
 * );
 * }</pre>
 * <p>
 * <strong>Retention Check Configuration:</strong>
 * <ul>
 *   <li>{@code checkIntervalMs} - How often to check partitions (default: 5 minutes)</li>
 * </ul>
 * <p>
 * A value of -1 means no retention limit.
 *
 * @param retentionTimeMs time-based retention in milliseconds (-1 = unlimited)
 * @param retentionSizeBytes size-based retention in bytes (-1 = unlimited)
 * @param checkIntervalMs interval between retention checks in milliseconds
 */
public record RetentionPolicy(
        long retentionTimeMs,
        long retentionSizeBytes,
        long checkIntervalMs
) {

    /**
     * Sentinel value indicating no retention limit.
     */
    public static final long UNLIMITED = -1L;

    /**
     * Default check interval: 5 minutes.
     */
    private static final long DEFAULT_CHECK_INTERVAL_MS = 5 * 60 * 1000;

    /**
     * Creates a RetentionPolicy with validation.
     *
     * @param retentionTimeMs time-based retention (must be >= -1)
     * @param retentionSizeBytes size-based retention (must be >= -1)
     * @param checkIntervalMs check interval (must be positive)
     * @throws IllegalArgumentException if any value is invalid
     */
    public RetentionPolicy {
        // -1 is the only negative value accepted. Zero passes and counts as a limit, because it
        // differs from UNLIMITED.
        if (retentionTimeMs < UNLIMITED) {
            throw new IllegalArgumentException(
                "retentionTimeMs must be >= -1, got " + retentionTimeMs
            );
        }
        if (retentionSizeBytes < UNLIMITED) {
            throw new IllegalArgumentException(
                "retentionSizeBytes must be >= -1, got " + retentionSizeBytes
            );
        }
        // Zero is rejected along with negatives; the interval has no unlimited sentinel.
        if (checkIntervalMs <= 0) {
            throw new IllegalArgumentException(
                "checkIntervalMs must be positive, got " + checkIntervalMs
            );
        }
    }

    /**
     * Checks if any retention limits are configured.
     *
     * @return true if time or size limits are set, false if unlimited
     */
    public boolean isEnabled() {
        // True when either limit is set. For example, (-1, 0, 300000) is enabled because its size
        // limit of 0 is not UNLIMITED.
        return retentionTimeMs != UNLIMITED || retentionSizeBytes != UNLIMITED;
    }

    /**
     * Checks if time-based retention is enabled.
     *
     * @return true if retention time limit is set
     */
    public boolean hasTimeLimit() {
        return retentionTimeMs != UNLIMITED;
    }

    /**
     * Checks if size-based retention is enabled.
     *
     * @return true if retention size limit is set
     */
    public boolean hasSizeLimit() {
        return retentionSizeBytes != UNLIMITED;
    }

    /**
     * Creates a policy with no retention limits.
     *
     * @return unlimited retention policy
     */
    public static RetentionPolicy unlimited() {
        // Uses DEFAULT_CHECK_INTERVAL_MS: 5 * 60 * 1000 = 300,000 ms.
        return new RetentionPolicy(UNLIMITED, UNLIMITED, DEFAULT_CHECK_INTERVAL_MS);
    }

    /**
     * Creates a time-based retention policy.
     *
     * @param retentionTimeMs retention time in milliseconds
     * @return time-based retention policy
     */
    public static RetentionPolicy byTime(long retentionTimeMs) {
        // Goes through the same validation. byTime(-1) yields a policy equal to unlimited(),
        // because record equality compares all three components.
        return new RetentionPolicy(retentionTimeMs, UNLIMITED, DEFAULT_CHECK_INTERVAL_MS);
    }

    /**
     * Creates a size-based retention policy.
     *
     * @param retentionSizeBytes maximum partition size in bytes
     * @return size-based retention policy
     */
    public static RetentionPolicy bySize(long retentionSizeBytes) {
        return new RetentionPolicy(UNLIMITED, retentionSizeBytes, DEFAULT_CHECK_INTERVAL_MS);
    }

    /**
     * Creates a policy with custom check interval.
     *
     * @param retentionTimeMs retention time in milliseconds
     * @param retentionSizeBytes maximum partition size in bytes
     * @param checkIntervalMs retention check interval in milliseconds
     * @return retention policy with custom check interval
     */
    public static RetentionPolicy of(long retentionTimeMs, long retentionSizeBytes, long checkIntervalMs) {
        // Same as calling the constructor; the interval is not defaulted here, so it must be
        // positive.
        return new RetentionPolicy(retentionTimeMs, retentionSizeBytes, checkIntervalMs);
    }
}
