package com.cydato.pulse.api.journey;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One journey — a user-facing arc that pipelines several tools into a single workflow.
 * Read-only data class; built from classpath JSON via {@link JourneyRegistry}.
 *
 * @param id          stable slug (e.g. {@code "consultation"})
 * @param name        display name
 * @param description human-readable explanation (defaults to empty)
 * @param category    grouping tag (defaults to {@code "general"})
 * @param icon        icon name (defaults to empty)
 * @param steps       ordered steps; at least one, with unique ids
 */
public record Journey(
    String id,
    String name,
    String description,
    String category,
    String icon,
    List<JourneyStep> steps
) {
    public Journey {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("journey id required");
        if (name == null || name.isBlank()) throw new IllegalArgumentException("journey name required (id=" + id + ")");
        Objects.requireNonNull(steps, "steps");
        if (steps.isEmpty()) throw new IllegalArgumentException("journey '" + id + "' must have >= 1 step");
        // The list is copied before the duplicate scan, so later edits to the caller's list cannot
        // bypass it. List.copyOf also rejects null steps.
        steps = List.copyOf(steps);
        // Reject duplicate step ids.
        Set<String> seen = new HashSet<>(steps.size());
        for (JourneyStep s : steps) {
            // Step ids must be unique because stepsById and the run's stepOutputs are both keyed
            // by step id.
            if (!seen.add(s.id())) {
                throw new IllegalArgumentException(
                    "journey '" + id + "': duplicate step id '" + s.id() + "'");
            }
        }
        // These defaults are applied only after validation. Name has no default and must be
        // non-blank.
        if (description == null) description = "";
        if (category == null) category = "general";
        if (icon == null) icon = "";
    }

    /** Returns the steps keyed by id, in declaration order. */
    public Map<String, JourneyStep> stepsById() {
        // A new map is built on each call, in the same order as steps.
        Map<String, JourneyStep> m = new LinkedHashMap<>(steps.size());
        for (JourneyStep s : steps) m.put(s.id(), s);
        return Collections.unmodifiableMap(m);
    }
}
