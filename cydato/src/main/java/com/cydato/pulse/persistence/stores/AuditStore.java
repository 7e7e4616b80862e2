package com.cydato.pulse.persistence.stores;

import com.cydato.pulse.security.AuditEntry;

/**
 * Persistent audit trail store.
 */
public interface AuditStore {
    /**
     * Records an access decision; the details overload below carries extra free text alongside the
     * same four fields.
     */
    void record(String actor, String action, String resource, boolean allowed);
    void record(String actor, String action, String resource, boolean allowed, String details);
    java.util.List<AuditEntry> getRecent(int limit);
    java.util.List<AuditEntry> getByResource(String resource, int limit);

    java.util.List<AuditEntry> getByActionPrefix(String actionPrefix, int limit);

    /**
     * Register a live listener for newly recorded entries. The returned
     * {@link AutoCloseable} unregisters the listener when closed. The default
     * implementation does not support live-push and returns a no-op closeable,
     * so callers must tolerate that (and fall back to polling via
     * {@link #getRecent}).
     */
    default AutoCloseable addLiveListener(java.util.function.Consumer<AuditEntry> listener) {
        return () -> {};
    }

    // ────────────────────────────────────────────────────────────────────
    // Sensitive-field redaction helpers
    // ────────────────────────────────────────────────────────────────────

    /**
     * If the value should not be exposed verbatim in audit logs,
     * this returns a masked version. Call before storing/returning any state
     * field that may contain credentials, tokens, or API keys.
     *
     * @param fieldName  the name of the field being logged
     * @param value      the raw value
     * @return           "********" if sensitive; otherwise the value, with a null value
     *                   rendered as "null" for a null field name and as "" otherwise
     */
    static String redactSensitive(String fieldName, String value) {
        // A null field name bypasses the sensitivity check entirely: the value passes through
        // unmasked, and a null value comes back as the text "null".
        if (fieldName == null) return value == null ? "null" : value;
        // Non-sensitive fields keep their value; a null value becomes "" here, unlike the
        // null-name case above.
        if (!isSensitiveField(fieldName)) return value == null ? "" : value;
        return "********"; // never expose actual value
    }

    /**
     * Returns true if the field name indicates it may contain sensitive material.
     *
     * <p>Empty/null names return false so callers can safely chain without NPE.
     */
    static boolean isSensitiveField(String fieldName) {
        if (fieldName == null || fieldName.isBlank()) return false;
        // Locale.ROOT keeps lowercasing independent of the default locale, so matching is
        // case-insensitive: "AuthHeader" and "userToken" both return true.
        String n = fieldName.toLowerCase(java.util.Locale.ROOT);
        // Substring match — these names are intentionally redacted because they
        // contain the pattern explicitly.
        if (n.contains("token")) return true;
        if (n.contains("password")) return true;
        if (n.contains("secret")) return true;
        if (n.contains("apikey")) return true;
        if (n.contains("api_key")) return true;
        if (n.contains("credential")) return true;
        if (n.contains("authorization")) return true;
        // Prefix match for the auth family: anything starting with "auth".
        if (n.startsWith("auth")) return true;
        // Any field whose name contains "key" is treated as sensitive.
        return n.contains("key");
    }
}
