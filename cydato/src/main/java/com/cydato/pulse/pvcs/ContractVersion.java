package com.cydato.pulse.pvcs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contract Hash Version Registry.
 *
 * <p>Each agent has a contract whose SHA-256 hash identifies its version.
 * Registering a new hash creates a new version and moves the previous
 * ACTIVE version into a drain grace period, during which its pending
 * cycles can complete before it expires.
 */
public final class ContractVersion {

    private static final Logger log = LoggerFactory.getLogger(ContractVersion.class);

    /** Agent this contract version belongs to. */
    private final String agentId;
    /** SHA-256 hash of the contract. */
    private final String hash;
    /** The previous hash (null for the first version). */
    private final String previousHash;
    /** Version number (auto-incrementing per agent). */
    private final int version;
    /** When this version was deployed. */
    private final Instant deployedAt;
    /** Current status. */
    private volatile ContractStatus status;
    /** Timestamp when grace period expires (null if not draining). */
    private volatile Instant drainUntil;

    /** Active PVSC cycles using this contract version. */
    private final AtomicInteger activeCycles = new AtomicInteger(0);

    public enum ContractStatus {
        /** Active — this is the current production version. */
        ACTIVE,
        /** Draining — new cycles use the new version, old ones still pending. */
        DRAINING,
        /** Expired — drained or grace period finished, old version is obsolete. */
        EXPIRED
    }

    public ContractVersion(String agentId, String hash, String previousHash, int version) {
        this.agentId = agentId;
        this.hash = hash;
        this.previousHash = previousHash;
        this.version = version;
        this.deployedAt = Instant.now();
        this.status = ContractStatus.ACTIVE;
    }

    // ── Getters ────────────────────────────────────────────────────

    public String agentId() { return agentId; }
    public String hash() { return hash; }
    public String previousHash() { return previousHash; }
    public int version() { return version; }
    public Instant deployedAt() { return deployedAt; }
    public ContractStatus status() { return status; }
    public Instant drainUntil() { return drainUntil; }
    public int activeCycles() { return activeCycles.get(); }

    // ── Lifecycle ───────────────────────────────────────────────────

    /**
     * Mark this contract version as draining (new version deployed).
     *
     * @param gracePeriodMs grace period in milliseconds
     */
    public void startDrain(long gracePeriodMs) {
        this.status = ContractStatus.DRAINING;
        this.drainUntil = Instant.now().plusMillis(gracePeriodMs);
        log.info("Contract {} v{} entering DRAIN (grace: {}ms, active cycles: {})",
                hash.substring(0, 12), version, gracePeriodMs, activeCycles.get());
    }

    /**
     * Register that a PVSC cycle is using this contract version.
     *
     * @return true if the cycle was registered (status is ACTIVE)
     */
    public boolean registerCycle() {
        if (status != ContractStatus.ACTIVE) {
            return false;
        }
        activeCycles.incrementAndGet();
        return true;
    }

    /**
     * Complete a PVSC cycle using this contract version.
     */
    public void completeCycle() {
        int remaining = activeCycles.decrementAndGet();
        if (remaining <= 0 && status == ContractStatus.DRAINING) {
            status = ContractStatus.EXPIRED;
            log.info("Contract {} v{} fully drained → EXPIRED", hash.substring(0, 12), version);
        }
    }

    /**
     * Check if the grace period has expired and no active cycles remain.
     * If so, transition to EXPIRED.
     *
     * @return true if the contract is now fully expired
     */
    public boolean checkDrainExpiry() {
        if (status == ContractStatus.DRAINING && drainUntil != null) {
            if (Instant.now().isAfter(drainUntil)) {
                if (activeCycles.get() <= 0) {
                    status = ContractStatus.EXPIRED;
                    log.info("Contract {} v{} grace period expired → EXPIRED",
                            hash.substring(0, 12), version);
                    return true;
                } else {
                    log.warn("Contract {} v{} grace period expired but {} cycles still active",
                            hash.substring(0, 12), version, activeCycles.get());
                }
            }
        }
        return status == ContractStatus.EXPIRED;
    }

    /**
     * Check if this version can still be selected (ACTIVE only).
     */
    public boolean isSelectable() {
        return status == ContractStatus.ACTIVE;
    }

    /**
     * Check if this version still has active cycles.
     */
    public boolean hasPendingCycles() {
        return activeCycles.get() > 0;
    }

    @Override
    public String toString() {
        return "ContractVersion{agent=" + agentId +
                ", hash=" + hash.substring(0, 12) + "..." +
                ", v" + version +
                ", status=" + status + "}";
    }

    // ── Breaking Change Detection ──────────────────────────────────

    /**
     * Breaking change detection result.
     *
     * @param isBreaking  true if the new schema is breaking
     * @param violations  list of specific breaking change descriptions
     */
    public record BreakingChangeResult(boolean isBreaking, List<String> violations) {
        /**
         * Format violations into a single block message for the user.
         */
        public String formatBlockMessage(String agentName, int activeCycles) {
            if (!isBreaking) return "";

            return """
                DEPLOY BLOCKED: Breaking schema change detected for Agent %s.
                %d active PVSC cycles use the previous version.
                Violations: %s
                Deployment will proceed when cycles complete.""".formatted(
                    agentName, activeCycles, violations);
        }
    }

    /**
     * Detect breaking changes between two schema sets.
     *
     * <p>Breaking changes:
     * <ul>
     *   <li>Input fields removed</li>
     *   <li>Output fields removed</li>
     *   <li>Field types changed (e.g. String → Int)</li>
     * </ul>
     *
     * @param oldInputSchema  previous input schema (comma-separated field:type)
     * @param newInputSchema  new input schema
     * @param oldOutputSchema previous output schema
     * @param newOutputSchema new output schema
     * @return breaking change result
     */
    public static BreakingChangeResult detectBreakingChange(
            String oldInputSchema, String newInputSchema,
            String oldOutputSchema, String newOutputSchema) {

        Set<String> oldInputFields = parseFieldNames(oldInputSchema);
        Set<String> newInputFields = parseFieldNames(newInputSchema);
        Set<String> oldOutputFields = parseFieldNames(oldOutputSchema);
        Set<String> newOutputFields = parseFieldNames(newOutputSchema);

        List<String> violations = new ArrayList<>();

        // Check for removed input fields
        Set<String> removedInputFields = new LinkedHashSet<>(oldInputFields);
        removedInputFields.removeAll(newInputFields);
        if (!removedInputFields.isEmpty()) {
            violations.add("Input fields removed: " + removedInputFields);
        }

        // Check for removed output fields
        Set<String> removedOutputFields = new LinkedHashSet<>(oldOutputFields);
        removedOutputFields.removeAll(newOutputFields);
        if (!removedOutputFields.isEmpty()) {
            violations.add("Output fields removed: " + removedOutputFields);
        }

        // Check for type changes in existing fields
        Map<String, String> oldInputMap = parseFieldMap(oldInputSchema);
        Map<String, String> newInputMap = parseFieldMap(newInputSchema);
        for (var e : oldInputMap.entrySet()) {
            String newType = newInputMap.get(e.getKey());
            if (newType != null && !newType.equals(e.getValue())) {
                violations.add("Input field type changed: " + e.getKey() +
                        " (" + e.getValue() + " → " + newType + ")");
            }
        }
        Map<String, String> oldOutputMap = parseFieldMap(oldOutputSchema);
        Map<String, String> newOutputMap = parseFieldMap(newOutputSchema);
        for (var e : oldOutputMap.entrySet()) {
            String newType = newOutputMap.get(e.getKey());
            if (newType != null && !newType.equals(e.getValue())) {
                violations.add("Output field type changed: " + e.getKey() +
                        " (" + e.getValue() + " → " + newType + ")");
            }
        }

        boolean isBreaking = !violations.isEmpty();
        return new BreakingChangeResult(isBreaking, List.copyOf(violations));
    }

    /**
     * Parse a comma-separated schema string into a set of field names.
     */
    static Set<String> parseFieldNames(String schema) {
        if (schema == null || schema.isBlank()) return Set.of();
        Set<String> fields = new LinkedHashSet<>();
        for (String part : schema.split(",")) {
            String trimmed = part.strip();
            if (!trimmed.isEmpty()) {
                int colonIdx = trimmed.indexOf(':');
                fields.add(colonIdx >= 0 ? trimmed.substring(0, colonIdx).strip() : trimmed);
            }
        }
        return fields;
    }

    /**
     * Parse a comma-separated schema string into a map of field→type.
     */
    static Map<String, String> parseFieldMap(String schema) {
        if (schema == null || schema.isBlank()) return Map.of();
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : schema.split(",")) {
            String trimmed = part.strip();
            if (!trimmed.isEmpty()) {
                int colonIdx = trimmed.indexOf(':');
                if (colonIdx >= 0) {
                    fields.put(trimmed.substring(0, colonIdx).strip(),
                               trimmed.substring(colonIdx + 1).strip());
                } else {
                    fields.put(trimmed, "any");
                }
            }
        }
        return fields;
    }

    // ── Registry ────────────────────────────────────────────────────

    /**
     * Registry for managing contract versions across all agents,
     * backed by concurrent maps.
     */
    public static final class Registry {
        /** agentId → list of versions (oldest first) */
        private final ConcurrentHashMap<String, List<ContractVersion>> versionsByAgent = new ConcurrentHashMap<>();
        /** contract hash → version */
        private final ConcurrentHashMap<String, ContractVersion> activeByHash = new ConcurrentHashMap<>();
        /** agentId → {input schema, output schema} of the latest version */
        private final ConcurrentHashMap<String, String[]> schemasByAgent = new ConcurrentHashMap<>();

        private long gracePeriodMs;
        private final String drainBehavior;
        private final String breakingChangePolicy;

        /**
         * Create a registry with explicit configuration.
         */
        public Registry(long gracePeriodMs, String drainBehavior, String breakingChangePolicy) {
            this.gracePeriodMs = gracePeriodMs;
            this.drainBehavior = drainBehavior;
            this.breakingChangePolicy = breakingChangePolicy;
        }

        /**
         * Create a registry from PvscConfig.
         */
        public static Registry fromConfig(PvscConfig config) {
            return new Registry(
                    config.contractHashGracePeriodMs(),
                    config.contractHashDrainBehavior(),
                    config.contractHashBreakingChange()
            );
        }

        /**
         * Register a new contract version for an agent.
         * Marks the previous version (if ACTIVE) as DRAINING.
         *
         * @param agentId     Agent identifier
         * @param newHash     SHA-256 of the new contract
         * @param inputSchema new input schema
         * @param outputSchema new output schema
         * @return the newly registered version, or empty if blocked
         */
        public synchronized Optional<ContractVersion> registerVersion(String agentId, String newHash,
                                                          String inputSchema, String outputSchema) {
            List<ContractVersion> versions = versionsByAgent.computeIfAbsent(
                    agentId, k -> Collections.synchronizedList(new ArrayList<>()));

            ContractVersion previous = versions.isEmpty() ? null : versions.getLast();
            int newVersionNum = previous != null ? previous.version() + 1 : 1;
            String previousHash = previous != null ? previous.hash() : null;

            String[] previousSchemas = schemasByAgent.get(agentId);
            // Block a breaking upgrade while the previous version still has active cycles
            if (previous != null && "BLOCK_UNTIL_DRAINED".equals(breakingChangePolicy)
                    && previous.hasPendingCycles()
                    && (previousSchemas == null
                        || detectBreakingChange(previousSchemas[0], inputSchema,
                                previousSchemas[1], outputSchema).isBreaking())) {
                log.warn("Contract upgrade for {} blocked: {} active cycles on v{}",
                        agentId, previous.activeCycles(), previous.version());
                return Optional.empty();
            }

            // Mark previous as DRAINING
            if (previous != null && previous.status() == ContractStatus.ACTIVE) {
                previous.startDrain(gracePeriodMs);
            }

            // Create new version
            ContractVersion newVersion = new ContractVersion(agentId, newHash, previousHash, newVersionNum);
            versions.add(newVersion);
            activeByHash.put(newHash, newVersion);
            schemasByAgent.put(agentId, new String[] {inputSchema, outputSchema});

            log.info("Contract registered: {} v{} (hash: {}...)", agentId, newVersionNum,
                    newHash.substring(0, Math.min(12, newHash.length())));

            return Optional.of(newVersion);
        }

        /**
         * Get the currently active contract version for an agent.
         */
        public Optional<ContractVersion> getActive(String agentId) {
            List<ContractVersion> versions = versionsByAgent.get(agentId);
            if (versions == null) return Optional.empty();

            // The newest version that is ACTIVE is the current production version
            for (int i = versions.size() - 1; i >= 0; i--) {
                ContractVersion v = versions.get(i);
                if (v.status() == ContractStatus.ACTIVE) {
                    return Optional.of(v);
                }
            }
            return Optional.empty();
        }

        /**
         * Get a contract version by its hash.
         */
        public Optional<ContractVersion> getByHash(String hash) {
            return Optional.ofNullable(activeByHash.get(hash));
        }

        /**
         * Get all versions for an agent (history).
         */
        public List<ContractVersion> getHistory(String agentId) {
            List<ContractVersion> versions = versionsByAgent.get(agentId);
            return versions != null ? List.copyOf(versions) : List.of();
        }

        /**
         * Check and expire drained contract versions.
         * Call this periodically.
         */
        public void checkExpiries() {
            for (List<ContractVersion> versions : versionsByAgent.values()) {
                for (ContractVersion v : List.copyOf(versions)) {
                    if (v.status() == ContractStatus.DRAINING) {
                        v.checkDrainExpiry();
                    }
                }
            }
        }

        /**
         * Get the number of agents with registered contracts.
         */
        public int agentCount() {
            return versionsByAgent.size();
        }

        /**
         * Get the total number of non-expired contract versions.
         */
        public long activeVersionCount() {
            return versionsByAgent.values().stream()
                    .flatMap(l -> List.copyOf(l).stream())
                    .filter(v -> v.status() != ContractStatus.EXPIRED)
                    .count();
        }

        /**
         * Get the number of DRAINING contract versions.
         */
        public long drainingVersionCount() {
            return versionsByAgent.values().stream()
                    .flatMap(l -> List.copyOf(l).stream())
                    .filter(v -> v.status() == ContractStatus.DRAINING)
                    .count();
        }

        /**
         * Get the configured grace period.
         */
        public long gracePeriodMs() { return gracePeriodMs; }

    }
}
