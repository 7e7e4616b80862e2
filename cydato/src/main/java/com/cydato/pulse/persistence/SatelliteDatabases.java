package com.cydato.pulse.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver that turns a concern name ({@code "workspaces"},
 * {@code "trajectories"}, …) into a {@link Connection}. The storage layout is:
 *
 * <ul>
 *   <li><b>H2</b> — each concern gets its own H2 database at
 *       {@code <pulseDbUrl>-<concern>}.</li>
 *   <li><b>Postgres</b> — each concern gets its own Postgres schema
 *       ({@code pulse_<concern>}) inside the same database, migrated by
 *       Flyway from {@code db/migration/postgres/<concern>}.</li>
 * </ul>
 *
 * <p>Caching: each concern's connection is opened lazily and memoized.
 * {@link #close()} closes every connection the resolver opened.
 */
public final class SatelliteDatabases implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SatelliteDatabases.class);

    /** Stable concern name for the event log database. */
    public static final String CONCERN_EVENTS = "events";

    /** Stable concern name for the cost rollup database. */
    public static final String CONCERN_COST = "cost";

    /** Stable concern name for the trajectory log database. */
    public static final String CONCERN_TRAJECTORIES = "trajectories";

    /** Stable concern name for the credential-vault database. */
    public static final String CONCERN_CREDENTIAL_VAULT = "credential-vault";

    /** Stable concern name for the workspaces database. */
    public static final String CONCERN_WORKSPACES = "workspaces";

    private final String pulseDbUrl;
    private final boolean postgres;
    /**
     * LinkedHashMap makes close() run in opening order. Access is unsynchronized, so the resolver
     * is meant to be used from one thread at a time.
     */
    private final Map<String, Connection> open = new LinkedHashMap<>();

    private SatelliteDatabases(String pulseDbUrl) {
        this.pulseDbUrl = pulseDbUrl;
        // The prefix match is case-sensitive, and a null URL selects H2.
        this.postgres = pulseDbUrl != null && pulseDbUrl.startsWith("jdbc:postgresql:");
    }

    /**
     * Build a satellite-database resolver rooted at the supplied Pulse
     * application database URL. A URL starting with
     * {@code jdbc:postgresql:} selects Postgres; anything else is treated
     * as an H2 base path.
     *
     * @param pulseDbUrl the central-schema URL
     * @return resolver, never {@code null}
     */
    public static SatelliteDatabases forPulseDbUrl(String pulseDbUrl) {
        return new SatelliteDatabases(pulseDbUrl);
    }

    /** Whether the resolver was constructed against a Postgres URL. */
    public boolean isPostgres() {
        return postgres;
    }

    /**
     * Resolve a connection for the supplied concern. Idempotent within
     * the resolver's lifetime; the resolver owns the connection and
     * closes it on {@link #close()}.
     *
     * @param concern one of {@link #CONCERN_EVENTS},
     *                {@link #CONCERN_COST},
     *                {@link #CONCERN_TRAJECTORIES},
     *                {@link #CONCERN_CREDENTIAL_VAULT}, or
     *                {@link #CONCERN_WORKSPACES}
     * @return an open connection
     */
    public Connection connection(String concern) {
        // Memoized connections are returned as they are, without checking whether a caller closed
        // them.
        var existing = open.get(concern);
        if (existing != null) {
            return existing;
        }
        Connection conn;
        if (postgres) {
            conn = openPostgres(concern);
        } else {
            conn = openH2(concern);
        }
        // A connection is cached only after it opened successfully. A failed open throws, caches
        // nothing, and is retried on the next call.
        open.put(concern, conn);
        return conn;
    }

    // ----- internals -------------------------------------------------

    private Connection openH2(String concern) {
        // Base path plus concern: "./data/pulse" with "cost" gives jdbc:h2:./data/pulse-cost.
        // DB_CLOSE_DELAY=-1 keeps the database alive for the JVM's lifetime, and
        // DB_CLOSE_ON_EXIT=FALSE turns off H2's shutdown hook.
        var url = "jdbc:h2:" + pulseDbUrl + "-" + concern
            + ";DB_CLOSE_ON_EXIT=FALSE"
            + ";DB_CLOSE_DELAY=-1"
            + ";FILE_LOCK=NO";
        try {
            return DriverManager.getConnection(url, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(
                "Failed to open H2 satellite database '" + concern + "'", e);
        }
    }

    private Connection openPostgres(String concern) {
        // Hyphens are not allowed in unquoted identifiers, so "credential-vault" becomes
        // pulse_credential_vault.
        var schema = "pulse_" + concern.replace('-', '_');
        // A short-lived bootstrap connection that is used only to create the schema and then
        // closed.
        try (Connection boot = DriverManager.getConnection(pulseDbUrl);
             Statement st = boot.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        } catch (SQLException e) {
            throw new IllegalStateException(
                "Failed to create Postgres schema " + schema, e);
        }
        // Reuse the same physical database, but pin this connection and the
        // concern migrations to their Pulse-owned schema.
        var schemaUrl = pulseDbUrl + (pulseDbUrl.contains("?") ? "&" : "?")
            + "currentSchema=" + schema;
        // A URL without '?' gets "?currentSchema=pulse_cost"; one that already has parameters gets
        // "&currentSchema=pulse_cost".
        try {
            // User and password are null, so credentials have to come from the URL.
            // baselineOnMigrate at version 0 lets a non-empty schema without a history table still
            // receive every migration above 0.
            var flyway = Flyway.configure()
                .dataSource(schemaUrl, null, null)
                .schemas(schema)
                .locations("classpath:db/migration/postgres/" + concern)
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .load();
            // Migration finishes before the connection is handed out, so callers always see the
            // migrated schema.
            flyway.migrate();
        } catch (RuntimeException e) {
            throw new IllegalStateException(
                "Flyway migration failed for satellite concern '" + concern
                    + "' (schema " + schema + ")", e);
        }
        try {
            var conn = DriverManager.getConnection(schemaUrl);
            log.info("Satellite concern '{}' routed to Postgres schema {}", concern, schema);
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(
                "Failed to open Postgres connection for schema " + schema, e);
        }
    }

    @Override
    public void close() {
        // A close failure is logged and the loop continues. The map is then cleared, so a later
        // connection() call opens a new connection.
        for (var e : open.entrySet()) {
            // On H2, DB_CLOSE_ON_EXIT=FALSE leaves closing the database file to this call.
            if (!postgres) {
                try (Statement st = e.getValue().createStatement()) {
                    st.execute("SHUTDOWN");
                } catch (SQLException ex) {
                    log.debug("H2 SHUTDOWN for satellite '{}' returned: {}", e.getKey(), ex.getMessage());
                }
            }
            try {
                e.getValue().close();
            } catch (SQLException ex) {
                log.warn("Failed to close satellite connection '{}': {}", e.getKey(), ex.getMessage());
            }
        }
        open.clear();
    }
}
