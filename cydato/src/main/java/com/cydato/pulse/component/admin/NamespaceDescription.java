package com.cydato.pulse.component.admin;

import java.time.Instant;
import java.util.Map;

/**
 * Describes a StreamFlow namespace.
 *
 * @param name        unique namespace name
 * @param status      namespace status; {@code "ACTIVE"} when not set
 * @param isDefault   {@code true} when this is the default namespace
 * @param labels      arbitrary key/value pairs
 * @param quotas      resource caps
 * @param createdAt   wall-clock creation time; {@link Instant#EPOCH} when not set
 */
public record NamespaceDescription(
        String name,
        String status,
        boolean isDefault,
        Map<String, String> labels,
        Map<String, Long> quotas,
        Instant createdAt) {

    /**
     * Only name is mandatory. Other nulls get defaults, so status, both maps and createdAt are
     * never null, and the maps are unmodifiable copies.
     */
    public NamespaceDescription {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("name must not be blank");
        status    = (status    == null) ? "ACTIVE"     : status;
        labels    = (labels    == null) ? Map.of()      : Map.copyOf(labels);
        quotas    = (quotas    == null) ? Map.of()      : Map.copyOf(quotas);
        createdAt = (createdAt == null) ? Instant.EPOCH : createdAt;
    }
}
