package com.cydato.pulse.dataplane;

import com.cydato.pulse.dataplane.topic.MappingMode;
import com.cydato.pulse.dataplane.topic.PulseTopicMapper;
import com.cydato.pulse.dataplane.topic.PulseTopicMapping;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline topic migrator.
 *
 * <p>Walks a list of logical topic names, re-resolves each one against the
 * {@link PulseTopicMapper}, probes the destination transport for
 * reachability, and returns a {@link MigrationReport} with the
 * {@code logical → physical} map. It does not subscribe, unsubscribe or
 * replay events.</p>
 */
public final class PipelineTopicMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(PipelineTopicMigrator.class);

    private final PulseTopicMapper mapper;

    public PipelineTopicMigrator(PulseTopicMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    /**
     * Re-resolve every non-blank {@code logicalTopics} entry for
     * {@code orgId} in compatibility mode and probe {@code destination}.
     *
     * @param orgId          tenant whose mappings are migrating
     * @param logicalTopics  logical topic names — must be non-null; null or
     *                       blank entries are skipped
     * @param destination    destination transport — used only to verify
     *                       reachability via {@link DataPlaneTransport#open}
     * @return a {@link MigrationReport} describing the remap
     */
    public MigrationReport migrate(UUID orgId,
                                   List<String> logicalTopics,
                                   DataPlaneTransport destination) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(logicalTopics, "logicalTopics");
        Objects.requireNonNull(destination, "destination");

        // LinkedHashMap keeps input order. Keys are the mapper's logicalName, so inputs that
        // resolve to the same name keep only the later physical topic.
        Map<String, String> resolved = new LinkedHashMap<>();
        long started = System.nanoTime();
        for (String logical : logicalTopics) {
            // Null and blank entries are skipped without error. An empty list still runs the probe
            // below.
            if (logical == null || logical.isBlank()) {
                continue;
            }
            PulseTopicMapping m = mapper.resolve(orgId, logical, MappingMode.COMPATIBILITY);
            resolved.put(m.logicalName(), m.physicalTopic());
        }

        // Reachability probe — open, read health, close. A DOWN session or a
        // throwing open marks the destination unreachable in the report.
        boolean reachable;
        String probeDetail;
        try {
            // An empty config is passed, so the probe runs with each transport's defaults.
            DataPlaneSession probe = destination.open(DataPlaneConfig.empty());
            try {
                // Severity and detail come from two separate health() calls, so they are two
                // snapshots.
                reachable = probe.health().severity() != HealthStatus.Severity.DOWN;
                probeDetail = probe.health().detail();
            } finally {
                // The probe session is closed even when health() throws. That exception then
                // reaches the catch below.
                probe.close();
            }
        } catch (RuntimeException ex) {
            LOG.warn("destination probe threw for transport={}", destination.name(), ex);
            reachable = false;
            // A null message yields text such as "IllegalStateException: null". The report
            // requires a non-null probeDetail.
            probeDetail = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }

        // This time covers both mapping resolution and the probe.
        long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
        LOG.info("PipelineTopicMigrator: org={} resolved={} reachable={} elapsedMs={}",
                orgId, resolved.size(), reachable, elapsedMs);

        return new MigrationReport(orgId, resolved, reachable, probeDetail, elapsedMs);
    }

    /** Convenience wrapper — list the org's known mappings. */
    public Set<PulseTopicMapping> listForOrg(UUID orgId) {
        return mapper.listForOrg(Objects.requireNonNull(orgId, "orgId"));
    }

    /**
     * Resolve (and thereby ensure) the compat-mode mapping for a logical
     * topic without probing a transport.
     */
    public PulseTopicMapping ensureMapping(UUID orgId, String logicalName) {
        // Uses MappingMode.COMPATIBILITY, the same mode that migrate resolves with.
        return mapper.resolve(orgId, logicalName, MappingMode.COMPATIBILITY);
    }

    /**
     * Per-call summary of a migration: the resolved mappings, the
     * destination probe result and the elapsed time.
     */
    public record MigrationReport(
            UUID orgId,
            Map<String, String> mappings,
            boolean reachable,
            String probeDetail,
            long elapsedMs
    ) {
        public MigrationReport {
            Objects.requireNonNull(orgId, "orgId");
            // Stored as an immutable copy, so the report does not follow later changes to the map
            // passed in.
            mappings = mappings == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(mappings));
            // Required non-null. migrate always sets it, either from the health detail or from the
            // exception text.
            Objects.requireNonNull(probeDetail, "probeDetail");
        }

        /** Number of logical topics resolved. */
        public int mappedTopicCount() {
            return mappings.size();
        }
    }
}
