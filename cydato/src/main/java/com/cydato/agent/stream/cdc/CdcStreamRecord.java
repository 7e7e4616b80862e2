package com.cydato.agent.stream.cdc;

import java.util.Map;

/** One row change from a change-data-capture feed: the row image before and after. */
public record CdcStreamRecord(Op op, String table, String key, Map<String, Object> before,
                              Map<String, Object> after, long timestampMs) {

    public enum Op { INSERT, UPDATE, DELETE }
}
