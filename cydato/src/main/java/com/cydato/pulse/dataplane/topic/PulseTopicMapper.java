package com.cydato.pulse.dataplane.topic;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central authority for translating a tenant's logical topic name into the
 * physical Kafka topic Pulse actually produces / consumes.
 *
 * <p>The mapper is the single source of truth for:
 *
 * <ul>
 *   <li>The physical-name scheme
 *       ({@code pulse.<org-uuid-lowercase>.<logical>}), which keeps
 *       cross-org collisions impossible at the broker level.</li>
 *   <li>Org resolution from physical name.</li>
 *   <li>The defaults that apply when a mapping row isn't yet persisted.</li>
 * </ul>
 *
 * <h3>Naming scheme</h3>
 *
 * <pre>pulse.&lt;org-uuid&gt;.&lt;logical&gt;</pre>
 *
 * <p>Uses the UUID rather than the human slug so renaming an org doesn't
 * require changing physical topic names. Logical names are lower-cased
 * and sanitised.</p>
 *
 * <h3>Overrides</h3>
 *
 * <p>{@link #resolve} auto-provisions a missing mapping with defaults;
 * finer control goes through {@link #updateOverrides} to patch an
 * existing row.</p>
 */
public final class PulseTopicMapper {

    private static final Logger log = LoggerFactory.getLogger(PulseTopicMapper.class);

    /** Default partition count when a resolve auto-provisions. */
    public static final int DEFAULT_PARTITIONS = 1;

    /** Default retention (ms) = 24h. */
    public static final long DEFAULT_RETENTION_MS = 24L * 60L * 60L * 1_000L;

    /** Default replication factor = 1. */
    public static final int DEFAULT_RF = 1;

    /** Lower bound for retention (1 h) — defensive against accidental
     *  misconfig like {@code retentionMs: 0}. */
    public static final long MIN_RETENTION_MS = 60L * 60L * 1_000L;

    /** Upper bound for retention (30 d) — defensive against runaway
     *  storage usage. */
    public static final long MAX_RETENTION_MS = 30L * 24L * 60L * 60L * 1_000L;

    /** Partition count bounds. */
    public static final int MIN_PARTITIONS = 1;
    public static final int MAX_PARTITIONS = 1_000;

    /** Replication factor bounds. */
    public static final int MIN_RF = 1;
    public static final int MAX_RF = 7;

    private final PulseTopicMappingStore store;
    /**
     * The field is volatile so a supplier set late on one thread is seen by resolving threads.
     */
    private volatile Supplier<PhysicalTopicAdmin> physicalAdminSupplier;

    /**
     * @param store pluggable backing store
     */
    public PulseTopicMapper(PulseTopicMappingStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    /** Late-bound admin client. Optional: when unwired
     *  {@link #resolve} still succeeds and the mapping row
     *  is still written, but no physical create is attempted. */
    public void setPhysicalTopicAdmin(Supplier<PhysicalTopicAdmin> supplier) {
        this.physicalAdminSupplier = supplier;
    }

    /**
     * Attempt to ensure the physical topic for {@code mapping} exists on
     * the broker. Safe to call on every write — implementations must be
     * idempotent. Never throws: an unavailable admin returns
     * {@link PhysicalTopicAdmin.TopicProvisionResult#unsupported}; a
     * failed create returns {@link PhysicalTopicAdmin.TopicProvisionResult#failed}
     * while the mapping row is still valid.
     */
    public PhysicalTopicAdmin.TopicProvisionResult provisionPhysical(PulseTopicMapping mapping) {
        Objects.requireNonNull(mapping, "mapping");
        PhysicalTopicAdmin admin = currentAdmin();
        // A missing supplier, a throwing supplier and an inactive admin all return unsupported
        // without touching the broker.
        if (admin == null || !admin.isActive()) {
            return PhysicalTopicAdmin.TopicProvisionResult.unsupported(mapping.physicalTopic());
        }
        try {
            // Exceptions from ensureTopic are caught below and turned into FAILED, which keeps
            // this method from throwing.
            var result = admin.ensureTopic(PhysicalTopicAdmin.TopicSpec.from(mapping));
            if (result.ok()) {
                log.info("physical topic provisioned org={} logical={} physical={} outcome={}",
                        mapping.orgId(), mapping.logicalName(), mapping.physicalTopic(), result.outcome());
            } else if (result.outcome() == PhysicalTopicAdmin.Outcome.FAILED) {
                log.warn("physical topic provisioning FAILED org={} physical={} detail={}",
                        mapping.orgId(), mapping.physicalTopic(), result.detail());
            }
            return result;
        } catch (RuntimeException ex) {
            log.warn("physical topic provisioning threw org={} physical={}: {}",
                    mapping.orgId(), mapping.physicalTopic(), ex.getMessage());
            return PhysicalTopicAdmin.TopicProvisionResult.failed(
                    mapping.physicalTopic(), ex.getMessage());
        }
    }

    private PhysicalTopicAdmin currentAdmin() {
        // The volatile field is read once, so the null check and the get call see the same
        // supplier.
        var s = physicalAdminSupplier;
        if (s == null) return null;
        // A throwing supplier is treated the same as having no admin.
        try { return s.get(); } catch (RuntimeException ex) {
            log.debug("physicalTopicAdmin supplier threw: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Resolves {@code orgId + logicalName} to a persistent mapping.
     *
     * <p>On miss a default {@link PulseTopicMapping} is written,
     * the physical topic is provisioned and the stored row is returned.
     * The {@code mode} is recorded in the provisioning log line.</p>
     */
    public PulseTopicMapping resolve(UUID orgId, String logicalName, MappingMode mode) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(logicalName, "logicalName");
        Objects.requireNonNull(mode, "mode");

        // On a hit the stored row is returned as it is; mode logging and provisioning are skipped.
        Optional<PulseTopicMapping> existing = store.find(orgId, logicalName);
        if (existing.isPresent()) {
            return existing.get();
        }

        // The name is computed before any store write, so a blank logical name throws without
        // leaving a row behind.
        String physical = physicalTopicName(orgId, logicalName);
        PulseTopicMapping fresh = new PulseTopicMapping(
                orgId,
                logicalName,
                physical,
                DEFAULT_PARTITIONS,
                DEFAULT_RETENTION_MS,
                DEFAULT_RF,
                CleanupPolicy.DELETE);
        // find and upsert are separate calls, so two concurrent misses can both write. The re-read
        // below returns whatever the store then holds.
        store.upsert(fresh);
        log.info("provisioned topic mapping org={} logical={} physical={} mode={}",
                orgId, logicalName, physical, mode);
        // Fetch once more so callers see the row the store actually holds.
        PulseTopicMapping canonical = store.find(orgId, logicalName).orElse(fresh);
        // Provision the physical topic on the broker (no-op when admin
        // is NOOP). Failure is logged but does NOT block the mapping.
        provisionPhysical(canonical);
        // The row is returned even when provisioning failed; the broker result is only logged.
        return canonical;
    }

    /**
     * Returns the deterministic physical topic name for an
     * {@code (orgId, logicalName)} pair. No store access; pure function.
     * Safe to call before persisting a mapping.
     */
    public String physicalTopicName(UUID orgId, String logicalName) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(logicalName, "logicalName");
        if (logicalName.isBlank()) {
            throw new IllegalArgumentException("logicalName must not be blank");
        }
        String sanitised = sanitise(logicalName);
        if (sanitised.isEmpty()) {
            throw new IllegalArgumentException(
                    "logicalName sanitises to empty: '" + logicalName + "'");
        }
        // Example: org 123e4567-e89b-12d3-a456-426614174000 with logical "Orders EU" gives
        // "pulse.123e4567-e89b-12d3-a456-426614174000.orders_eu".
        return PHYSICAL_PREFIX + orgId.toString().toLowerCase(Locale.ROOT)
                + "." + sanitised;
    }

    private static final String PHYSICAL_PREFIX = "pulse.";

    /**
     * Best-effort reverse of {@link #physicalTopicName}. Given a physical
     * topic name, returns the embedded org UUID or {@link Optional#empty()}
     * if the name doesn't follow the scheme.
     */
    public static Optional<UUID> orgOf(String physicalTopic) {
        if (physicalTopic == null || !physicalTopic.startsWith(PHYSICAL_PREFIX)) {
            return Optional.empty();
        }
        int start = PHYSICAL_PREFIX.length();
        // UUIDs contain no dots, so the first dot after the prefix ends the org segment.
        int end = physicalTopic.indexOf('.', start);
        if (end < 0) return Optional.empty();
        String uuidStr = physicalTopic.substring(start, end);
        // UUID.fromString accepts shorter, non-canonical forms, so the 36-character check keeps
        // only the form physicalTopicName writes.
        if (uuidStr.length() != 36) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(uuidStr));
        } catch (IllegalArgumentException ex) {
            // A parse failure means the name is not in this scheme, and is not treated as an
            // error.
            return Optional.empty();
        }
    }

    /**
     * Patches the mutable overrides on an existing mapping. Any
     * {@code null} field in {@code overrides} means "leave unchanged",
     * so operators can tweak a single knob without knowing the current
     * value of the others.
     *
     * @throws IllegalStateException if no mapping exists — call
     *         {@link #resolve} first to provision one.
     * @throws IllegalArgumentException if any override falls outside the
     *         allowed range (see class constants).
     */
    public void updateOverrides(UUID orgId, String logicalName, MappingOverrides overrides) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(logicalName, "logicalName");
        Objects.requireNonNull(overrides, "overrides");

        // Validation runs before the store read, so out-of-range input fails without a lookup.
        validateOverrides(overrides);

        PulseTopicMapping current = store.find(orgId, logicalName).orElseThrow(
                () -> new IllegalStateException(
                        "no mapping for org=" + orgId + " logical=" + logicalName
                                + " — call resolve() first"));

        // Example: a stored row with 3 partitions and overrides (6, null, null, null) yields 6
        // partitions, with retention, rf and policy unchanged.
        int partitions = overrides.partitions() != null ? overrides.partitions() : current.partitions();
        long retentionMs = overrides.retentionMs() != null ? overrides.retentionMs() : current.retentionMs();
        int rf = overrides.rf() != null ? overrides.rf() : current.rf();
        CleanupPolicy policy = overrides.cleanupPolicy() != null ? overrides.cleanupPolicy() : current.cleanupPolicy();

        // Identity fields come from the stored row, so a patch cannot rename or re-home a mapping.
        // The record constructor re-checks every range.
        PulseTopicMapping patched = new PulseTopicMapping(
                current.orgId(),
                current.logicalName(),
                current.physicalTopic(),
                partitions,
                retentionMs,
                rf,
                policy);

        // false means no row matched, and nothing is pushed to the broker in that case.
        boolean updated = store.update(patched);
        if (!updated) {
            // Race: the row vanished between find() and update().
            // Treat as a hard failure so the caller's retry sees a
            // clean state.
            throw new IllegalStateException(
                    "mapping vanished mid-update for org=" + orgId + " logical=" + logicalName);
        }
        log.info("updated overrides org={} logical={} partitions={} retentionMs={} rf={} policy={}",
                orgId, logicalName, partitions, retentionMs, rf, policy);
        // Push the new shape to the broker.
        provisionPhysical(patched);
        // Grow-only partition resize: if the operator raised the
        // partition count, hit the broker for real. Kafka does not
        // allow shrink so we guard on the delta. Failure logs and
        // continues.
        if (current.partitions() != partitions && partitions > current.partitions()) {
            // Only a grow reaches the broker: 3 to 6 calls increasePartitions(topic, 6), while an
            // equal or lower count skips the call.
            PhysicalTopicAdmin admin = currentAdmin();
            if (admin != null && admin.isActive()) {
                try {
                    // Growth is best effort. A false return or an exception leaves the
                    // already-updated mapping row in place.
                    boolean grew = admin.increasePartitions(patched.physicalTopic(), partitions);
                    if (grew) {
                        log.info("grew physical topic {} to {} partitions",
                                patched.physicalTopic(), partitions);
                    }
                } catch (RuntimeException ex) {
                    log.warn("increasePartitions {} → {} threw: {}",
                            patched.physicalTopic(), partitions, ex.getMessage());
                }
            }
        }
    }

    /** All mappings currently registered for {@code orgId}. */
    public Set<PulseTopicMapping> listForOrg(UUID orgId) {
        return store.listForOrg(Objects.requireNonNull(orgId, "orgId"));
    }

    // ──────────────────────────────────────────────────────────────
    // Internals
    // ──────────────────────────────────────────────────────────────

    private static void validateOverrides(MappingOverrides o) {
        // Null fields are skipped. cleanupPolicy needs no check because any non-null enum value is
        // allowed.
        if (o.partitions() != null) {
            int p = o.partitions();
            if (p < MIN_PARTITIONS || p > MAX_PARTITIONS) {
                throw new IllegalArgumentException(
                        "partitions out of range [" + MIN_PARTITIONS + ".." + MAX_PARTITIONS + "]: " + p);
            }
        }
        if (o.retentionMs() != null) {
            long r = o.retentionMs();
            // Bounds are inclusive, so 3600000 and 2592000000 ms are both accepted. The upper
            // bound exceeds Integer.MAX_VALUE, which is why these values are long.
            if (r < MIN_RETENTION_MS || r > MAX_RETENTION_MS) {
                throw new IllegalArgumentException(
                        "retentionMs out of range ["
                                + MIN_RETENTION_MS + ".." + MAX_RETENTION_MS + "]: " + r);
            }
        }
        if (o.rf() != null) {
            int rf = o.rf();
            if (rf < MIN_RF || rf > MAX_RF) {
                throw new IllegalArgumentException(
                        "rf out of range [" + MIN_RF + ".." + MAX_RF + "]: " + rf);
            }
        }
    }

    /**
     * Lowercases and replaces any non-{@code [a-z0-9._-]} character with
     * an underscore so the physical name can be used verbatim as a Kafka
     * topic name. Uppercase letters fold so {@code Payments} and
     * {@code payments} within the same org map to the same physical topic.
     */
    static String sanitise(String input) {
        // Locale.ROOT keeps case folding independent of the default locale; a Turkish default, for
        // example, would turn 'I' into a dotless i.
        String lowered = input.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lowered.length());
        for (int i = 0; i < lowered.length(); i++) {
            char c = lowered.charAt(i);
            // Non-ASCII letters, spaces and slashes all become '_', so "Orders EU" and "orders_eu"
            // in one org share one physical topic.
            if ((c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }
}
