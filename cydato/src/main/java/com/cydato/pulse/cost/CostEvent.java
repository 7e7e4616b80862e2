package com.cydato.pulse.cost;

import java.time.Instant;
import java.util.Objects;

/**
 * One resource consumption event on a pipeline.
 *
 * <p>Cost is held as {@code long} cents. A blank pipeline or event id becomes
 * {@code "(none)"}, a null node id becomes the empty string.
 */
public record CostEvent(
        String pipelineId,
        String eventId,
        String nodeId,
        String vendor,
        String operation,
        long quantity,
        String unit,
        long costUsdCents,
        boolean costEstimate,
        Instant timestamp
) {
    /**
     * Zero is accepted for both quantity and cost; only negative values are rejected.
     */
    public CostEvent {
        Objects.requireNonNull(vendor,    "vendor");
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(unit,      "unit");
        Objects.requireNonNull(timestamp, "timestamp");
        if (quantity < 0) {
            throw new IllegalArgumentException("quantity must be >= 0, got " + quantity);
        }
        if (costUsdCents < 0) {
            throw new IllegalArgumentException("costUsdCents must be >= 0, got " + costUsdCents);
        }
        // Null and blank ids both become "(none)", so events without an id share one id and count
        // as a single distinct event in the store.
        pipelineId = (pipelineId == null || pipelineId.isBlank()) ? "(none)" : pipelineId;
        eventId    = (eventId    == null || eventId   .isBlank()) ? "(none)" : eventId;
        // A blank node id is kept as it is; only null becomes the empty string.
        nodeId     = (nodeId     == null)                           ? ""       : nodeId;
    }
}
