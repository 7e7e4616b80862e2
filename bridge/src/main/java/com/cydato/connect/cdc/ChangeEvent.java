package com.cydato.connect.cdc;

import java.util.Map;

/**
 * One captured row change: the operation, the schema-qualified table, the row
 * before and after (either may be null), its primary-key values and when it happened.
 */
public record ChangeEvent(
        Operation operation,
        String qualifiedTable,
        Map<String, Object> before,
        Map<String, Object> after,
        Map<String, Object> key,
        long timestampMs) {

    /** Kind of change; SNAPSHOT marks a row read by the initial full-table scan. */
    public enum Operation { INSERT, UPDATE, DELETE, SNAPSHOT }
}
