package com.cydato.pulse.appdata;

/**
 * A single managed-store record as returned to callers: the coordinates
 * {@code (app, collection, id)}, the opaque JSON {@code doc}, and the
 * per-record optimistic-concurrency {@code version}.
 */
public record AppRecord(String app, String collection, String id, String doc, long version,
                        String createdAt, String updatedAt) {
}
