/*
 * Runs query, insert and count operations, named in an input map, against tables held in memory
 * and keyed by table name. execute reads and checks the operation and table strings, sends the
 * request to a private helper, and wraps the helper's return value or thrown exception in a
 * ToolResult with the elapsed time. A table comes into being on its first insert, or is replaced
 * whole by loadData, and both paths store a CopyOnWriteArrayList in a concurrent map.
 */
package com.cydato.mcp.connector;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.tool.Tool;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic database query adapter.
 * Supports operations against an in-memory data store.
 *
 * Input schema:
 * {
 *   "operation": "query" | "insert" | "count",
 *   "table": "users",
 *   "filters": { "status": "active" },
 *   "data": { ... }
 * }
 */
public class DatabaseConnector implements Tool {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConnector.class);

    private final String name;
    private final String description;
    private final Map<String, List<Map<String, Object>>> tables; // In-memory tables

    public DatabaseConnector(String name, String description, String jdbcUrl) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("DatabaseConnector name must not be null or blank");
        }
        this.name = name;
        this.description = description != null ? description : "";
        this.tables = new ConcurrentHashMap<>();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ToolResult execute(Map<String, Object> input) {
        Instant start = Instant.now();

        String operation;
        String table;
        try {
            operation = extractString(input, "operation", "query");
            table = extractString(input, "table", null);
        } catch (IllegalArgumentException e) {
            // A wrongly typed parameter, such as "table": 5, fails before any work is done, so the
            // reported duration is zero.
            return ToolResult.failure(name, e.getMessage(), Duration.ZERO);
        }

        if (table == null || table.isBlank()) {
            return ToolResult.failure(name, "Missing required parameter: 'table'", Duration.ZERO);
        }

        try {
            Object result = switch (operation) {
                case "query" -> queryTable(table, input);
                case "insert" -> insertRow(table, input);
                case "count" -> countRows(table);
                // Throwing here rather than returning sends unknown operations through the same
                // logged failure path, with elapsed time.
                default -> throw new IllegalArgumentException("Unknown operation: " + operation);
            };

            Duration elapsed = Duration.between(start, Instant.now());
            return ToolResult.success(name, result, elapsed);

        } catch (Exception e) {
            Duration elapsed = Duration.between(start, Instant.now());
            log.error("Database operation '{}' failed on table '{}' for tool '{}'",
                    operation, table, name, e);
            return ToolResult.failure(name,
                    "DB error on table '%s' (operation=%s): %s"
                            .formatted(table, operation, e.getMessage()), elapsed);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> queryTable(String table, Map<String, Object> input) {
        // An unknown table reads as empty rather than as an error, and with no filters the stored
        // list itself is returned.
        List<Map<String, Object>> rows = tables.getOrDefault(table, List.of());

        Object filtersRaw = input.get("filters");
        if (filtersRaw == null) {
            return rows;
        }
        if (!(filtersRaw instanceof Map<?, ?> filtersMap)) {
            throw new IllegalArgumentException(
                    "Parameter 'filters' must be a Map, got: " + filtersRaw.getClass().getSimpleName());
        }

        Map<String, Object> filters = (Map<String, Object>) filtersMap;
        if (filters.isEmpty()) {
            return rows;
        }

        // A row is kept only if every filter equals its value under Objects.equals, so the
        // comparison is type-sensitive (Integer 1 does not match Long 1), and {"status": null}
        // matches rows that lack status.
        return rows.stream()
                .filter(row -> filters.entrySet().stream()
                        .allMatch(f -> Objects.equals(row.get(f.getKey()), f.getValue())))
                .toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> insertRow(String table, Map<String, Object> input) {
        Object dataRaw = input.get("data");
        if (dataRaw == null) {
            throw new IllegalArgumentException(
                    "Missing required parameter: 'data' for insert operation");
        }
        if (!(dataRaw instanceof Map<?, ?> dataMap)) {
            throw new IllegalArgumentException(
                    "Parameter 'data' must be a Map, got: " + dataRaw.getClass().getSimpleName());
        }

        Map<String, Object> row = (Map<String, Object>) dataMap;
        // computeIfAbsent creates the list atomically, so two first inserts into a new table
        // cannot each create a list and lose a row.
        tables.computeIfAbsent(table, k -> new CopyOnWriteArrayList<>()).add(row);
        return Map.of("inserted", true, "table", table);
    }

    private int countRows(String table) {
        return tables.getOrDefault(table, List.of()).size();
    }

    /**
     * Pre-load data for testing/demo.
     */
    public void loadData(String table, List<Map<String, Object>> rows) {
        // Replaces any rows already held; copying means later changes to the caller's list do not
        // reach the table.
        tables.put(table, new CopyOnWriteArrayList<>(rows));
    }

    private String extractString(Map<String, Object> input, String key, String defaultValue) {
        if (input == null) return defaultValue;
        Object raw = input.get(key);
        // An absent key yields the default, while a key present with a null value yields null.
        if (raw == null) return input.containsKey(key) ? null : defaultValue;
        if (raw instanceof String s) return s;
        throw new IllegalArgumentException(
                "Parameter '%s' must be a String, got: %s".formatted(key, raw.getClass().getSimpleName()));
    }
}
