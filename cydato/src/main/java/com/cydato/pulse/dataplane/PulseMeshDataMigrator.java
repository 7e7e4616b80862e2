package com.cydato.pulse.dataplane;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.dataplane.topic.MappingMode;
import com.cydato.pulse.dataplane.topic.PhysicalTopicAdmin;
import com.cydato.pulse.dataplane.topic.PulseTopicMapper;
import com.cydato.pulse.dataplane.topic.PulseTopicMapping;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.stores.AuditStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Back-fill of historical Pulse events into the mesh during a cutover,
 * read via {@link PulseEventBus#fetchEventsSinceForOrg} and published to
 * the mapped physical topic of each (org, topic) pair.
 *
 * <p><b>Watermark.</b> A per-(orgId, topic) watermark
 * {@code (last_migrated_ts, last_migrated_id)} is persisted in the
 * {@code pulse_mesh_migration} table (created on construction). Each page
 * is fetched after the watermark and published record by record; the
 * watermark advances only to the key of the last consecutively published
 * record. On the first publish failure the rest of the page is skipped,
 * one failure is counted and the pair stops, so a re-run resumes after the
 * published prefix and re-attempts the unpublished tail.
 *
 * <p>Every replayed record carries the source {@link StreamEvent#getId()}
 * in {@code pulse.event.id} and is marked with {@code pulse.migrated=true}.
 *
 * <p>When no mesh-capable transport is active, {@link #migrateAll} does
 * nothing and returns an empty summary.
 */
public final class PulseMeshDataMigrator implements CutoverMigrationHook {

    private static final Logger LOG = LoggerFactory.getLogger(PulseMeshDataMigrator.class);

    /** Number of events fetched per page. */
    static final int PAGE_SIZE = 500;

    private final PulseEventBus eventBus;
    private final PulseTopicMapper topicMapper;
    /** Active transport — resolved at the start of each migration run. */
    private final Supplier<DataPlaneTransport> transportSupplier;
    private final DataSource dataSource;
    private final AuditStore auditStore;

    public PulseMeshDataMigrator(PulseEventBus eventBus,
                                 PulseTopicMapper topicMapper,
                                 Supplier<DataPlaneTransport> transportSupplier,
                                 DataSource dataSource,
                                 AuditStore auditStore) {
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.topicMapper = Objects.requireNonNull(topicMapper, "topicMapper");
        this.transportSupplier = Objects.requireNonNull(transportSupplier, "transportSupplier");
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // The audit store may be null; migrateAll then skips the audit entry instead of failing.
        this.auditStore = auditStore;
        // Schema creation runs in the constructor, and an SQLException surfaces as
        // IllegalStateException, so a migrator is never built without its watermark table.
        initSchema();
    }

    @Override
    public MigrationSummary onCutover(String sourceBackend, String targetBackend, String operatorId) {
        return migrateAll(operatorId);
    }

    /** Back-fill every (org, topic) pair that has events; returns the combined summary. */
    public MigrationSummary migrateAll(String operatorId) {
        DataPlaneTransport transport = transportSupplier.get();
        // A null transport, or one without mesh publish, ends the run before any pair is listed or
        // any watermark is read.
        if (transport == null || !transport.supportsMeshPublish()) {
            // No mesh-backed transport is active — nothing to migrate.
            LOG.info("PulseMeshDataMigrator: no active mesh backend — nothing to migrate");
            return MigrationSummary.empty();
        }

        List<PulseEventBus.OrgTopic> pairs = eventBus.listOrgTopicsWithEvents();
        LOG.info("PulseMeshDataMigrator: starting back-fill of {} (org,topic) pairs", pairs.size());

        MigrationSummary total = MigrationSummary.empty();
        int topicsMigrated = 0;
        for (PulseEventBus.OrgTopic pair : pairs) {
            try {
                MigrationSummary one = migrateOne(transport, pair);
                // Only pairs that replayed events, reported a migrated topic or had failures add to
                // the totals; a skipped non-UUID org returns an empty summary and adds nothing.
                if (one.eventsReplayed() > 0 || one.topicsMigrated() > 0 || one.failures() > 0) {
                    topicsMigrated += one.topicsMigrated();
                    // Topics are tallied in topicsMigrated and passed as 0 here, then folded into
                    // the result below.
                    total = total.plus(new MigrationSummary(0,
                            one.eventsReplayed(), one.failures()));
                }
            } catch (RuntimeException ex) {
                LOG.warn("PulseMeshDataMigrator: topic org={} topic={} failed: {}",
                        pair.orgId(), pair.topic(), ex.getMessage());
                // An exception from one pair counts as a single failure, and the loop moves on to
                // the next pair.
                total = total.plus(new MigrationSummary(0, 0, 1));
            }
        }

        MigrationSummary result = new MigrationSummary(topicsMigrated,
                total.eventsReplayed(), total.failures());
        // Audit entry for the migration run.
        if (auditStore != null && operatorId != null) {
            try {
                auditStore.record(operatorId, "DATA_PLANE_MIGRATION",
                        "topics:" + result.topicsMigrated()
                                + " eventsReplayed:" + result.eventsReplayed()
                                + " failures:" + result.failures(),
                        result.failures() == 0);
            } catch (RuntimeException ex) {
                // An audit failure is logged at debug level and never changes the returned
                // summary.
                LOG.debug("migration audit record threw: {}", ex.getMessage());
            }
        }
        LOG.info("PulseMeshDataMigrator: done topics={} eventsReplayed={} failures={}",
                result.topicsMigrated(), result.eventsReplayed(), result.failures());
        return result;
    }

    /** Migrate a single (org,topic). Returns a per-pair summary. */
    private MigrationSummary migrateOne(DataPlaneTransport transport, PulseEventBus.OrgTopic pair) {
        UUID orgId;
        // Org ids that do not parse as UUIDs are skipped, because the topic mapper resolves by
        // UUID.
        try { orgId = UUID.fromString(pair.orgId()); }
        catch (IllegalArgumentException notUuid) {
            LOG.debug("skipping non-UUID org '{}' topic '{}'", pair.orgId(), pair.topic());
            return MigrationSummary.empty();
        }

        PulseTopicMapping mapping = topicMapper.resolve(orgId, pair.topic(), MappingMode.COMPATIBILITY);
        // Ensure the destination topic exists if the transport is physical-aware.
        PhysicalTopicAdmin admin = transport.physicalTopicAdmin();
        // The switchable transport returns PhysicalTopicAdmin.NOOP unless its label is
        // "streamflow", so the topic is only ensured on that backend.
        if (admin.isActive()) admin.ensureTopic(PhysicalTopicAdmin.TopicSpec.from(mapping));
        String physicalTopic = mapping.physicalTopic();

        // Per-(org, topic) watermark: composite (ts, id) persisted in
        // pulse_mesh_migration. The next page is fetched after this pair.
        Watermark wm = readWatermark(pair.orgId(), pair.topic());
        // A pair with no row starts from Watermark.zero() (0, ""), and its
        // events are fetched from the beginning.
        long cursorTs = wm.ts();
        String cursorId = wm.id();

        long replayed = 0;
        long failures = 0;
        boolean pageReadEnd = false;
        while (!pageReadEnd) {
            List<StreamEvent> page = eventBus.fetchEventsSinceForOrg(
                    pair.orgId(), pair.topic(), cursorTs, cursorId, PAGE_SIZE);
            // An empty page ends the pair even when the previous page was full; for example,
            // exactly 500 events need a second, empty fetch.
            if (page.isEmpty()) break;

            boolean pageHadFailure = false;
            // The prefix starts at the cursor so that an unchanged (ts, id) after the page shows
            // that nothing was published.
            long prefixTs = cursorTs;
            String prefixId = cursorId;
            for (StreamEvent ev : page) {
                // Original payload, same mapped physical topic; pulse.event.id
                // is the source event id.
                Map<String, String> headers = new LinkedHashMap<>();
                // This id is also what the watermark stores, so a re-run resumes after the last
                // published source event.
                headers.put("pulse.event.id", ev.getId());
                headers.put("pulse.org.id", pair.orgId());
                headers.put("pulse.logical.topic", pair.topic());
                headers.put("pulse.ts",
                        Long.toString(ev.getTimestampEpochMillis()));
                headers.put("pulse.migrated", "true");
                try {
                    transport.publishToMesh(new DataPlaneTransport.MeshRecord(
                            physicalTopic, ev.getKey(), ev.payloadDirect(), -1, headers));
                    replayed++;
                    // Advance the in-memory cursor only on success;
                    // the persisted watermark is written after the page.
                    prefixTs = ev.getTimestampEpochMillis();
                    prefixId = ev.getId();
                } catch (RuntimeException ex) {
                    failures++;
                    pageHadFailure = true;
                    LOG.warn("replay failed event={} physicalTopic={}: {}",
                            ev.getId(), physicalTopic, ex.getMessage());
                    // Stop publishing within this page — the watermark
                    // will only walk the prefix up to the failure.
                    break;
                }
            }
            // Persist the watermark only when the published prefix moved it.
            // If the first record of the page failed, prefixTs/prefixId are
            // unchanged and the watermark does not move.
            if (prefixTs != cursorTs || !prefixId.equals(cursorId)) {
                // The cursor moves only past the published prefix, and the next fetch starts from
                // it.
                cursorTs = prefixTs;
                cursorId = prefixId;
                // migrated_count receives this run's running total, not a total across runs; a
                // re-run overwrites it with its own count.
                writeWatermark(pair.orgId(), pair.topic(), cursorTs, cursorId, replayed);
            }
            // A failure stops this pair; a re-run resumes from the persisted watermark.
            if (pageHadFailure) break;
            // Short page ⇒ end of this (org,topic).
            if (page.size() < PAGE_SIZE) pageReadEnd = true;
        }

        LOG.info("PulseMeshDataMigrator: org={} topic={} -> {} replayed={} failures={} watermark=({},{})",
                pair.orgId(), pair.topic(), physicalTopic, replayed, failures, cursorTs, cursorId);
        // A pair counts as migrated when it replayed anything or had no failures. For example, (0
        // replayed, 0 failures) gives 1, (0, 1) gives 0 and (3, 1) gives 1.
        return new MigrationSummary(replayed > 0 || failures == 0 ? 1 : 0,
                replayed, failures);
    }

    // ---- watermark persistence (composite (ts, id)) ----

    /**
     * Per-(org, topic) replay watermark
     * {@code (last_migrated_ts, last_migrated_id)} persisted in
     * {@code pulse_mesh_migration}. A null id is normalised to {@code ""}.
     */
    record Watermark(long ts, String id) {
        Watermark {
            // Normalising null to "" keeps the id column NOT NULL and lets the cursor comparison
            // call equals without a null check.
            id = id == null ? "" : id;
        }

        /** Initial watermark for a pair that has never been migrated. */
        static Watermark zero() { return new Watermark(0L, ""); }
    }

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "CREATE TABLE IF NOT EXISTS pulse_mesh_migration ("
                     + "org_id VARCHAR(64) NOT NULL,"
                     + " topic VARCHAR(255) NOT NULL,"
                     + " last_migrated_ts BIGINT NOT NULL,"
                     + " last_migrated_id VARCHAR(64) NOT NULL DEFAULT '',"
                     + " migrated_count BIGINT NOT NULL,"
                     + " updated_at BIGINT NOT NULL,"
                     + " PRIMARY KEY (org_id, topic)"
                     + ")")) {
            // CREATE TABLE IF NOT EXISTS makes construction repeatable against an existing table.
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("failed to init pulse_mesh_migration schema", e);
        }
    }

    /**
     * Read the per-(org, topic) replay watermark
     * {@code (last_migrated_ts, last_migrated_id)}. Returns
     * {@link Watermark#zero()} when no row exists; a failed read throws
     * {@link IllegalStateException}.
     * Package-visible for tests.
     */
    Watermark readWatermark(String orgId, String topic) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT last_migrated_ts, last_migrated_id FROM pulse_mesh_migration"
                     + " WHERE org_id = ? AND topic = ?")) {
            ps.setString(1, orgId);
            ps.setString(2, topic);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String id = rs.getString(2);
                    // A null column value is mapped to "", the same as the DEFAULT of the column.
                    return new Watermark(rs.getLong(1), id == null ? "" : id);
                }
            }
        } catch (SQLException e) {
            // The failure is rethrown, so the pair is counted as failed rather than replayed from zero.
            LOG.warn("readWatermark(org={}, topic={}) failed: {}", orgId, topic, e.getMessage());
            throw new IllegalStateException("failed to read pulse_mesh_migration watermark", e);
        }
        return Watermark.zero();
    }

    /**
     * Persist the per-(org, topic) replay watermark
     * {@code (last_migrated_ts, last_migrated_id)}: updates the existing
     * row, or inserts one when none exists. Failures are logged only.
     */
    private void writeWatermark(String orgId, String topic, long ts, String id, long count) {
        try (Connection conn = dataSource.getConnection()) {
            // This is an update-then-insert upsert on one connection; the insert runs only when
            // the update matched no row.
            boolean updated;
            try (PreparedStatement up = conn.prepareStatement(
                    "UPDATE pulse_mesh_migration SET last_migrated_ts = ?, last_migrated_id = ?,"
                    + " migrated_count = ?, updated_at = ? WHERE org_id = ? AND topic = ?")) {
                up.setLong(1, ts);
                up.setString(2, id);
                up.setLong(3, count);
                up.setLong(4, System.currentTimeMillis());
                up.setString(5, orgId);
                up.setString(6, topic);
                // The primary key (org_id, topic) allows at most one matched row.
                updated = up.executeUpdate() > 0;
            }
            if (!updated) {
                try (PreparedStatement ins = conn.prepareStatement(
                        "INSERT INTO pulse_mesh_migration (org_id, topic, last_migrated_ts,"
                        + " last_migrated_id, migrated_count, updated_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?)")) {
                    ins.setString(1, orgId);
                    ins.setString(2, topic);
                    ins.setLong(3, ts);
                    ins.setString(4, id);
                    ins.setLong(5, count);
                    ins.setLong(6, System.currentTimeMillis());
                    // A second insert for the same pair violates the primary key, and that
                    // SQLException is logged below.
                    ins.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // A write failure is only logged. The in-memory cursor has already advanced, so this
            // run continues, but a later run resumes from the last persisted watermark.
            LOG.warn("writeWatermark(org={}, topic={}, ts={}) failed: {}",
                    orgId, topic, ts, e.getMessage());
        }
    }
}
