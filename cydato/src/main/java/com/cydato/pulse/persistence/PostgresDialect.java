/*
 * Builds PostgreSQL upsert SQL as an INSERT with key columns then value columns, one placeholder
 * each, followed by an ON CONFLICT clause on the key columns. That clause either refreshes every
 * value column from the rejected row or does nothing when there are no value columns. The shared
 * INSTANCE reports backend "postgresql", and accepts claims any product name containing "postgres"
 * in any case.
 */
package com.cydato.pulse.persistence;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Dialect for PostgreSQL.
 *
 * <p>Upserts use Postgres' {@code ON CONFLICT (col) DO UPDATE SET ...}
 * clause, or {@code DO NOTHING} when there are no value columns.
 */
public final class PostgresDialect implements SqlDialect {

    /** Shared instance — dialects are stateless. */
    public static final PostgresDialect INSTANCE = new PostgresDialect();

    @Override
    public String upsert(String table, List<String> keyColumns, List<String> valueColumns) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(keyColumns, "keyColumns");
        Objects.requireNonNull(valueColumns, "valueColumns");
        if (keyColumns.isEmpty()) {
            throw new IllegalArgumentException("keyColumns must not be empty");
        }
        // For table t, keys [id] and values [name], the result is INSERT INTO t (id, name) VALUES
        // (?, ?) ON CONFLICT (id) DO UPDATE SET name = EXCLUDED.name.
        var total = keyColumns.size() + valueColumns.size();
        var sql = new StringBuilder("INSERT INTO ")
            .append(table)
            .append(" (");
        var first = true;
        for (var k : keyColumns) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(k);
            first = false;
        }
        // At least one key column precedes these, so each value column can take a leading
        // separator.
        for (var v : valueColumns) {
            sql.append(", ").append(v);
        }
        sql.append(") VALUES (");
        for (var i = 0; i < total; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('?');
        }
        sql.append(") ON CONFLICT (");
        first = true;
        for (var k : keyColumns) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(k);
            first = false;
        }
        sql.append(')');
        // With no value columns there is nothing to assign, so an existing row is left unchanged.
        if (valueColumns.isEmpty()) {
            sql.append(" DO NOTHING");
        } else {
            sql.append(" DO UPDATE SET ");
            first = true;
            for (var v : valueColumns) {
                if (!first) {
                    sql.append(", ");
                }
                // EXCLUDED names the row that was proposed for insertion, so the stored row takes
                // the new values.
                sql.append(v).append(" = EXCLUDED.").append(v);
                first = false;
            }
        }
        return sql.toString();
    }

    @Override
    public String backend() {
        return "postgresql";
    }

    @Override
    public boolean accepts(String databaseProductName) {
        // A product name such as "PostgreSQL" matches after lowercasing, and a null name yields
        // false.
        return databaseProductName != null
            && databaseProductName.toLowerCase(Locale.ROOT).contains("postgres");
    }
}
