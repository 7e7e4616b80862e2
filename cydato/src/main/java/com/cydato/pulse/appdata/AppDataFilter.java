package com.cydato.pulse.appdata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small query descriptor for {@link AppDataStore#query(String, String,
 * AppDataFilter)}: simple field equality filters on dot-separated JSON paths,
 * ordering, and paging.
 */
public final class AppDataFilter {

    /**
     * Insertion-ordered; a second where() on the same path replaces its value. A null value never
     * matches, because the stored text is compared with equals.
     */
    private final Map<String, String> where = new LinkedHashMap<>();
    private String orderBy = "updated_at";
    private boolean descending = true;
    private int limit = 100;
    private int offset = 0;

    /** Require {@code path == value} (dot-separated path into the JSON document). */
    public AppDataFilter where(String path, String value) {
        if (path != null && !path.isBlank()) where.put(path, value);
        return this;
    }

    /** Order by {@code created_at} | {@code updated_at} | {@code id} | a doc path. */
    public AppDataFilter orderBy(String field, boolean descending) {
        // A blank field keeps the current order field, but the direction is still applied.
        if (field != null && !field.isBlank()) this.orderBy = field;
        this.descending = descending;
        return this;
    }

    public AppDataFilter limit(int limit) {
        // Clamped to 1..1000. For example, limit(0) gives 1 and limit(5000) gives 1000.
        this.limit = Math.max(1, Math.min(1000, limit));
        return this;
    }

    public AppDataFilter offset(int offset) {
        // Negative offsets become 0.
        this.offset = Math.max(0, offset);
        return this;
    }

    public Map<String, String> whereClauses() {
        return where;
    }

    public String orderField() {
        return orderBy;
    }

    public boolean isDescending() {
        return descending;
    }

    public int limitValue() {
        return limit;
    }

    public int offsetValue() {
        return offset;
    }
}
