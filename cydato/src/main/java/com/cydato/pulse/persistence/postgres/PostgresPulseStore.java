package com.cydato.pulse.persistence.postgres;

import com.cydato.pulse.persistence.HikariPoolMetrics;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.RetryingDataSource;
import com.cydato.pulse.persistence.SchemaInfo;
import com.cydato.pulse.persistence.h2.H2AuditStore;
import com.cydato.pulse.persistence.h2.H2KnowledgeStore;
import com.cydato.pulse.persistence.h2.H2OrganizationStore;
import com.cydato.pulse.persistence.h2.H2PairedDeviceStore;
import com.cydato.pulse.persistence.h2.H2UserStore;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.persistence.stores.PairedDeviceStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.security.DefaultOrgBootstrap;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.rbac.RoleBootstrap;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Postgres-backed {@link PulseStore}. Uses Flyway for schema
 * management and HikariCP for pooling.
 *
 * <h3>Schema split</h3>
 * <p>Every domain gets its own schema, its own Hikari pool and its
 * own Flyway history. Migrations for a schema are loaded from
 * {@code classpath:db/migration/postgres/<location>}, where the
 * location is looked up in {@link #MIGRATION_LOCATIONS}.
 *
 * <h3>DataSources</h3>
 * <p>The DataSources handed out are not the raw Hikari pools; each
 * pool is wrapped in a {@link RlsDataSource}, which is in turn
 * wrapped in a {@link RetryingDataSource}.
 *
 * <h3>Per-domain pool config</h3>
 * <p>Each schema pool holds at most {@link #MAX_POOL_SIZE}
 * connections. The bootstrap connection used for {@code CREATE SCHEMA
 * IF NOT EXISTS} comes from a separate 1-connection pool that is
 * closed right after init.
 *
 * <h3>Healthcheck</h3>
 * <p>Borrows a connection from every per-domain pool and validates
 * it, reporting the first pool that is invalid or unreachable.
 */
public final class PostgresPulseStore implements PulseStore {

    private static final Logger log = LoggerFactory.getLogger(PostgresPulseStore.class);

    static final String SCHEMA_MAIN           = "pulse_main";
    static final String SCHEMA_AUDIT          = "pulse_audit";
    static final String SCHEMA_REMOTE_ACCESS  = "pulse_remote_access";
    static final String SCHEMA_KNOWLEDGE      = "pulse_knowledge";
    static final String SCHEMA_CHAT           = "pulse_chat";
    static final String SCHEMA_AGENTS         = "pulse_agents";
    static final String SCHEMA_PVSC_CONFIG    = "pulse_pvsc_config";
    static final String SCHEMA_GUARDIAN_RULES = "pulse_guardian_rules";
    static final String SCHEMA_DLQ            = "pulse_dlq";
    static final String SCHEMA_PIPELINES      = "pulse_pipelines";
    static final String SCHEMA_UPLOADS        = "pulse_uploads";
    static final String SCHEMA_SCHEDULES      = "pulse_schedules";
    static final String SCHEMA_JOURNEY_RUNS   = "pulse_journey_runs";
    static final String SCHEMA_MCP_INSTALLS   = "pulse_mcp_installs";
    static final String SCHEMA_CONTENT_SOURCES = "pulse_content_sources";
    static final String SCHEMA_APPROVALS       = "pulse_approvals";
    static final String SCHEMA_PUBLISH_ANALYTICS = "pulse_publish_analytics";
    static final String SCHEMA_RESONANCE         = "pulse_resonance";
    static final String SCHEMA_AUTH              = "pulse_auth";
    static final String SCHEMA_APP_DATA          = "pulse_appdata";
    static final String SCHEMA_APPS              = "pulse_app_registry";

    /**
     * Schema → Flyway location subfolder mapping. Each schema loads
     * only the migrations under
     * {@code resources/db/migration/postgres/<location>/}.
     */
    private static final Map<String, String> MIGRATION_LOCATIONS = Map.ofEntries(
        Map.entry(SCHEMA_MAIN,             "main"),
        Map.entry(SCHEMA_AUDIT,            "audit"),
        Map.entry(SCHEMA_REMOTE_ACCESS,    "remote-access"),
        Map.entry(SCHEMA_KNOWLEDGE,        "knowledge"),
        Map.entry(SCHEMA_CHAT,             "chat"),
        Map.entry(SCHEMA_AGENTS,           "agents"),
        Map.entry(SCHEMA_PVSC_CONFIG,      "pvsc-config"),
        Map.entry(SCHEMA_GUARDIAN_RULES,   "guardian-rules"),
        Map.entry(SCHEMA_DLQ,              "dlq"),
        Map.entry(SCHEMA_PIPELINES,        "pipelines"),
        Map.entry(SCHEMA_UPLOADS,          "uploads"),
        Map.entry(SCHEMA_SCHEDULES,        "schedules"),
        Map.entry(SCHEMA_JOURNEY_RUNS,     "journey-runs"),
        Map.entry(SCHEMA_MCP_INSTALLS,     "mcp-installs"),
        Map.entry(SCHEMA_CONTENT_SOURCES,  "content-sources"),
        Map.entry(SCHEMA_APPROVALS,        "approvals"),
        Map.entry(SCHEMA_PUBLISH_ANALYTICS, "publish-analytics"),
        Map.entry(SCHEMA_RESONANCE,         "resonance"),
        Map.entry(SCHEMA_AUTH,              "auth"),
        Map.entry(SCHEMA_APP_DATA,          "appdata"),
        Map.entry(SCHEMA_APPS,              "apps"));

    /** Default Hikari pool size per domain pool. */
    private static final int MAX_POOL_SIZE = 5;

    private final String jdbcUrl;
    /** Raw Hikari pools keyed by schema name. */
    private final Map<String, HikariDataSource> pools = new LinkedHashMap<>();
    /** Per-schema RLS-aware DataSource facades over {@link #pools}. */
    private final Map<String, DataSource> rlsPools = new LinkedHashMap<>();
    /**
     * Per-concern RLS DataSources keyed by the migration location
     * name ("main", "chat", "agents", ...). Exposed via
     * {@link PulseStore#concernDataSources()}.
     */
    private final Map<String, DataSource> byConcern = new LinkedHashMap<>();
    private volatile boolean closed;

    private final H2UserStore users;
    private final H2OrganizationStore organizations;
    private final H2AuditStore audit;
    private final H2KnowledgeStore knowledge;
    private final H2PairedDeviceStore pairedDevices;

    /**
     * Ordering: schemas are created first, then pools and migrations, then seeding. Seeding reads
     * both mainPool and byConcern, so it must stay after every openAndMigrate call.
     */
    private PostgresPulseStore(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
        try {
            // Pre-create every domain schema via the bootstrap pool
            // (closed before per-domain pools open), since per-schema
            // Flyway runs against a schema that must already exist.
            ensureSchemas();

            // The JDBC-based H2* store implementations are reused on
            // top of the Postgres DataSources.
            // The main domain backs both the user and organization stores.
            var mainPool = openAndMigrate(SCHEMA_MAIN);
            // The users and organizations stores share the main schema's DataSource.
            this.users         = new H2UserStore(mainPool);
            this.organizations = new H2OrganizationStore(mainPool);

            var auditPool = openAndMigrate(SCHEMA_AUDIT);
            this.audit = new H2AuditStore(auditPool);

            var remoteAccessPool = openAndMigrate(SCHEMA_REMOTE_ACCESS);
            this.pairedDevices = new H2PairedDeviceStore(remoteAccessPool);

            var knowledgePool = openAndMigrate(SCHEMA_KNOWLEDGE);
            this.knowledge = new H2KnowledgeStore(knowledgePool);

            // Run Flyway for the remaining per-domain schemas. No
            // store-level facades; the DataSources are exposed through
            // the accessors below.
            openAndMigrate(SCHEMA_CHAT);
            // Call order fixes the iteration order of the pools LinkedHashMap. health() checks
            // pools in this order, and detectVersion() uses the first one, main.
            openAndMigrate(SCHEMA_AGENTS);
            openAndMigrate(SCHEMA_PVSC_CONFIG);
            openAndMigrate(SCHEMA_GUARDIAN_RULES);
            openAndMigrate(SCHEMA_DLQ);
            openAndMigrate(SCHEMA_PIPELINES);
            openAndMigrate(SCHEMA_UPLOADS);
            openAndMigrate(SCHEMA_SCHEDULES);
            openAndMigrate(SCHEMA_JOURNEY_RUNS);
            openAndMigrate(SCHEMA_MCP_INSTALLS);
            openAndMigrate(SCHEMA_CONTENT_SOURCES);
            openAndMigrate(SCHEMA_APPROVALS);
            openAndMigrate(SCHEMA_PUBLISH_ANALYTICS);
            openAndMigrate(SCHEMA_RESONANCE);
            openAndMigrate(SCHEMA_AUTH);
            openAndMigrate(SCHEMA_APP_DATA);
            openAndMigrate(SCHEMA_APPS);

            // Seed the default organization and the canonical role rows.
            // Both run under an OrgContext scoped to bootstrap.
            OrgContext.scopedToBootstrap(() -> DefaultOrgBootstrap.run(mainPool, byConcern));
            // Seeds roles after the default organization step, in a separate bootstrap scope.
            OrgContext.scopedToBootstrap(() -> RoleBootstrap.ensureSeedRolesForAllOrgs(mainPool));
        } catch (RuntimeException | Error e) {
            // The store is never returned on failure, so release every pool opened so far.
            close();
            throw e;
        }
    }

    /** Open a fresh store rooted at {@code jdbcUrl}. */
    public static PostgresPulseStore open(String jdbcUrl) {
        // Checked here because redact() would otherwise fail on a null URL.
        Objects.requireNonNull(jdbcUrl, "jdbcUrl");
        // The URL is redacted before logging so a password query parameter is not written to the
        // log.
        log.info("opening PostgresPulseStore at {}", redact(jdbcUrl));
        return new PostgresPulseStore(jdbcUrl);
    }

    /** CREATE SCHEMA IF NOT EXISTS for each configured domain schema. */
    private void ensureSchemas() {
        // Resources close in reverse order: statement, connection, then the bootstrap pool. The
        // pool is therefore gone before any per-domain pool opens.
        try (var bootstrap = openBootstrapPool();
             var conn      = bootstrap.getConnection();
             var stmt      = conn.createStatement()) {
            // Schema names come only from the constants above, so the concatenation stays within
            // those values. Map.ofEntries gives no fixed order, which is fine because IF NOT
            // EXISTS makes each statement independent. The first SQLException stops the loop and
            // fails the whole store open.
            for (var schema : MIGRATION_LOCATIONS.keySet()) {
                stmt.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to create Pulse schemas in Postgres", e);
        }
    }

    /** Minimal 1-connection pool used only for schema bootstrap. */
    private HikariDataSource openBootstrapPool() {
        var cfg = new HikariConfig();
        cfg.setJdbcUrl(jdbcUrl);
        // One connection is enough because the schemas are created one after another on a single
        // statement.
        cfg.setMaximumPoolSize(1);
        cfg.setMinimumIdle(0);
        cfg.setConnectionTimeout(TimeUnit.SECONDS.toMillis(10));
        cfg.setPoolName("pulse-pg-bootstrap");
        // Unlike the schema pools, this short-lived pool registers no MBeans.
        cfg.setRegisterMbeans(false);
        return new HikariDataSource(cfg);
    }

    /**
     * Open a per-domain Hikari pool pinned to {@code schema} and
     * run Flyway migrations against it. Each migration set owns
     * {@code flyway_schema_history} in its own schema, isolating
     * versions per concern. The pool is wrapped in an
     * {@link RlsDataSource} and a {@link RetryingDataSource}; the
     * wrapper is registered under both the schema and the concern
     * name and returned.
     */
    private DataSource openAndMigrate(String schema) {
        var pool = openSchemaPool(schema);
        var location = MIGRATION_LOCATIONS.get(schema);
        // Any schema passed here needs a MIGRATION_LOCATIONS entry. That same map also drives
        // ensureSchemas().
        if (location == null) {
            throw new IllegalStateException("No migration location for schema " + schema);
        }

        // Flyway runs on the raw Hikari pool, not through the RLS and retry wrappers.
        Flyway.configure()
            .dataSource(pool)
            .schemas(schema)
            // Per-concern subfolder, not a scan across all migrations.
            .locations("classpath:db/migration/postgres/" + location)
            // Baseline schemas that have no Flyway history yet.
            .baselineOnMigrate(true)
            .baselineVersion("0")
            .load()
            .migrate();

        // Wrapping order is retry outermost, then RLS, then Hikari. This wrapper is the only
        // DataSource exposed to callers.
        var rlsAware = new RetryingDataSource(new RlsDataSource(pool));
        rlsPools.put(schema, rlsAware);
        // Location names are all distinct, so no concern entry overwrites another.
        byConcern.put(location, rlsAware);
        return rlsAware;
    }

    private HikariDataSource openSchemaPool(String schema) {
        var cfg = new HikariConfig();
        // Postgres JDBC accepts a `currentSchema` URL parameter
        // that sets the search_path for every connection in the
        // pool. Combined with Flyway's `.schemas(schema)` this
        // gives us per-domain isolation.
        cfg.setJdbcUrl(jdbcUrl + (jdbcUrl.contains("?") ? "&" : "?") + "currentSchema=" + schema);
        cfg.setMaximumPoolSize(MAX_POOL_SIZE);
        // With 21 pools, at least 21 idle connections are held and at most 21 × 5 = 105 can be
        // open.
        cfg.setMinimumIdle(1);
        cfg.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
        cfg.setConnectionTimeout(TimeUnit.SECONDS.toMillis(10));
        cfg.setPoolName("pulse-pg-" + schema);
        HikariPoolMetrics.configureJmx(cfg);
        var pool = new HikariDataSource(cfg);
        // The pool is registered before Flyway runs, so close() covers it even if migration later
        // throws.
        pools.put(schema, pool);
        return pool;
    }

    private static String redact(String jdbcUrl) {
        // Case-insensitive match that masks up to the next "&" or end of string, plus a
        // "//user:pass@" password. For example "user=a&password=x1&ssl=true" becomes
        // "user=a&password=***&ssl=true".
        return jdbcUrl.replaceAll("(?i)(password=)[^&]*", "$1***").replaceAll("(//[^/@\\s:]*:)[^/\\s]*@", "$1***@");
    }

    @Override public PairedDeviceStore pairedDevices() { return pairedDevices; }
    @Override public UserStore users() { return users; }
    @Override public OrganizationStore organizations() { return organizations; }
    @Override public AuditStore audit() { return audit; }
    @Override public KnowledgeStore knowledge() { return knowledge; }
    /**
     * Non-null for every schema opened in the constructor. The map is not cleared by close().
     */
    @Override public DataSource chatDataSource()      { return rlsPools.get(SCHEMA_CHAT); }
    @Override public DataSource agentDataSource()     { return rlsPools.get(SCHEMA_AGENTS); }
    @Override public DataSource pvscConfigDataSource() { return rlsPools.get(SCHEMA_PVSC_CONFIG); }
    @Override public DataSource guardianRulesDataSource() { return rlsPools.get(SCHEMA_GUARDIAN_RULES); }
    @Override public DataSource dlqDataSource()       { return rlsPools.get(SCHEMA_DLQ); }
    @Override public DataSource pipelineDataSource() { return rlsPools.get(SCHEMA_PIPELINES); }
    @Override public DataSource uploadsDataSource()  { return rlsPools.get(SCHEMA_UPLOADS); }
    @Override public DataSource scheduleDataSource() { return rlsPools.get(SCHEMA_SCHEDULES); }
    @Override public DataSource journeyRunsDataSource() { return rlsPools.get(SCHEMA_JOURNEY_RUNS); }
    @Override public DataSource mcpInstallsDataSource() { return rlsPools.get(SCHEMA_MCP_INSTALLS); }
    @Override public DataSource contentSourcesDataSource() { return rlsPools.get(SCHEMA_CONTENT_SOURCES); }
    @Override public DataSource approvalsDataSource() { return rlsPools.get(SCHEMA_APPROVALS); }
    @Override public DataSource publishAnalyticsDataSource() { return rlsPools.get(SCHEMA_PUBLISH_ANALYTICS); }
    @Override public DataSource resonanceDataSource() { return rlsPools.get(SCHEMA_RESONANCE); }
    @Override public DataSource authDataSource()     { return rlsPools.get(SCHEMA_AUTH); }
    @Override public DataSource appDataSource()      { return rlsPools.get(SCHEMA_APP_DATA); }
    @Override public DataSource appsDataSource()     { return rlsPools.get(SCHEMA_APPS); }

    /**
     * Multi-datasource manifest. Returns an unmodifiable view
     * keyed by concern name.
     */
    @Override
    public Map<String, DataSource> concernDataSources() {
        // This is a read-only view of byConcern, which is only filled during construction.
        return Collections.unmodifiableMap(byConcern);
    }

    /**
     * Schema snapshot. {@code backend} = postgresql;
     * {@code version} = result of {@code SELECT version()} on one
     * of the pools; {@code extra} is empty.
     */
    @Override
    public SchemaInfo schemaInfo() {
        return new SchemaInfo(
            "postgresql",
            detectVersion(),
            java.util.Map.of());
    }

    /**
     * Active healthcheck — borrows a connection from every
     * per-domain pool and validates it. Returns an unhealthy
     * status on the first failure, naming the offending pool's
     * schema.
     */
    @Override
    public synchronized PulseStore.HealthStatus health() {
        // closed is volatile so a close() on another thread is seen here before any closed pool is
        // touched.
        if (closed) return new PulseStore.HealthStatus(false, "store closed");
        for (var e : pools.entrySet()) {
            try (var conn = e.getValue().getConnection()) {
                // Each pool can block up to the 10-second connection timeout in getConnection,
                // plus a 1-second validation. The worst case therefore grows with the number of
                // pools.
                if (!conn.isValid(1)) {
                    return new PulseStore.HealthStatus(false,
                        "pool " + e.getKey() + " isValid=false");
                }
            } catch (SQLException ex) {
                return new PulseStore.HealthStatus(false,
                    "pool " + e.getKey() + " unreachable: " + ex.getMessage());
            }
        }
        // Healthy status carries an empty message.
        return new PulseStore.HealthStatus(true, "");
    }

    /** Borrow any pool and return the result of {@code SELECT version()}, or "" on failure. */
    private String detectVersion() {
        // The first entry is the main pool, the first one opened.
        var any = pools.values().iterator().next();
        try (var conn = any.getConnection();
             var st   = conn.createStatement();
             var rs   = st.executeQuery("SELECT version()")) {
            // Returns "" when no row comes back or any SQLException is raised.
            if (rs.next()) return rs.getString(1);
        } catch (SQLException ignored) {}
        return "";
    }

    @Override
    public synchronized void close() {
        // Set before closing the pools so health() reports "store closed" rather than probing
        // pools mid-shutdown.
        closed = true;
        for (var e : pools.entrySet()) {
            // Failures are logged per pool so one failing close does not leave the rest open.
            try { e.getValue().close(); }
            catch (RuntimeException rex) {
                log.warn("failed to close pool {}: {}", e.getKey(), rex.toString());
            }
        }
        // Clearing makes a second close() a no-op over an empty map.
        pools.clear();
    }
}
