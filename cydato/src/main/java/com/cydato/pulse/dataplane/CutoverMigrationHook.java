package com.cydato.pulse.dataplane;

import java.util.Objects;

/**
 * Hook run during a data-plane cutover.
 *
 * <p>The contract:
 *
 * <ul>
 *   <li>Returns a {@link MigrationSummary} so the caller can
 *       forward per-cutover counters (topics migrated, events
 *       replayed, failures).</li>
 *   <li>Receives the operator id of whoever triggered the cutover.</li>
 * </ul>
 */
@FunctionalInterface
public interface CutoverMigrationHook {

    /** Default no-op hook; always returns an empty summary. */
    CutoverMigrationHook NOOP = (s, t, o) -> MigrationSummary.empty();

    /**
     * Run pre-cutover work.
     *
     * @param sourceKind  source data-plane backend, e.g. {@code "lite"}.
     * @param targetKind  target data-plane backend, e.g. {@code "streamflow"}.
     * @param operatorId  operator who triggered the cutover.
     * @return a summary of the migration counters
     */
    MigrationSummary onCutover(String sourceKind, String targetKind, String operatorId);

    /**
     * Per-cutover migration counters. Immutable; summaries can be
     * added together with {@link #plus(MigrationSummary)}.
     *
     * @param topicsMigrated   topics copied.
     * @param eventsReplayed   total events copied across every topic.
     * @param failures         failure count.
     */
    record MigrationSummary(int topicsMigrated, long eventsReplayed, long failures) {
        /**
         * Every summary, including each sum built by plus, passes this check, so all counters stay
         * non-negative. A topicsMigrated sum past Integer.MAX_VALUE wraps negative and throws
         * here.
         */
        public MigrationSummary {
            if (topicsMigrated < 0 || eventsReplayed < 0 || failures < 0) {
                throw new IllegalArgumentException("counts must be >= 0");
            }
        }
        public static MigrationSummary empty() { return new MigrationSummary(0, 0L, 0L); }
        /**
         * Adds the two summaries field by field into a new one and changes neither. For example,
         * (2, 100, 0) plus (1, 40, 1) gives (3, 140, 1).
         */
        public MigrationSummary plus(MigrationSummary other) {
            Objects.requireNonNull(other, "other");
            return new MigrationSummary(
                this.topicsMigrated + other.topicsMigrated,
                this.eventsReplayed + other.eventsReplayed,
                this.failures + other.failures);
        }
    }
}
