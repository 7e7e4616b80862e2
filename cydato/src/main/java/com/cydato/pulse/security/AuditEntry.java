package com.cydato.pulse.security;

/**
 * An immutable audit log entry.
 */
public record AuditEntry(
        String id,
        String userId,
        String action,
        String resource,
        boolean success,
        String timestamp,
        String detail
) {
    /** Constructor for an entry without a detail. */
    public AuditEntry(String id, String userId, String action, String resource, boolean success, String timestamp) {
        // Leaves detail null, which is the same value stored for a record made without a detail.
        this(id, userId, action, resource, success, timestamp, null);
    }
}
