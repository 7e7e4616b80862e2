package com.cydato.pulse.api.template;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Typed model of a {@code smart-defaults/*.json} profile. One record per
 * industry, with named schedules, numeric thresholds and string lists.
 *
 * <p>Missing entries surface as {@link Optional#empty()} from {@link #schedule(String)},
 * {@link #threshold(String)}, or {@link #list(String)}.
 */
public record SmartDefaults(
        String                            industry,
        Map<String, ScheduleDefault>      schedules,
        Map<String, Double>               thresholds,
        Map<String, List<String>>         lists) {

    /**
     * A schedule default: a {@code kind} plus an {@code expression}. Both must be non-blank.
     */
    public record ScheduleDefault(String kind, String expression) {
        /**
         * Runs on every construction, including JSON loading, so a profile with a blank kind or
         * expression fails to load.
         */
        public ScheduleDefault {
            if (kind == null || kind.isBlank())             throw new IllegalArgumentException("schedule kind is required");
            if (expression == null || expression.isBlank()) throw new IllegalArgumentException("schedule expression is required");
        }
    }

    /**
     * Null maps become empty immutable maps, so the lookup methods never see null.
     */
    public SmartDefaults {
        schedules  = defaults(schedules);
        thresholds = defaults(thresholds);
        // A null list value, or a null element in a list, throws NullPointerException from
        // List.copyOf.
        lists      = lists == null ? Map.of() : copyOfLists(lists);
    }

    public Optional<ScheduleDefault> schedule(String name) {
        return Optional.ofNullable(schedules.get(name));
    }

    public Optional<Double> threshold(String name) {
        return Optional.ofNullable(thresholds.get(name));
    }

    public Optional<List<String>> list(String name) {
        return Optional.ofNullable(lists.get(name));
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static <K, V> Map<K, V> defaults(Map<K, V> in) {
        // Map.copyOf throws NullPointerException on a null key or value, such as a threshold
        // written as null.
        return in == null ? Map.of() : Map.copyOf(in);
    }

    private static Map<String, List<String>> copyOfLists(Map<String, List<String>> in) {
        // Copy each list too so a caller mutating their input doesn't change our
        // immutable view.
        Map<String, List<String>> out = new LinkedHashMap<>(in.size());
        for (Map.Entry<String, List<String>> e : in.entrySet()) {
            out.put(e.getKey(), List.copyOf(e.getValue()));
        }
        // Lists keep their input key order, unlike the Map.copyOf results above.
        return Collections.unmodifiableMap(out);
    }
}
