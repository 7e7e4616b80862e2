/*
 * Builds H2 upsert SQL as a MERGE INTO statement with the columns (keys first, then values), a KEY
 * clause that repeats the key columns, and one placeholder per column. The shared INSTANCE reports
 * backend "h2", and accepts claims any JDBC product name containing "h2" in any case.
 */
package com.cydato.pulse.persistence;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Dialect for H2.
 *
 * <p>Upserts are produced as a {@code MERGE INTO ... KEY (...) VALUES (...)}
 * statement.
 */
public final class H2Dialect implements SqlDialect {

    /** Shared instance — dialects are stateless. */
    public static final H2Dialect INSTANCE = new H2Dialect();

    @Override
    public String upsert(String table, List<String> keyColumns, List<String> valueColumns) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(keyColumns, "keyColumns");
        Objects.requireNonNull(valueColumns, "valueColumns");
        // With no key columns, the KEY clause would be written with nothing inside its
        // parentheses.
        if (keyColumns.isEmpty()) {
            throw new IllegalArgumentException("keyColumns must not be empty");
        }
        // One placeholder per column. For table t, keys [id] and values [name, age], this gives
        // MERGE INTO t (id, name, age) KEY (id) VALUES (?, ?, ?).
        var total = keyColumns.size() + valueColumns.size();
        var sql = new StringBuilder("MERGE INTO ")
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
        // A separator can always go first here because at least one key column has already been
        // written.
        for (var v : valueColumns) {
            sql.append(", ").append(v);
        }
        sql.append(") KEY (");
        first = true;
        for (var k : keyColumns) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(k);
            first = false;
        }
        sql.append(") VALUES (");
        for (var i = 0; i < total; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('?');
        }
        sql.append(')');
        return sql.toString();
    }

    @Override
    public String backend() {
        return "h2";
    }

    @Override
    public boolean accepts(String databaseProductName) {
        // A null name yields false, and Locale.ROOT keeps the lowercasing independent of the
        // default locale.
        return databaseProductName != null
            && databaseProductName.toLowerCase(Locale.ROOT).contains("h2");
    }
}
