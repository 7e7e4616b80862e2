package com.cydato.pulse.event;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.pvcs.GuardianRulesStore;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central event bus for all Pulse platform events.
 *
 * <p>Stores events in the database for historical query and dispatches them
 * in-memory to registered subscribers for real-time delivery.
 *
 * <h3>Storage</h3>
 * <p>Events are persisted in the {@code pulse_events} table. On non-Postgres
 * connections the table, its indexes and the consumer-offset table are
 * created on construction if they do not exist yet.
 *
 * <h3>Event dispatch</h3>
 * <p>{@link #subscribe(String, Consumer)} registers a handler for a specific
 * topic. Dispatch is asynchronous via a virtual-thread executor so slow
 * subscribers do not block publishers.
 */
public class PulseEventBus implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseEventBus.class);

    /** Maximum number of events retained per topic in the database. */
    private static final int MAX_EVENTS_PER_TOPIC = 10_000;

    /**
     * The well-known default-org UUID — used when no org is bound and as
     * the default value of the org_id column for rows written without one.
     */
    public static final String DEFAULT_ORG_ID = "00000000-0000-0000-0000-000000000001";

    private final Connection connection;
    /**
     * CopyOnWriteArrayList lets dispatch iterate over a snapshot while subscribe and unsubscribe
     * modify the list concurrently.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<Consumer<StreamEvent>>> subscribers =
            new ConcurrentHashMap<>();

    /**
     * Org-aware subscribers. Coexists with the single-arg map above;
     * both fire when an event is published.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<BiConsumer<String, StreamEvent>>> orgSubscribers =
            new ConcurrentHashMap<>();
    /**
     * One new virtual thread is started per handler per event, with no queue bound or limit on
     * concurrency.
     */
    private final ExecutorService dispatcher =
            Executors.newVirtualThreadPerTaskExecutor();

    // Per-topic publish deltas, drained via snapshotAndResetTopicDeltas().
    // Only topics that saw activity since the last drain report a value.
    private final ConcurrentHashMap<String, AtomicLong> topicDeltas = new ConcurrentHashMap<>();

    // Deduplicates identical SQL error messages so that a broken schema
    // does not produce one ERROR line (with a full stack trace) per
    // getTopics() call. The first occurrence logs the exception at ERROR
    // with the stack trace; subsequent calls with the same error signature
    // log only a single-line DEBUG.
    private final AtomicReference<String> firstSeenError = new AtomicReference<>();

    // Optional rules store for key-policy enforcement.
    private volatile GuardianRulesStore rulesStore;
    // Topic mapper for the data-plane mesh publish path:
    // logical topic name → physical topic name. Null when not configured.
    private volatile com.cydato.pulse.dataplane.topic.PulseTopicMapper topicMapper;
    /**
     * Supplier returning the active data-plane transport, if one has been
     * wired. {@code null} = no transport — every call path checks for this.
     */
    private volatile java.util.function.Supplier<com.cydato.pulse.dataplane.DataPlaneTransport>
            dataPlaneTransportSupplier;
    // Observability for the mesh publish path. Incremented by
    // maybePublishToMesh() whenever it either successfully publishes or
    // encounters an exception. The local persistEvent() is independent
    // of this path, so a failure here does NOT lose the event from
    // Pulse's local storage — it merely means the mesh did not receive it.
    private final java.util.concurrent.atomic.AtomicLong meshPublishCount =
            new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong meshPublishFailureCount =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * Recently-dispatched event IDs. Tracks events this instance has
     * already either published OR delivered to local subscribers so the
     * mesh-inbound {@link #dispatchFromMesh} doesn't double-deliver
     * events that come back through the mesh. LRU-bounded so the set
     * doesn't grow unbounded.
     */
    private static final int DISPATCHED_LRU_CAPACITY = 50_000;
    /**
     * accessOrder is false, so the map keeps insertion order. Eviction drops the id added longest
     * ago, and contains() does not refresh an entry.
     */
    private final java.util.Set<String> dispatchedEventIds =
            java.util.Collections.newSetFromMap(new java.util.LinkedHashMap<String, Boolean>(
                    1024, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, Boolean> eldest) {
                    // Once the 50,001st id is added, the oldest is evicted. An echo arriving after
                    // more than 50,000 newer ids is delivered again.
                    return size() > DISPATCHED_LRU_CAPACITY;
                }
            });
    private final java.util.concurrent.atomic.AtomicLong meshConsumeDeliveredCount =
            new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong meshConsumeDedupSkipCount =
            new java.util.concurrent.atomic.AtomicLong();

    private final com.cydato.pulse.persistence.SqlDialect dialect;

    /**
     * Creates a new PulseEventBus backed by the given connection.
     *
     * @param connection JDBC connection to the Pulse H2/Postgres database
     */
    public PulseEventBus(Connection connection) {
        this.connection = connection;
        // The dialect must be known before initSchema runs, because initSchema uses isPostgres to
        // decide whether to run any DDL.
        this.dialect = detectDialect(connection);
        // On Postgres no DDL runs, so the tables must already exist. On other databases a DDL
        // failure aborts construction with a RuntimeException.
        initSchema();
    }

    /**
     * Map the JDBC connection's reported product name to a {@link
     * com.cydato.pulse.persistence.SqlDialect}. Falls back to H2
     * when the product name cannot be determined.
     */
    private static com.cydato.pulse.persistence.SqlDialect detectDialect(Connection c) {
        // Any exception from the metadata call or from the dialect lookup falls back to H2. A
        // failed lookup therefore means H2 DDL and H2 upsert SQL are used.
        try {
            return com.cydato.pulse.persistence.SqlDialect.forProduct(
                    c.getMetaData().getDatabaseProductName());
        } catch (Exception e) {
            // Conservative default — undetectable databases fall
            // back to the H2 dialect.
            return com.cydato.pulse.persistence.H2Dialect.INSTANCE;
        }
    }

    /** Whether the underlying connection is talking to PostgreSQL. */
    private boolean isPostgres() {
        // This is an exact, case-sensitive match on the dialect's backend string. Any other value
        // takes the H2 path in initSchema.
        return "postgresql".equals(dialect.backend());
    }

    /**
     * Sets the rules store used for key-policy enforcement.
     * While the store is null, enforcement is skipped.
     */
    public void setRulesStore(GuardianRulesStore store) {
        this.rulesStore = store;
    }

    /**
     * Wires the topic mapper used to resolve physical topic names for
     * the mesh publish path. Optional; without it the logical topic
     * name is used as-is.
     */
    public void setTopicMapper(
            com.cydato.pulse.dataplane.topic.PulseTopicMapper mapper) {
        this.topicMapper = mapper;
    }

    /** Wires the active data-plane transport. */
    public void setDataPlaneTransportSupplier(
            java.util.function.Supplier<com.cydato.pulse.dataplane.DataPlaneTransport> supplier) {
        this.dataPlaneTransportSupplier = supplier;
    }

    /** Accessor for callers that need to inspect which transport is
     *  active. Returns null when no transport is wired. */
    public com.cydato.pulse.dataplane.DataPlaneTransport currentDataPlaneTransport() {
        java.util.function.Supplier<com.cydato.pulse.dataplane.DataPlaneTransport> s =
                dataPlaneTransportSupplier;
        // The supplier is asked again on every call, so successive calls may return different
        // transports, or null.
        return s == null ? null : s.get();
    }

    /**
     * Observable count of successful mesh publishes since this bus
     * instance was constructed. Monotonically increasing; never reset.
     */
    public long meshPublishCount() {
        return meshPublishCount.get();
    }

    /**
     * Observable count of mesh publish failures since this bus instance
     * was constructed. Combined with {@link #meshPublishCount} this lets
     * a monitor distinguish a healthy mesh (failures == 0) from a
     * silently-broken mesh publish path. Monotonically increasing; never reset.
     */
    public long meshPublishFailureCount() {
        return meshPublishFailureCount.get();
    }

    /**
     * Shared tenant-topic mapper accessor. Returns the logical topic
     * unchanged when no mapper is wired, an argument is missing or the
     * org id is not a UUID.
     */
    public String physicalTopicFor(String orgId, String logicalTopic) {
        com.cydato.pulse.dataplane.topic.PulseTopicMapper m = this.topicMapper;
        // Only a null org short-circuits here. A blank org reaches UUID.fromString, fails to
        // parse, and falls back to the logical name in the catch below.
        if (m == null || orgId == null || logicalTopic == null || logicalTopic.isBlank()) {
            return logicalTopic;
        }
        try {
            // orgId must parse as a UUID. For example, DEFAULT_ORG_ID parses, while a value such
            // as "acme" takes the fallback.
            return m.physicalTopicName(java.util.UUID.fromString(orgId), logicalTopic);
        } catch (IllegalArgumentException notUuid) {
            return logicalTopic; // fall back so publish still works
        }
    }

    // ── Schema ───────────────────────────────────────────────────────────────

    /**
     * Ensures the backing tables exist. The DDL is H2-flavoured (CLOB,
     * reserved-word column names); on a Postgres connection the
     * bootstrap is skipped entirely.
     */
    private void initSchema() {
        if (isPostgres()) {
            return;
        }
        // The org_id column defaults below repeat DEFAULT_ORG_ID as a literal, as do the read
        // queries. All copies must stay equal to the constant, or default-org rows stop being
        // found.
        try (Statement stmt = connection.createStatement()) {
            // KEY, VALUE and TIMESTAMP are quoted because they are reserved words. Every query in
            // this class quotes them the same way, and must keep doing so to hit the same columns.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_events (
                        id VARCHAR(36) PRIMARY KEY,
                        topic VARCHAR(255) NOT NULL,
                        "KEY" VARCHAR(255),
                        "VALUE" CLOB,
                        "TIMESTAMP" BIGINT NOT NULL
                    )
                    """);
            // This index matches the (topic, TIMESTAMP DESC) access pattern used by the
            // newest-first queries.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_events_topic_ts
                    ON pulse_events (topic, "TIMESTAMP" DESC)
                    """);
            // Tenancy column. NOT NULL with a default so any older row
            // becomes a member of the default org.
            stmt.execute(
                    "ALTER TABLE pulse_events "
                            + "ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) NOT NULL "
                            + "DEFAULT '00000000-0000-0000-0000-000000000001'");
            // Every read filters by org_id and topic and orders by TIMESTAMP, which is the column
            // order of this index.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_events_org_topic_ts
                    ON pulse_events (org_id, topic, "TIMESTAMP" DESC)
                    """);

            // ── Consumer offsets ──────────────────────────────────────────
            //
            // Consumers record how far they have advanced through each
            // topic so the next poll only receives new messages.
            //
            // Natural key: (org_id, agent_id, topic) — one cursor per agent per topic in each org.
            //
            // The optional event_id alongside ts gives a total order when
            // multiple events share the same millisecond timestamp;
            // rows may hold NULL there.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_consumer_offsets (
                        agent_id VARCHAR(255) NOT NULL,
                        topic VARCHAR(255) NOT NULL,
                        last_consumed_ts BIGINT NOT NULL,
                        last_consumed_event_id VARCHAR(36),
                        updated_at BIGINT NOT NULL,
                        PRIMARY KEY (agent_id, topic)
                    )
                    """);
            // Same tenancy treatment.
            stmt.execute(
                    "ALTER TABLE pulse_consumer_offsets "
                            + "ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) NOT NULL "
                            + "DEFAULT '00000000-0000-0000-0000-000000000001'");
            // The primary key takes the org too, so two orgs' cursors for one agent and topic are
            // two rows. A table still keyed (agent_id, topic), as created above, is re-keyed once.
            List<String> keyColumns = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, "PULSE_CONSUMER_OFFSETS")) {
                while (rs.next()) keyColumns.add(rs.getString("COLUMN_NAME"));
            }
            if (!keyColumns.contains("ORG_ID")) {
                if (!keyColumns.isEmpty()) stmt.execute("ALTER TABLE pulse_consumer_offsets DROP PRIMARY KEY");
                stmt.execute("ALTER TABLE pulse_consumer_offsets ADD PRIMARY KEY (org_id, agent_id, topic)");
            }
            // This index serves getConsumerOffset, which looks rows up by org_id, agent_id and
            // topic.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_consumer_offsets_org
                    ON pulse_consumer_offsets (org_id, agent_id, topic)
                    """);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to initialize pulse_events schema", e);
        }
    }

    /**
     * Reads the active org id from OrgContext via reflection, so
     * PulseEventBus keeps no compile-time dependency on the security
     * package. Returns the default-org UUID when nothing is bound or
     * the lookup fails.
     */
    private static String currentOrg() {
        try {
            // The class is resolved by reflection on every call. Any Throwable, including a
            // missing class or method, yields the default org.
            Class<?> ctx = Class.forName("com.cydato.pulse.security.OrgContext");
            Object val = ctx.getMethod("currentOrDefault").invoke(null);
            // A null from currentOrDefault is treated the same as an unbound org.
            return val == null ? DEFAULT_ORG_ID : val.toString();
        } catch (Throwable t) {
            return DEFAULT_ORG_ID;
        }
    }

    // ── Consumer offset tracking ─────────────────────────────────────────────

    /**
     * Returns the last consumed event timestamp (epoch millis) for the given
     * agent and topic.
     *
     * <p>Returns {@code 0L} if no offset has been recorded — this means the
     * consumer will receive all historical events on its first poll.
     *
     * @param agentId the agent's unique identifier
     * @param topic   the Pulse topic being consumed
     * @return last consumed event timestamp in epoch millis, or {@code 0L} if
     *         no offset has been recorded
     */
    public long getConsumerOffset(String agentId, String topic) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(topic, "topic");
        // Always filter by the active org so a caller can't read
        // another org's offset.
        String org = currentOrg();
        // Each org has its own row for an agent and topic, so another org's offset never matches.
        String sql = "SELECT last_consumed_ts FROM pulse_consumer_offsets "
                + "WHERE org_id = ? AND agent_id = ? AND topic = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, agentId);
            ps.setString(3, topic);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            log.warn("getConsumerOffset({}, {}) failed: {}", agentId, topic, e.getMessage());
            throw new IllegalStateException("Failed to read consumer offset", e);
        }
        // 0 is returned only when no row exists. The caller then starts from the beginning of
        // the topic.
        return 0L;
    }

    /**
     * Returns the id of the event recorded with the consumer offset for the given agent and
     * topic, or {@code null} if none is recorded.
     */
    public String getConsumerOffsetEventId(String agentId, String topic) {
        String sql = "SELECT last_consumed_event_id FROM pulse_consumer_offsets "
                + "WHERE org_id = ? AND agent_id = ? AND topic = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, currentOrg());
            ps.setString(2, agentId);
            ps.setString(3, topic);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read consumer offset", e);
        }
    }

    /**
     * Records that the given agent has consumed up to the event identified
     * by {@code (timestamp, eventId)}. Uses the dialect's upsert so calling
     * this repeatedly is safe and idempotent. {@code lastEventId} may be null.
     */
    public void setConsumerOffset(String agentId, String topic, long timestamp,
                                  String lastEventId) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(topic, "topic");
        // Active org is part of the upsert key (org_id, agent_id, topic), so another org's
        // offset for the same agent and topic is never overwritten.
        String org = currentOrg();
        // The bindings below follow the column order passed here: key columns first, then value
        // columns. Reordering either list requires reordering the setX indexes 1 to 6.
        String sql = dialect.upsert(
                "pulse_consumer_offsets",
                java.util.List.of("org_id", "agent_id", "topic"),
                java.util.List.of("last_consumed_ts", "last_consumed_event_id",
                        "updated_at"));
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, agentId);
            ps.setString(3, topic);
            ps.setLong(4, timestamp);
            ps.setString(5, lastEventId);
            // updated_at is the wall-clock time of this write, not the consumed event's timestamp.
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("setConsumerOffset({}, {}, ts={}) failed: {}",
                    agentId, topic, timestamp, e.getMessage());
        }
    }

    // ── Historical event queries ─────────────────────────────────────────────

    /**
     * Fetches up to {@link #MAX_EVENTS_PER_TOPIC} events for {@code topic}
     * that have a timestamp strictly greater than {@code sinceTimestamp},
     * ordered oldest-first.
     *
     * @param topic the Pulse topic to query
     * @param sinceTimestamp epoch millis; only events with {@code timestamp >
     *        sinceTimestamp} are returned
     * @return list of StreamEvent instances, never null
     */
    public List<StreamEvent> fetchEventsSince(String topic, long sinceTimestamp) {
        return fetchEventsSince(topic, sinceTimestamp, null);
    }

    /**
     * {@link #fetchEventsSince(String, long)} from a consumer offset: events sharing the
     * millisecond of {@code sinceTimestamp} are returned too, except the one with id
     * {@code sinceEventId}. A null {@code sinceEventId} returns none of them.
     */
    public List<StreamEvent> fetchEventsSince(String topic, long sinceTimestamp, String sinceEventId) {
        Objects.requireNonNull(topic, "topic");
        // Filter by the active org (plus default-org rows); callers
        // without a bound org fall back to the default org.
        String org = currentOrg();
        // Event ids are random, so they say nothing about which events of one millisecond a
        // consumer has already seen; only the offset's own event is left out of that millisecond.
        // With a null id "id <> ?" is never true, so the comparison is a strict greater-than.
        String sql = "SELECT id, \"KEY\", \"VALUE\", \"TIMESTAMP\" "
                + "FROM pulse_events "
                + "WHERE (org_id = ?"
                + " OR org_id = '00000000-0000-0000-0000-000000000001')"
                + " AND topic = ? AND (\"TIMESTAMP\" > ? OR (\"TIMESTAMP\" = ? AND id <> ?)) "
                + "ORDER BY \"TIMESTAMP\" ASC LIMIT ?";
        List<StreamEvent> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, topic);
            ps.setLong(3, sinceTimestamp);
            ps.setLong(4, sinceTimestamp);
            ps.setString(5, sinceEventId);
            // At most 10,000 rows come back per call. A caller drains larger backlogs by passing
            // the last returned timestamp as the next sinceTimestamp.
            ps.setInt(6, MAX_EVENTS_PER_TOPIC);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id    = rs.getString(1);
                    String key   = rs.getString(2);
                    String value = rs.getString(3);
                    long   ts    = rs.getLong(4);
                    // A NULL VALUE becomes an empty payload and a NULL KEY becomes "". As a
                    // result, a stored null and a stored empty string read back the same.
                    byte[] payload = value != null
                            ? value.getBytes(StandardCharsets.UTF_8) : new byte[0];
                    out.add(StreamEvent.builder()
                            .id(id)
                            .topic(topic)
                            .type("pulse.event")
                            .key(key != null ? key : "")
                            .payload(payload)
                            .timestampEpochMillis(ts)
                            .build());
                }
            }
        } catch (SQLException e) {
            log.warn("fetchEventsSince(topic={}, since={}) failed: {}",
                    topic, sinceTimestamp, e.getMessage());
        }
        return out;
    }

    /** One (org, topic, count) row from {@link #listOrgTopicsWithEvents}. */
    public record OrgTopic(String orgId, String topic, long eventCount) {
        public OrgTopic {
            Objects.requireNonNull(orgId, "orgId");
            Objects.requireNonNull(topic, "topic");
        }
    }

    /**
     * Distinct {@code (org_id, topic)} pairs that currently hold events,
     * with a per-pair message count. Framework-internal topics (those
     * starting with {@code "__"}) are excluded.
     */
    public List<OrgTopic> listOrgTopicsWithEvents() {
        String sql = "SELECT org_id, topic, COUNT(*) AS cnt "
                + "FROM pulse_events "
                + "WHERE topic NOT LIKE '\\_\\_%' ESCAPE '\\' "
                + "GROUP BY org_id, topic "
                + "ORDER BY org_id, topic";
        List<OrgTopic> out = new ArrayList<>();
        try (java.sql.Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                out.add(new OrgTopic(rs.getString("org_id"),
                        rs.getString("topic"),
                        rs.getLong("cnt")));
            }
        } catch (SQLException e) {
            log.warn("listOrgTopicsWithEvents failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Fetches up to {@code limit} events on ({@code orgId},
     * {@code topic}) strictly after the supplied {@code (timestamp,
     * eventId)} pair. The pair gives a total order on the events
     * table, so events sharing a millisecond are not lost.
     *
     * <p>Unlike {@link #fetchEventsSince}, the org is passed explicitly
     * rather than read from the calling thread.
     */
    public List<StreamEvent> fetchEventsSinceForOrg(
            String orgId, String topic, long sinceTimestamp, String sinceEventId, int limit) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(topic, "topic");
        // The limit is clamped to [1, MAX_EVENTS_PER_TOPIC]. For example, a limit of 0 becomes 1,
        // and 50,000 becomes 10,000.
        int cap = Math.max(1, Math.min(limit, MAX_EVENTS_PER_TOPIC));
        // With no cursor id, the id > ? arm compares against "". Any non-empty id sorts after it,
        // so rows at exactly sinceTimestamp are included.
        String cursorId = sinceEventId == null ? "" : sinceEventId;
        String sql = "SELECT id, \"KEY\", \"VALUE\", \"TIMESTAMP\" "
                + "FROM pulse_events "
                + "WHERE org_id = ? AND topic = ? "
                + "AND (\"TIMESTAMP\" > ? OR (\"TIMESTAMP\" = ? AND id > ?)) "
                + "ORDER BY \"TIMESTAMP\" ASC, id ASC "
                + "LIMIT ?";
        List<StreamEvent> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, orgId);
            ps.setString(2, topic);
            // sinceTimestamp is bound twice because the condition references it in both arms.
            ps.setLong(3, sinceTimestamp);
            ps.setLong(4, sinceTimestamp);
            ps.setString(5, cursorId);
            ps.setInt(6, cap);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id    = rs.getString(1);
                    String key   = rs.getString(2);
                    String value = rs.getString(3);
                    long   ts    = rs.getLong(4);
                    byte[] payload = value != null
                            ? value.getBytes(StandardCharsets.UTF_8) : new byte[0];
                    out.add(StreamEvent.builder()
                            .id(id)
                            .topic(topic)
                            .type("pulse.event")
                            .key(key != null ? key : "")
                            .payload(payload)
                            .timestampEpochMillis(ts)
                            .build());
                }
            }
        } catch (SQLException e) {
            log.warn("fetchEventsSinceForOrg(org={}, topic={}, since={}) failed: {}",
                    orgId, topic, sinceTimestamp, e.getMessage());
        }
        return out;
    }

    // ── Publishing ───────────────────────────────────────────────────────────

    /**
     * Publishes a new event to the specified topic under the active org.
     *
     * <p>The event is persisted, older events beyond the retention
     * limit are pruned, and any registered subscribers are notified
     * asynchronously.
     *
     * @param topic   the Pulse topic name
     * @param key     the event key (may be null or empty)
     * @param value   the event value (JSON string or plain text)
     * @return the published StreamEvent
     */
    public StreamEvent publish(String topic, String key, String value) {
        return publish(currentOrg(), topic, key, value);
    }

    /**
     * Explicit-orgId publish overload for callers that have no org bound
     * on the current thread. Pass a null or blank orgId to fall through
     * to the default org.
     */
    public StreamEvent publish(String orgId, String topic, String key, String value) {
        Objects.requireNonNull(topic, "topic");
        // A null or blank org resolves to the default org here. Every later step, including the
        // mesh headers, persistence and pruning, uses resolvedOrg.
        String resolvedOrg = (orgId == null || orgId.isBlank()) ? DEFAULT_ORG_ID : orgId;

        // Enforce the topic's key policy before accepting the event.
        GuardianRulesStore store = rulesStore;
        if (store != null) {
            // The key policy is looked up by logical topic. A violation throws before anything is
            // mirrored, stored, counted or dispatched.
            Optional<GuardianRulesStore.TopicSchema> schemaOpt = store.getSchema(topic);
            if (schemaOpt.isPresent() && schemaOpt.get().keyPolicy() != null) {
                Optional<String> violation = schemaOpt.get().keyPolicy().validate(key);
                if (violation.isPresent()) {
                    throw new IllegalArgumentException(violation.get());
                }
            }
        }

        // A random UUID string is 36 characters, which matches the VARCHAR(36) id column.
        String eventId   = UUID.randomUUID().toString();
        long   timestamp = System.currentTimeMillis();

        byte[] payload = value != null ? value.getBytes(StandardCharsets.UTF_8) : new byte[0];
        StreamEvent event = StreamEvent.builder()
                .id(eventId)
                .topic(topic)
                .type("pulse.event")
                .key(key != null ? key : "")
                .payload(payload)
                .timestampEpochMillis(timestamp)
                .build();

        // Data-plane mesh publish. System topics (prefix "__") are
        // skipped; a mesh failure does not abort the local persist.
        maybePublishToMesh(resolvedOrg, topic, key, value, eventId, timestamp);

        // The persist runs after the mesh publish. A SQL failure here throws, so the event is not
        // counted, dispatched or returned.
        persistEvent(eventId, resolvedOrg, topic, key, value, timestamp);
        // Pruning runs after the insert, so the count already includes the new row. At 10,001 rows
        // for this org and topic, the single oldest row is deleted.
        pruneEvents(resolvedOrg, topic);
        // Bump the per-topic publish counter, excluding the platform
        // events topic itself.
        if (!"__pulse.platform.events".equals(topic)) {
            // Counters are created on first publish and never removed. A drain only resets them to
            // 0.
            topicDeltas.computeIfAbsent(topic, k -> new AtomicLong(0L)).incrementAndGet();
        }
        // Mark as dispatched BEFORE in-process dispatch so a later
        // mesh-inbound replay of this same event id short-circuits in
        // dispatchFromMesh().
        rememberDispatched(eventId);
        // This returns immediately. Each handler runs on its own virtual thread, so neither the
        // order between handlers nor the order between successive events is guaranteed.
        dispatchToSubscribers(topic, event);
        // Also fire org-aware subscribers with the resolved org.
        dispatchOrgAware(resolvedOrg, topic, event);

        log.debug("Published event {} to topic '{}'", eventId, topic);
        return event;
    }

    /**
     * Drains the per-topic publish deltas accumulated since the last
     * call. Returned map is empty when no counted topic saw activity.
     */
    public Map<String, Long> snapshotAndResetTopicDeltas() {
        Map<String, Long> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, AtomicLong> e : topicDeltas.entrySet()) {
            // getAndSet swaps each counter atomically. An increment that lands just after the swap
            // is reported by the next drain rather than lost.
            long delta = e.getValue().getAndSet(0L);
            // Topics whose counter is still 0 since the last drain are left out.
            if (delta > 0L) out.put(e.getKey(), delta);
        }
        return out;
    }

    // ── Subscriptions ────────────────────────────────────────────────────────

    /**
     * Subscribes a handler to all events on the given topic.
     *
     * <p>Handlers are invoked asynchronously on a virtual thread. Multiple
     * handlers may be registered for the same topic.
     *
     * @param topic   the Pulse topic to subscribe to
     * @param handler consumer called for each new event
     * @return the number of active subscribers on this topic after registration
     */
    public int subscribe(String topic, Consumer<StreamEvent> handler) {
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(handler, "handler");
        CopyOnWriteArrayList<Consumer<StreamEvent>> list =
                subscribers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>());
        // Registering the same handler twice delivers each event to it twice. unsubscribe removes
        // only one occurrence per call.
        list.add(handler);
        // The size is read after the add, so it can include handlers added concurrently by other
        // threads.
        int count = list.size();
        log.debug("Subscriber added for topic '{}' (total={})", topic, count);
        return count;
    }

    /**
     * Org-aware subscribe. Handlers receive the orgId of the
     * publishing caller alongside the event so they can route /
     * scope / log accordingly.
     *
     * <p>Dispatch happens on a separate virtual thread, so filtering
     * decisions are made by the handler off the {@code orgId}
     * argument.
     */
    public int subscribeWithOrg(String topic, BiConsumer<String, StreamEvent> handler) {
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(handler, "handler");
        CopyOnWriteArrayList<BiConsumer<String, StreamEvent>> list =
                orgSubscribers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>());
        list.add(handler);
        return list.size();
    }

    /** Counterpart to {@link #subscribeWithOrg}. */
    public int unsubscribeWithOrg(String topic, BiConsumer<String, StreamEvent> handler) {
        CopyOnWriteArrayList<BiConsumer<String, StreamEvent>> handlers = orgSubscribers.get(topic);
        if (handlers == null) return 0;
        handlers.remove(handler);
        return handlers.size();
    }

    private void dispatchOrgAware(String orgId, String topic, StreamEvent event) {
        // A null or blank org means org-aware handlers are skipped entirely. This is the case for
        // mesh records dispatched without an org.
        if (orgId == null || orgId.isBlank()) return;
        CopyOnWriteArrayList<BiConsumer<String, StreamEvent>> handlers =
                orgSubscribers.get(topic);
        if (handlers == null) return;
        for (BiConsumer<String, StreamEvent> handler : handlers) {
            // Each handler gets its own task. An Exception thrown by one handler is logged and
            // does not affect the others.
            dispatcher.submit(() -> {
                try {
                    handler.accept(orgId, event);
                } catch (Exception e) {
                    log.error("Error dispatching org-aware event on topic '{}'", topic, e);
                }
            });
        }
    }

    /**
     * Unsubscribes a previously registered handler.
     *
     * @param topic   the Pulse topic
     * @param handler the handler to remove
     * @return the number of subscribers remaining on this topic
     */
    public int unsubscribe(String topic, Consumer<StreamEvent> handler) {
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(handler, "handler");
        CopyOnWriteArrayList<Consumer<StreamEvent>> handlers = subscribers.get(topic);
        if (handlers == null) {
            return 0;
        }
        handlers.remove(handler);
        int count = handlers.size();
        log.debug("Subscriber removed from topic '{}' (total={})", topic, count);
        return count;
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    /**
     * Returns up to {@code limit} most-recent events for the given topic,
     * ordered newest-first.
     *
     * @param topic the Pulse topic to query
     * @param limit maximum number of events to return
     * @return list of StreamEvent instances, never null
     */
    public List<StreamEvent> getRecentEvents(String topic, int limit) {
        return getRecentEvents(topic, limit, 0L);
    }

    /**
     * Returns up to {@code limit} events for the given topic whose
     * timestamp is strictly older than {@code beforeMs}, ordered
     * newest-first. Pass {@code 0L} to fetch the latest page (no
     * upper-bound filter), or the oldest event timestamp from a
     * previous page to "load more".
     *
     * <p>Pagination uses TIMESTAMP &lt; cursor (not &lt;=) so a cursor
     * equal to a row's exact TIMESTAMP doesn't re-include that row on
     * the next page.
     *
     * @param topic    the Pulse topic to query
     * @param limit    maximum number of events to return
     * @param beforeMs epoch-ms upper bound (exclusive), or 0L for
     *                 the latest page
     * @return list of StreamEvent instances, newest-first
     */
    public List<StreamEvent> getRecentEvents(String topic, int limit, long beforeMs) {
        return getRecentEvents(currentOrg(), topic, limit, beforeMs);
    }

    /**
     * Org-aware overload of {@link #getRecentEvents}. The caller passes
     * the orgId explicitly instead of relying on the org bound to the
     * current thread. A null or blank orgId resolves to the default org.
     */
    public List<StreamEvent> getRecentEvents(String orgId, String topic, int limit, long beforeMs) {
        Objects.requireNonNull(topic, "topic");
        String resolvedOrg = (orgId == null || orgId.isBlank()) ? DEFAULT_ORG_ID : orgId;
        // The limit is clamped to [1, 1000]. For example, -5 becomes 1, and 5000 becomes 1000.
        int effectiveLimit = Math.max(1, Math.min(limit, 1000));
        // Any beforeMs of 0 or below selects the latest page.
        boolean hasCursor  = beforeMs > 0L;
        String sql = hasCursor
                ? "SELECT id, topic, \"KEY\", \"VALUE\", \"TIMESTAMP\" FROM pulse_events "
                  + "WHERE (org_id = ?"
                  + " OR org_id = '00000000-0000-0000-0000-000000000001')"
                  + " AND topic = ? AND \"TIMESTAMP\" < ? "
                  + "ORDER BY \"TIMESTAMP\" DESC LIMIT ?"
                : "SELECT id, topic, \"KEY\", \"VALUE\", \"TIMESTAMP\" FROM pulse_events "
                  + "WHERE (org_id = ?"
                  + " OR org_id = '00000000-0000-0000-0000-000000000001')"
                  + " AND topic = ? ORDER BY \"TIMESTAMP\" DESC LIMIT ?";
        List<StreamEvent> events = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, resolvedOrg);
            ps.setString(2, topic);
            // The cursor query has one extra placeholder, so the limit moves from index 3 to index
            // 4.
            if (hasCursor) {
                ps.setLong(3, beforeMs);
                ps.setInt(4, effectiveLimit);
            } else {
                ps.setInt(3, effectiveLimit);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String val = rs.getString("VALUE");
                    byte[] payload = val != null
                            ? val.getBytes(StandardCharsets.UTF_8)
                            : new byte[0];
                    events.add(StreamEvent.builder()
                            .id(rs.getString("id"))
                            .topic(rs.getString("topic"))
                            .type("pulse.event")
                            .key(rs.getString("KEY") != null ? rs.getString("KEY") : "")
                            .payload(payload)
                            .timestampEpochMillis(rs.getLong("TIMESTAMP"))
                            .build());
                }
            }
        } catch (SQLException e) {
            log.error("Failed to read recent events for topic '{}'", topic, e);
        }
        return events;
    }

    /**
     * Returns all topic names that have at least one stored event, along
     * with the count of events per topic.
     *
     * @return map of topic name to event count
     */
    public Map<String, Long> getTopics() {
        return getTopics(currentOrg());
    }

    /**
     * Org-aware variant of {@link #getTopics}. A null or blank orgId
     * resolves to the default org.
     */
    public Map<String, Long> getTopics(String orgId) {
        String resolvedOrg = (orgId == null || orgId.isBlank()) ? DEFAULT_ORG_ID : orgId;
        // Count default-org rows alongside the active org's rows.
        String sql = "SELECT topic, COUNT(*) as cnt FROM pulse_events "
                + "WHERE org_id = ? OR org_id = '00000000-0000-0000-0000-000000000001' "
                + "GROUP BY topic ORDER BY topic";
        Map<String, Long> topics = new java.util.LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, resolvedOrg);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    topics.put(rs.getString("topic"), rs.getLong("cnt"));
                }
            }
        } catch (SQLException e) {
            // Log the full stack on the FIRST occurrence of a given error
            // signature so operators see the real cause, then downgrade
            // to a single-line DEBUG for subsequent repeats.
            String key = e.getClass().getName() + "|" + (e.getMessage() == null ? "" : e.getMessage());
            // This logs at ERROR on the first failure, or whenever the signature differs from the
            // last one remembered, and then remembers the new signature. Only an exact repeat of
            // the remembered signature drops to DEBUG.
            if (firstSeenError.compareAndSet(null, key) || !key.equals(firstSeenError.get())) {
                log.error("Failed to list topics", e);
                firstSeenError.set(key);
            } else {
                log.debug("Failed to list topics (suppressed repeat): {}", e.getMessage());
            }
        }
        return topics;
    }

    /**
     * Returns the number of auto-create marker events (key
     * {@code system:auto-create}) recorded for the given topic. Returns
     * 0 for blank topics, topics with no markers or on any SQL error.
     */
    public long countSystemMarkers(String topic) {
        // Null or blank topics return 0 without querying.
        if (topic == null || topic.isBlank()) return 0L;
        String sql = "SELECT COUNT(*) FROM pulse_events "
                + "WHERE (org_id = ? OR org_id = '00000000-0000-0000-0000-000000000001')"
                + " AND topic = ? AND \"KEY\" = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, currentOrg());
            ps.setString(2, topic);
            ps.setString(3, "system:auto-create");
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so 0 here means no matching markers rather than
                // a missing row.
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            // Non-fatal — under-counting is preferable to failing outright.
            log.debug("countSystemMarkers failed for topic {}: {}", topic, e.getMessage());
        }
        return 0L;
    }

    /**
     * Returns the count of events published to {@code topic} at
     * or after {@code sinceMs}. 0 means either the topic is idle,
     * {@code sinceMs} postdates all stored events, or the query failed.
     * Excludes nothing — marker events are counted too.
     */
    public long countSince(String topic, long sinceMs) {
        if (topic == null || topic.isBlank()) return 0L;
        String sql = "SELECT COUNT(*) FROM pulse_events "
                + "WHERE (org_id = ? OR org_id = '00000000-0000-0000-0000-000000000001')"
                + " AND topic = ? AND \"TIMESTAMP\" >= ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, currentOrg());
            ps.setString(2, topic);
            ps.setLong(3, sinceMs);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            log.debug("countSince failed for topic {}: {}", topic, e.getMessage());
        }
        return 0L;
    }

    /**
     * Returns the epoch-ms timestamp of the most-recent stored
     * event for {@code topic}, or 0 if the topic is empty / the
     * query fails.
     */
    public long latestTimestamp(String topic) {
        if (topic == null || topic.isBlank()) return 0L;
        String sql = "SELECT MAX(\"TIMESTAMP\") FROM pulse_events "
                + "WHERE (org_id = ? OR org_id = '00000000-0000-0000-0000-000000000001')"
                + " AND topic = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, currentOrg());
            ps.setString(2, topic);
            try (ResultSet rs = ps.executeQuery()) {
                // MAX over no rows is SQL NULL, and getLong maps NULL to 0, so an empty topic
                // returns 0.
                if (rs.next()) return rs.getLong(1);
            }
        } catch (SQLException e) {
            log.debug("latestTimestamp failed for topic {}: {}", topic, e.getMessage());
        }
        return 0L;
    }

    /**
     * Deletes all events of the active org for the given topic.
     * Returns the number of rows removed, or 0 on a blank topic or error.
     */
    public int deleteTopic(String topic) {
        if (topic == null || topic.isBlank()) return 0;
        // Only the active org's rows are removed. Default-org rows on the same topic remain, and
        // the read methods here still show them.
        String sql = "DELETE FROM pulse_events WHERE org_id = ? AND topic = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, currentOrg());
            ps.setString(2, topic);
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Failed to delete topic '{}': {}", topic, e.getMessage());
            return 0;
        }
    }

    // ── Data-plane mesh publish ──────────────────────────────────────────────

    /**
     * Publishes the event to the data-plane mesh when a transport that
     * supports mesh publish is configured. Any runtime exception from
     * the transport is caught, counted and logged, so the local persist
     * still happens.
     *
     * <p>System topics (prefix {@code __}) are never mirrored to the mesh.
     * This method is publish-only.
     */
    private void maybePublishToMesh(String orgId, String topic, String key, String value,
                                    String eventId, long timestamp) {
        java.util.function.Supplier<com.cydato.pulse.dataplane.DataPlaneTransport> supplier =
                dataPlaneTransportSupplier;
        if (supplier == null) return;
        // Topics starting with "__" are excluded before the transport is even requested.
        if (topic.startsWith("__")) return;
        com.cydato.pulse.dataplane.DataPlaneTransport transport;
        // A throwing supplier is logged at DEBUG only and changes neither mesh counter.
        try {
            transport = supplier.get();
        } catch (RuntimeException ex) {
            log.debug("data-plane transport supplier threw: {}", ex.getMessage());
            return;
        }
        // A missing transport, or one without mesh publish support, leaves both counters
        // unchanged. The counters therefore only reflect actual attempts.
        if (transport == null) return;
        if (!transport.supportsMeshPublish()) return;
        // When no mapper is wired or the org is not a UUID, the physical topic equals the logical
        // one.
        String physicalTopic = physicalTopicFor(orgId, topic);
        byte[] payload = value != null
                ? value.getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        // pulse.event.id carries the same id that rememberDispatched records. An inbound copy
        // handed to dispatchFromMesh with that id is skipped as a duplicate.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("pulse.event.id", eventId);
        headers.put("pulse.org.id", orgId);
        headers.put("pulse.logical.topic", topic);
        headers.put("pulse.ts", Long.toString(timestamp));
        try {
            com.cydato.pulse.dataplane.DataPlaneTransport.MeshPublishResult result =
                    transport.publishToMesh(new com.cydato.pulse.dataplane.DataPlaneTransport.MeshRecord(
                            physicalTopic, key, payload, -1, headers));
            meshPublishCount.incrementAndGet();
            log.debug("mesh publish ok event={} physicalTopic={} partition={} offset={}",
                    eventId, result.topic(), result.partition(), result.offset());
        } catch (RuntimeException kpe) {
            // Only RuntimeException is caught. The local persist and dispatch in publish proceed
            // after a failure.
            meshPublishFailureCount.incrementAndGet();
            log.warn("mesh publish FAILED event={} physicalTopic={} (kept locally in H2): {}",
                    eventId, physicalTopic, kpe.getMessage());
        }
    }

    // ── Mesh inbound dispatch ────────────────────────────────────────────────

    /** Observable count of mesh-inbound events successfully dispatched
     *  to local subscribers (after dedup skip). */
    public long meshConsumeDeliveredCount() {
        return meshConsumeDeliveredCount.get();
    }

    /** Observable count of mesh-inbound events skipped because their
     *  event id was already dispatched locally. */
    public long meshConsumeDedupSkipCount() {
        return meshConsumeDedupSkipCount.get();
    }

    /** Marks an event id as dispatched-locally. */
    private void rememberDispatched(String eventId) {
        if (eventId == null) return;
        // The backing LinkedHashMap is not thread-safe, and publishers and mesh-inbound callers
        // may run on different threads. Every access goes through this lock.
        synchronized (dispatchedEventIds) {
            dispatchedEventIds.add(eventId);
        }
    }

    private boolean wasDispatchedLocally(String eventId) {
        if (eventId == null) return false;
        synchronized (dispatchedEventIds) {
            return dispatchedEventIds.contains(eventId);
        }
    }

    /**
     * Dispatches an in-process StreamEvent to all subscribers whose
     * topic matches {@code topic} exactly, AND all wildcard ({@code *})
     * subscribers regardless of topic.
     */
    private void dispatchToSubscribers(String topic, StreamEvent event) {
        CopyOnWriteArrayList<Consumer<StreamEvent>> handlers = subscribers.get(topic);
        if (handlers != null) {
            for (Consumer<StreamEvent> handler : handlers) {
                dispatcher.submit(() -> {
                    try {
                        handler.accept(event);
                    } catch (Exception e) {
                        log.error("Error dispatching event to subscriber on topic '{}'", topic, e);
                    }
                });
            }
        }
        // Wildcard subscribers receive every event regardless of topic.
        CopyOnWriteArrayList<Consumer<StreamEvent>> wildcardHandlers = subscribers.get("*");
        if (wildcardHandlers != null) {
            for (Consumer<StreamEvent> handler : wildcardHandlers) {
                dispatcher.submit(() -> {
                    try {
                        handler.accept(event);
                    } catch (Exception e) {
                        log.error("Error dispatching event to wildcard subscriber", e);
                    }
                });
            }
        }
    }

    /**
     * {@link #dispatchFromMesh} overload that doesn't know the
     * publishing org. Routes through to {@link #dispatchFromMesh(String,
     * String, String, String, byte[], long)} with a {@code null} orgId,
     * so org-aware subscribers won't fire for these events.
     */
    public boolean dispatchFromMesh(String logicalTopic, String eventId, String key,
                                    byte[] payload, long timestampMs) {
        return dispatchFromMesh(null, logicalTopic, eventId, key, payload, timestampMs);
    }

    /**
     * Dispatches a record that arrived from the data-plane mesh
     * (rather than from a local {@link #publish} call). Builds a
     * {@link StreamEvent} from the wire fields and routes it through
     * the same plain + org-aware fan-out as publish.
     *
     * <p>Dedup is by event id against the recently-dispatched set:
     * if the event id is already known the dispatch is skipped and
     * counted in {@link #meshConsumeDedupSkipCount()}.
     *
     * @param orgId         the publishing org, when known. Null → plain
     *                      subscribers still fire, org-aware ones don't.
     * @param logicalTopic  user-facing topic name (not the
     *                      data-plane physical topic)
     * @param eventId       upstream event id, used for dedup
     * @param key           partition key from the upstream record
     * @param payload       record value
     * @param timestampMs   upstream timestamp, or a non-positive value to use system time
     * @return {@code true} when the record was dispatched, {@code false} when
     *         it was deduped (already-local)
     */
    public boolean dispatchFromMesh(String orgId, String logicalTopic, String eventId,
                                    String key, byte[] payload, long timestampMs) {
        Objects.requireNonNull(logicalTopic, "logicalTopic");
        // A null eventId is never deduplicated. It is always dispatched under a freshly generated
        // id.
        if (eventId != null && wasDispatchedLocally(eventId)) {
            meshConsumeDedupSkipCount.incrementAndGet();
            return false;
        }
        // Mark dispatched BEFORE the in-process handlers run.
        if (eventId != null) rememberDispatched(eventId);
        StreamEvent event = StreamEvent.builder()
                .id(eventId != null ? eventId : java.util.UUID.randomUUID().toString())
                .topic(logicalTopic)
                .type("pulse.event")
                .key(key != null ? key : "")
                .payload(payload != null ? payload : new byte[0])
                .timestampEpochMillis(timestampMs > 0 ? timestampMs : System.currentTimeMillis())
                .build();
        dispatchToSubscribers(logicalTopic, event);
        dispatchOrgAware(orgId, logicalTopic, event);
        // This counts records handed to the dispatcher, not handlers that completed without error.
        meshConsumeDeliveredCount.incrementAndGet();
        return true;
    }

    /**
     * Returns the set of logical topics the local bus currently has at
     * least one non-wildcard subscriber on. The wildcard topic key
     * {@code "*"} is excluded.
     */
    public java.util.Set<String> subscribedTopics() {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (Map.Entry<String, CopyOnWriteArrayList<Consumer<StreamEvent>>> e : subscribers.entrySet()) {
            // The wildcard key is skipped. Topics whose lists were emptied by unsubscribe stay in
            // the map but are left out by the isEmpty check.
            if ("*".equals(e.getKey())) continue;
            if (!e.getValue().isEmpty()) out.add(e.getKey());
        }
        return out;
    }

    // ── Persistence helpers ──────────────────────────────────────────────────

    private void persistEvent(String id, String orgId, String topic, String key,
                              String value, long timestamp) {
        String sql = "INSERT INTO pulse_events (id, org_id, topic, \"KEY\", \"VALUE\", \"TIMESTAMP\") "
                + "VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            // A null org is stored as the default org. A null key or value is stored as SQL NULL,
            // and reads turn these back into "" or an empty payload.
            ps.setString(2, orgId == null ? DEFAULT_ORG_ID : orgId);
            ps.setString(3, topic);
            ps.setString(4, key);
            ps.setString(5, value);
            ps.setLong(6, timestamp);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to persist event {} to topic '{}'", id, topic, e);
            throw new IllegalStateException("Failed to persist event " + id, e);
        }
    }

    private void pruneEvents(String orgId, String topic) {
        String resolvedOrg = (orgId == null || orgId.isBlank()) ? DEFAULT_ORG_ID : orgId;
        // Prune is per-(org, topic): the oldest events beyond the
        // per-topic cap are removed with a single bulk DELETE.
        String countSql = "SELECT COUNT(*) FROM pulse_events WHERE org_id = ? AND topic = ?";
        try (PreparedStatement countPs = connection.prepareStatement(countSql)) {
            countPs.setString(1, resolvedOrg);
            countPs.setString(2, topic);
            try (ResultSet rs = countPs.executeQuery()) {
                // Example: 10,250 rows gives an excess of 250, and the 250 oldest rows for this
                // org and topic are deleted in one statement.
                if (rs.next() && rs.getLong(1) > MAX_EVENTS_PER_TOPIC) {
                    long excess = rs.getLong(1) - MAX_EVENTS_PER_TOPIC;
                    // The subquery picks the oldest rows by TIMESTAMP only. Among rows sharing the
                    // boundary timestamp, the database chooses which ones are deleted.
                    String deleteSql = """
                            DELETE FROM pulse_events WHERE id IN (
                                SELECT id FROM pulse_events WHERE org_id = ? AND topic = ? ORDER BY "TIMESTAMP" ASC LIMIT ?
                            )
                            """;
                    try (PreparedStatement deletePs = connection.prepareStatement(deleteSql)) {
                        deletePs.setString(1, resolvedOrg);
                        deletePs.setString(2, topic);
                        deletePs.setLong(3, excess);
                        deletePs.executeUpdate();
                    }
                }
            }
        } catch (SQLException e) {
            // After a failed prune the pair may exceed the cap until a later publish to the same
            // org and topic prunes again.
            log.warn("Failed to prune events for topic '{}'", topic, e);
        }
    }

    @Override
    public void close() {
        // close on the executor waits for already submitted handler tasks to finish. Later submits
        // are rejected, so publish after close throws once it reaches dispatch. The JDBC
        // connection is not closed here.
        dispatcher.close();
        log.info("PulseEventBus closed");
    }
}
