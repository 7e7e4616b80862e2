package com.cydato.pulse.persistence.h2;

import com.cydato.pulse.persistence.HikariPoolMetrics;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.RetryingDataSource;
import com.cydato.pulse.persistence.SchemaInfo;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.persistence.stores.PairedDeviceStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.security.DefaultOrgBootstrap;
import com.cydato.pulse.security.rbac.RoleBootstrap;
import com.cydato.pulse.util.H2PathResolver;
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
 * H2 file-based implementation of {@link PulseStore}.
 *
 * <p><strong>Per-concern stores.</strong> Each logical concern
 * has its own H2 file, its own HikariCP pool, and its own Flyway history.
 *
 * <p><strong>DataSource facades.</strong> The {@code *DataSource()}
 * accessors on this class return thin {@link RetryingDataSource} facades
 * over the per-file HikariCP pools, not the pools themselves. The
 * underlying HikariCP instances are closed by {@link #close()}.
 *
 * <p><strong>Base path.</strong> Each pool gets the JDBC URL
 * {@code jdbc:h2:<basePath><suffix>}. The base path itself comes
 * from {@code H2PathResolver.resolve}.
 */
public final class H2PulseStore implements PulseStore {

    private static final Logger log = LoggerFactory.getLogger(H2PulseStore.class);

    // ---- per-concern file suffixes ----
    // Suffix is appended to basePath. Main is empty.
    static final String MAIN_SUFFIX               = "";
    static final String AUDIT_SUFFIX              = "-audit";
    static final String REMOTE_ACCESS_SUFFIX      = "-remote-access";
    static final String KNOWLEDGE_SUFFIX          = "-knowledge";
    static final String CHAT_SUFFIX               = "-chat";
    static final String AGENTS_SUFFIX             = "-agents";
    static final String PVSC_CONFIG_SUFFIX        = "-config-store";
    static final String GUARDIAN_RULES_SUFFIX     = "-guardian-rules";
    static final String DLQ_SUFFIX                = "-dlq";
    static final String PIPELINES_SUFFIX          = "-pipelines";
    static final String UPLOADS_SUFFIX            = "-uploads";
    static final String SCHEDULES_SUFFIX          = "-schedules";
    static final String JOURNEY_RUNS_SUFFIX       = "-journey-runs";
    static final String MCP_INSTALLS_SUFFIX       = "-mcp-installs";
    static final String CONTENT_SOURCES_SUFFIX    = "-content-sources";
    static final String APPROVALS_SUFFIX          = "-approvals";
    static final String PUBLISH_ANALYTICS_SUFFIX  = "-publish-analytics";
    static final String RESONANCE_SUFFIX          = "-resonance";
    static final String AUTH_SUFFIX               = "-auth";
    static final String APP_DATA_SUFFIX           = "-appdata";
    // Apps metadata store (Flyway folder db/migration/h2/apps).
    static final String APPS_SUFFIX               = "-apps";

    /**
     * DB_CLOSE_DELAY=-1 keeps each database open while the JVM lives, even when no connection is
     * held, and DB_CLOSE_ON_EXIT=FALSE leaves shutdown to close() rather than to H2's exit hook.
     * FILE_LOCK=NO turns off H2's file locking.
     */
    private static final String H2_FLAGS = ";DB_CLOSE_ON_EXIT=FALSE;DB_CLOSE_DELAY=-1;FILE_LOCK=NO";
    /**
     * Applies to each file separately. With 21 concerns that is up to 168 connections in all, and
     * at least 21 held idle.
     */
    private static final int MAX_POOL_SIZE = 8;

    private final String basePath;
    /**
     * Insertion order matters: main is put first, and detectH2Version reads the first value.
     * Suffixes must be unique, or a later pool replaces an earlier one here.
     */
    private final Map<String, HikariDataSource> pools = new LinkedHashMap<>();
    /** Caller-facing facades (one per pool). Mirrors {@link #pools} keyed by suffix. */
    private final Map<String, DataSource> facades = new LinkedHashMap<>();
    /**
     * Map keyed by per-concern name (e.g. "audit", "remote-access", "main").
     * Returned from {@link #concernDataSources()}. Each value is the same
     * facade returned from the per-concern {@code *DataSource()} accessor.
     */
    private final Map<String, DataSource> byConcern = new LinkedHashMap<>();
    /**
     * Written by close() and read by health() on any thread.
     */
    private volatile boolean closed;

    private final H2PairedDeviceStore pairedDevices;
    private final H2UserStore users;
    private final H2OrganizationStore organizations;
    private final H2AuditStore audit;
    private final H2KnowledgeStore knowledge;

    /**
     * Every migration runs here. An exception from Flyway or a pool aborts construction, so open()
     * either returns a fully migrated store or throws.
     */
    private H2PulseStore(String basePath) {
        this.basePath = basePath;

        // Main first — the user/org stores hang off it, and DefaultOrgBootstrap
        // needs it.
        DataSource mainPool = openAndMigrate(MAIN_SUFFIX, "main");
        this.users = new H2UserStore(mainPool);
        this.organizations = new H2OrganizationStore(mainPool);

        DataSource auditPool = openAndMigrate(AUDIT_SUFFIX, "audit");
        this.audit = new H2AuditStore(auditPool);

        DataSource remoteAccessPool = openAndMigrate(REMOTE_ACCESS_SUFFIX, "remote-access");
        this.pairedDevices = new H2PairedDeviceStore(remoteAccessPool);

        DataSource knowledgePool = openAndMigrate(KNOWLEDGE_SUFFIX, "knowledge");
        this.knowledge = new H2KnowledgeStore(knowledgePool);

        openAndMigrate(CHAT_SUFFIX, "chat");
        openAndMigrate(AGENTS_SUFFIX, "agents");
        openAndMigrate(PVSC_CONFIG_SUFFIX, "pvsc-config");
        openAndMigrate(GUARDIAN_RULES_SUFFIX, "guardian-rules");
        openAndMigrate(DLQ_SUFFIX, "dlq");
        openAndMigrate(PIPELINES_SUFFIX, "pipelines");
        openAndMigrate(UPLOADS_SUFFIX, "uploads");
        openAndMigrate(SCHEDULES_SUFFIX, "schedules");
        openAndMigrate(JOURNEY_RUNS_SUFFIX, "journey-runs");
        openAndMigrate(MCP_INSTALLS_SUFFIX, "mcp-installs");
        openAndMigrate(CONTENT_SOURCES_SUFFIX, "content-sources");
        openAndMigrate(APPROVALS_SUFFIX, "approvals");
        openAndMigrate(PUBLISH_ANALYTICS_SUFFIX, "publish-analytics");
        openAndMigrate(RESONANCE_SUFFIX, "resonance");
        openAndMigrate(AUTH_SUFFIX, "auth");
        openAndMigrate(APP_DATA_SUFFIX, "appdata");
        openAndMigrate(APPS_SUFFIX, "apps");

        // This runs after every concern is registered, so byConcern holds all 21 facades when it
        // is handed over.
        try {
            DefaultOrgBootstrap.run(mainPool, byConcern);
            // Seed the default system roles for every existing org.
            RoleBootstrap.ensureSeedRolesForAllOrgs(mainPool);
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Opens a Hikari pool at {@code basePath + suffix}, runs Flyway against
     * the {@code classpath:db/migration/h2/<concern>} folder, and registers
     * the result under {@link #pools} and the matching {@link #facades}
     * entry under {@link #byConcern}. Returns the facade for use as the
     * caller-facing DataSource (a thin {@link RetryingDataSource} wrapper
     * over the Hikari pool).
     */
    private DataSource openAndMigrate(String suffix, String location) {
        // The raw pool goes to Flyway. Only the retrying facade is given to callers.
        HikariDataSource pool;
        try {
            pool = openPool(suffix);
            pools.put(suffix, pool);
            // Baseline version 0 lets a file that already has tables but no Flyway history be
            // adopted, while every V1+ script still applies.
            Flyway.configure()
                    .dataSource(pool)
                    .locations("classpath:db/migration/h2/" + location)
                    .baselineOnMigrate(true)
                    .baselineVersion("0")
                    .load()
                    .migrate();
        } catch (RuntimeException ex) {
            close();
            throw ex;
        }
        DataSource facade = new RetryingDataSource(pool);
        facades.put(suffix, facade);
        // The location string is both the Flyway folder and the map key. "pvsc-config" is the key
        // here, although its file suffix is "-config-store".
        byConcern.put(location, facade);
        return facade;
    }

    /**
     * Opens (creating if absent) the H2 store at {@code <resolved-base-path>}.
     *
     * <p>{@code basePath} is resolved once via
     * {@link H2PathResolver#resolve(String)}.
     */
    public static H2PulseStore open(String basePath) {
        // Null fails fast here, before any path resolution or file access.
        Objects.requireNonNull(basePath, "basePath");
        String resolved = H2PathResolver.resolve(basePath);
        log.info("opening H2PulseStore at base path {} (resolved: {})", basePath, resolved);
        return new H2PulseStore(resolved);
    }

    private HikariDataSource openPool(String suffix) {
        HikariConfig cfg = new HikariConfig();
        // Example: basePath "/data/pulse" with "-audit" gives
        // jdbc:h2:/data/pulse-audit;DB_CLOSE_ON_EXIT=FALSE;... The main file is "/data/pulse"
        // itself.
        cfg.setJdbcUrl("jdbc:h2:" + basePath + suffix + H2_FLAGS);
        cfg.setUsername("sa");
        cfg.setPassword("");
        cfg.setDriverClassName("org.h2.Driver");
        cfg.setMaximumPoolSize(MAX_POOL_SIZE);
        // One connection per file stays open while idle, on top of the effect of DB_CLOSE_DELAY.
        cfg.setMinimumIdle(1);
        cfg.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
        cfg.setConnectionTimeout(TimeUnit.SECONDS.toMillis(10));
        // "" becomes "pulse-h2-main" and "-audit" becomes "pulse-h2-audit". Names stay unique
        // because suffixes are unique.
        cfg.setPoolName("pulse-h2" + (suffix.isEmpty() ? "-main" : suffix));
        // Export HikariCP pool metrics via JMX. See HikariPoolMetrics.
        HikariPoolMetrics.configureJmx(cfg);
        return new HikariDataSource(cfg);
    }

    @Override
    public PairedDeviceStore pairedDevices() {
        return pairedDevices;
    }

    @Override
    public UserStore users() {
        return users;
    }

    @Override
    public OrganizationStore organizations() {
        return organizations;
    }

    @Override
    public AuditStore audit() {
        return audit;
    }

    @Override
    public KnowledgeStore knowledge() {
        return knowledge;
    }

    @Override
    public DataSource chatDataSource() {
        return facades.get(CHAT_SUFFIX);
    }

    @Override
    public DataSource agentDataSource() {
        return facades.get(AGENTS_SUFFIX);
    }

    @Override
    public DataSource pvscConfigDataSource() {
        return facades.get(PVSC_CONFIG_SUFFIX);
    }

    @Override
    public DataSource guardianRulesDataSource() {
        return facades.get(GUARDIAN_RULES_SUFFIX);
    }

    @Override
    public DataSource dlqDataSource() {
        return facades.get(DLQ_SUFFIX);
    }

    @Override
    public DataSource pipelineDataSource() {
        return facades.get(PIPELINES_SUFFIX);
    }

    @Override
    public DataSource uploadsDataSource() {
        return facades.get(UPLOADS_SUFFIX);
    }

    @Override
    public DataSource scheduleDataSource() {
        return facades.get(SCHEDULES_SUFFIX);
    }

    @Override
    public DataSource journeyRunsDataSource() {
        return facades.get(JOURNEY_RUNS_SUFFIX);
    }

    @Override
    public DataSource mcpInstallsDataSource() {
        return facades.get(MCP_INSTALLS_SUFFIX);
    }

    @Override
    public DataSource contentSourcesDataSource() {
        return facades.get(CONTENT_SOURCES_SUFFIX);
    }

    @Override
    public DataSource approvalsDataSource() {
        return facades.get(APPROVALS_SUFFIX);
    }

    @Override
    public DataSource publishAnalyticsDataSource() {
        return facades.get(PUBLISH_ANALYTICS_SUFFIX);
    }

    @Override
    public DataSource resonanceDataSource() {
        return facades.get(RESONANCE_SUFFIX);
    }

    @Override
    public DataSource authDataSource() {
        return facades.get(AUTH_SUFFIX);
    }

    @Override
    public DataSource appDataSource() {
        return facades.get(APP_DATA_SUFFIX);
    }

    @Override
    public DataSource appsDataSource() {
        return facades.get(APPS_SUFFIX);
    }

    @Override
    public Map<String, DataSource> concernDataSources() {
        return Collections.unmodifiableMap(byConcern);
    }

    /**
     * Idle-only eviction across all per-concern pools.
     *
     * <p>For each open HikariCP pool: read the idle count via the pool MXBean,
     * then call {@code MXBean.softEvictConnections()}. Failures on a single
     * pool are logged and skipped. The logged total is an approximation
     * based on the idle counts read before eviction.
     */
    @Override
    public synchronized void evictIdleConnections() {
        int totalEvicted = 0;
        for (Map.Entry<String, HikariDataSource> e : pools.entrySet()) {
            HikariDataSource pool = e.getValue();
            // Skips closed pools. After close() the map is empty, so the loop does nothing.
            if (pool == null || pool.isClosed()) continue;
            try {
                int beforeIdle = pool.getHikariPoolMXBean().getIdleConnections();
                // Hikari also marks in-use connections, so they are dropped when returned rather
                // than interrupted now.
                pool.getHikariPoolMXBean().softEvictConnections();
                totalEvicted += beforeIdle;
            } catch (RuntimeException ex) {
                log.warn("evictIdleConnections: pool '{}' threw {} — skipping", e.getKey(), ex.getClass().getSimpleName());
            }
        }
        // The pool count includes any pools skipped above.
        log.info("evictIdleConnections: soft-evicted ~{} idle connections across {} pools",
                totalEvicted, pools.size());
    }

    @Override
    public SchemaInfo schemaInfo() {
        // Reports the H2 engine version; no per-concern details are included.
        return new SchemaInfo("h2", detectH2Version(), Map.of());
    }

    @Override
    public synchronized HealthStatus health() {
        // Checked first so a closed store reports itself without borrowing from closed pools.
        if (closed) {
            return new HealthStatus(false, "store closed");
        }
        for (Map.Entry<String, HikariDataSource> e : pools.entrySet()) {
            // The leading dash is stripped: "-audit" gives "audit", and "-config-store" gives
            // "config-store", not the concern key "pvsc-config".
            String poolName = e.getKey().isEmpty() ? "main" : e.getKey().substring(1);
            // This borrows a real connection and can wait up to the 10 s connection timeout. A
            // timeout shows up as "unreachable". The first failing pool ends the check, so later
            // pools go unprobed.
            try (Connection conn = e.getValue().getConnection()) {
                if (!conn.isValid(1)) {
                    return new HealthStatus(false, "pool " + poolName + " isValid=false");
                }
            } catch (SQLException ex) {
                return new HealthStatus(false, "pool " + poolName + " unreachable: " + ex.getMessage());
            }
        }
        return new HealthStatus(true, "");
    }

    /**
     * The pools map must be non-empty. After close() has cleared it, iterator().next() throws
     * NoSuchElementException.
     */
    private String detectH2Version() {
        // The first registered pool is the MAIN pool.
        HikariDataSource ds = pools.values().iterator().next();
        try (Connection conn = ds.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT H2VERSION()")) {
            if (rs.next()) return "H2 " + rs.getString(1);
        } catch (SQLException ignored) {
            // swallow — version detection is best-effort
        }
        return "";
    }

    @Override
    public synchronized void close() {
        // Set before the pools close, so health() stops probing at once.
        closed = true;
        // Close every per-concern HikariCP pool. The facades in {@link #facades}
        // wrap these pools and are not closed separately.
        for (Map.Entry<String, HikariDataSource> e : pools.entrySet()) {
            // DB_CLOSE_ON_EXIT=FALSE leaves closing the database file to this call: SHUTDOWN
            // writes every committed change to the file before the pool goes. Handing the
            // connection back after SHUTDOWN reports the database closed, so that is only logged.
            try (Connection conn = e.getValue().getConnection(); Statement st = conn.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException | RuntimeException ex) {
                log.debug("H2 SHUTDOWN for {} returned: {}", e.getKey(), ex.toString());
            }
            try {
                e.getValue().close();
            } catch (RuntimeException rex) {
                log.warn("failed to close pool {}: {}", e.getKey(), rex.toString());
            }
        }
        // A second close() finds nothing to close. The facades and byConcern are kept and still
        // wrap the closed pools.
        pools.clear();
    }
}
