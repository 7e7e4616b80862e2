package com.cydato.pulse.dataplane;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.AuditLog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Canonical {@code DATA_PLANE_SWITCH} audit-event builder.
 *
 * <p>Outcome is one of {@code "success"} | {@code "aborted"}. Any
 * other value is rejected so a downstream analyst pulling rows by
 * outcome cannot silently miss a stray record.
 */
public final class DataPlaneAuditEvents {

    /** Audit action label. */
    public static final String ACTION = "DATA_PLANE_SWITCH";

    /** Resource label prefix; combined with the target backend name on emit. */
    public static final String RESOURCE_PREFIX = "dataplane:";

    public static final String OUTCOME_SUCCESS = "success";
    public static final String OUTCOME_ABORTED = "aborted";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DataPlaneAuditEvents() {}

    /** Builder for the {@code DATA_PLANE_SWITCH} payload. */
    public static Builder builder() { return new Builder(); }

    /** Builder type. Methods chain; call {@link #emit(AuditLog)} at the end. */
    public static final class Builder {
        private String operatorId;
        private String sourceBackend;
        private String targetBackend;
        /**
         * -1 marks "not set", so validate can tell an omitted value from an explicit 0, which is
         * valid.
         */
        private long   durationMs = -1L;
        private String outcome;
        private int    inFlightAtCutover = -1;
        private String reason;

        private Builder() {}

        public Builder operatorId(String operatorId)               { this.operatorId = operatorId; return this; }
        public Builder sourceBackend(String sourceBackend)         {
            // An unknown name throws IllegalArgumentException here, before validate runs. Null is
            // kept as "not set".
            this.sourceBackend = normaliseBackend(sourceBackend);
            return this;
        }
        public Builder targetBackend(String targetBackend)         {
            this.targetBackend = normaliseBackend(targetBackend);
            return this;
        }
        public Builder durationMs(long durationMs)                 { this.durationMs = durationMs; return this; }
        public Builder outcome(String outcome)                     {
            // Outcome is lower-cased before comparison, so "SUCCESS" and "Aborted" are accepted.
            this.outcome = outcome == null ? null : outcome.toLowerCase(Locale.ROOT);
            return this;
        }
        public Builder inFlightAtCutover(int n)                    { this.inFlightAtCutover = n; return this; }
        /** Optional reason; required for {@code aborted} rows. */
        public Builder reason(String reason)                       {
            // A blank reason is stored as null, so an aborted row cannot pass validate with
            // whitespace only.
            this.reason = (reason == null || reason.isBlank()) ? null : reason;
            return this;
        }

        /**
         * Validate the assembled fields. Throws
         * {@link IllegalStateException} on the first missing /
         * invalid field so a broken caller cannot quietly write a
         * malformed audit row.
         */
        public Builder validate() {
            // Checks run in this order and only the first failure is reported. toMap, and so every
            // emit path, calls this first.
            if (operatorId == null || operatorId.isBlank()) {
                throw new IllegalStateException("operatorId is required");
            }
            if (sourceBackend == null) {
                throw new IllegalStateException("sourceBackend is required");
            }
            if (targetBackend == null) {
                throw new IllegalStateException("targetBackend is required");
            }
            // Both values are already lower-cased, so "LITE" and "lite" count as the same backend.
            if (sourceBackend.equals(targetBackend)) {
                throw new IllegalStateException(
                    "sourceBackend and targetBackend must differ (was both "
                        + sourceBackend + ")");
            }
            if (outcome == null) {
                throw new IllegalStateException("outcome is required");
            }
            if (!OUTCOME_SUCCESS.equals(outcome) && !OUTCOME_ABORTED.equals(outcome)) {
                throw new IllegalStateException(
                    "outcome must be 'success' or 'aborted', got " + outcome);
            }
            if (durationMs < 0L) {
                throw new IllegalStateException("durationMs is required and must be >= 0");
            }
            if (inFlightAtCutover < 0) {
                throw new IllegalStateException("inFlightAtCutover is required and must be >= 0");
            }
            if (OUTCOME_ABORTED.equals(outcome) && (reason == null || reason.isBlank())) {
                throw new IllegalStateException("reason is required when outcome=aborted");
            }
            return this;
        }

        /**
         * Validate and render to an insertion-ordered {@link LinkedHashMap} payload.
         */
        public Map<String, Object> toMap() {
            validate();
            // Insertion order fixes the JSON key order. The reason key is always written, as null
            // on success rows without one.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("event",                ACTION);
            out.put("operator_id",          operatorId);
            out.put("source_backend",       sourceBackend);
            out.put("target_backend",       targetBackend);
            out.put("duration_ms",          durationMs);
            out.put("outcome",              outcome);
            out.put("in_flight_at_cutover", inFlightAtCutover);
            out.put("reason",               reason);
            return out;
        }

        /** Serialise {@link #toMap()} to a JSON string. */
        public String toJson() {
            try {
                return MAPPER.writeValueAsString(toMap());
            } catch (IOException e) {
                throw new IllegalStateException(
                    "failed to serialise DATA_PLANE_SWITCH payload", e);
            }
        }

        /**
         * Emit one row via the supplied {@link AuditLog}, treated as an
         * {@link AuditStore}.
         */
        public void emit(AuditLog logger) {
            // The cast throws ClassCastException when the logger is not also an AuditStore.
            emit((AuditStore) Objects.requireNonNull(logger, "logger"));
        }

        /**
         * Emit one row through any {@link AuditStore}. The outcome maps
         * to the boolean success flag of the record.
         */
        public void emit(AuditStore store) {
            Objects.requireNonNull(store, "store");
            String detail = toJson();
            // Only "success" maps to true. validate has already limited outcome to success or
            // aborted, so false means aborted.
            boolean ok = OUTCOME_SUCCESS.equals(outcome);
            // The resource is the prefix plus the normalised target, e.g. "dataplane:streamflow".
            store.record(operatorId, ACTION, RESOURCE_PREFIX + targetBackend, ok, detail);
        }
    }

    /**
     * Accepts lite or streamflow in any case and returns the lower-case form. Null passes through
     * as "not set".
     */
    private static String normaliseBackend(String backend) {
        if (backend == null) return null;
        String lower = backend.toLowerCase(Locale.ROOT);
        if (!"lite".equals(lower) && !"streamflow".equals(lower)) {
            throw new IllegalArgumentException(
                "unknown backend: " + backend
                    + " (expected lite or streamflow)");
        }
        return lower;
    }
}
