package com.cydato.connect.cdc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of a CDC connector, parsed from the loose {@code cdc.*} properties.
 * A process-wide JDBC URL override (set by the embedding host) replaces the URL
 * built from database type, host, port and name; a copy made by
 * {@link #withJdbcUrlOverride} carries its own URL, which comes first.
 */
public final class CdcConnectorConfig {

    private static volatile String jdbcUrlOverride;

    private final String name;
    private final String databaseType;
    private final String hostname;
    private final int port;
    private final String database;
    private final String user;
    private final String password;
    private final List<String> tables;
    private final String mode;
    private final boolean snapshotEnabled;
    private final long pollIntervalMs;
    private final int chunkSize;
    private final String incrementingColumn;
    private final String timestampColumn;
    /** The settings this config was parsed from, so {@link #withJdbcUrlOverride} can parse a copy. */
    private final Map<String, String> props;
    /** JDBC URL of this config alone; set only on a copy made by {@link #withJdbcUrlOverride}. */
    private String ownJdbcUrl;

    private CdcConnectorConfig(Map<String, String> p) {
        props = new HashMap<>(p);
        name = p.getOrDefault("cdc.connector.name", "cdc");
        databaseType = p.getOrDefault("cdc.database.type", "postgresql");
        hostname = p.getOrDefault("cdc.database.hostname", "localhost");
        port = Integer.parseInt(p.getOrDefault("cdc.database.port", databaseType.equals("mysql") ? "3306" : "5432"));
        database = p.get("cdc.database.name");
        user = p.get("cdc.database.user");
        String pw = p.get("cdc.database.password");
        password = pw != null ? pw : System.getenv("CDC_DB_PASSWORD");
        String t = p.get("cdc.tables");
        tables = t == null ? List.of() : Arrays.stream(t.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        if (tables.isEmpty()) throw new IllegalArgumentException("CDC: 'cdc.tables' is required");
        mode = p.getOrDefault("cdc.mode", "timestamp");
        if (!List.of("incrementing", "timestamp", "hybrid").contains(mode)) {
            throw new IllegalArgumentException("CDC: unknown cdc.mode '" + mode + "'");
        }
        snapshotEnabled = Boolean.parseBoolean(p.getOrDefault("cdc.snapshot.enabled", "true"));
        pollIntervalMs = Long.parseLong(p.getOrDefault("cdc.poll.interval.ms", "1000"));
        chunkSize = Integer.parseInt(p.getOrDefault("cdc.chunk.size", "500"));
        incrementingColumn = p.getOrDefault("cdc.incrementing.column", "id");
        timestampColumn = p.getOrDefault("cdc.timestamp.column", "updated_at");
    }

    public static CdcConnectorConfig from(Map<String, String> props) {
        return new CdcConnectorConfig(props);
    }

    /** Sets (or, with null, clears) the JDBC URL used instead of the one built from the settings. */
    public static void setJdbcUrlOverride(String url) {
        jdbcUrlOverride = url;
    }

    /** A copy of this config that uses {@code url} as its JDBC URL; other configs are untouched. */
    public CdcConnectorConfig withJdbcUrlOverride(String url) {
        CdcConnectorConfig copy = new CdcConnectorConfig(props);
        copy.ownJdbcUrl = url;
        return copy;
    }

    public String jdbcUrl() {
        String override = ownJdbcUrl != null ? ownJdbcUrl : jdbcUrlOverride;
        if (override != null) return override;
        if (database == null) throw new IllegalArgumentException("CDC: 'cdc.database.name' is required");
        return switch (databaseType) {
            case "postgresql" -> "jdbc:postgresql://" + hostname + ":" + port + "/" + database;
            case "mysql" -> "jdbc:mysql://" + hostname + ":" + port + "/" + database;
            case "h2" -> "jdbc:h2:" + database;
            default -> throw new IllegalArgumentException("CDC: unknown cdc.database.type '" + databaseType + "'");
        };
    }

    public String name() { return name; }
    public String user() { return user; }
    public String password() { return password; }
    public List<String> tables() { return tables; }
    public String mode() { return mode; }
    public boolean snapshotEnabled() { return snapshotEnabled; }
    public long pollIntervalMs() { return pollIntervalMs; }
    public int chunkSize() { return chunkSize; }
    public String incrementingColumn() { return incrementingColumn; }
    public String timestampColumn() { return timestampColumn; }
}
