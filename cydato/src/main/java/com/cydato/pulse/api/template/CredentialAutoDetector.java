package com.cydato.pulse.api.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Scans the environment (through an env lookup) and an explicit extras map
 * for credentials matching the {@link EnvVarConventions} env-var names for a
 * plugin's fields.
 *
 * <h2>Security</h2>
 *
 * <p>This class never stores a detected secret anywhere. The caller decides
 * what to do with the detected value.
 *
 * <h2>Thread-safety</h2>
 *
 * <p>Holds no mutable state of its own; {@link #detect} only reads the env
 * lookup and the extras snapshot.
 */
public final class CredentialAutoDetector {

    /** Where a detected credential came from. */
    public enum Source {
        /** Found through the env lookup. */
        ENV,
        /** Found in the extras map. */
        EXTRA
    }

    /**
     * A successful detection hit.
     *
     * @param pluginId the plugin that matched
     * @param fieldName the credential field on that plugin
     * @param envVarName the env var name the value came from (the one used
     *     to look up the convention — NOT necessarily {@code pluginId-fieldName})
     * @param source where the value was found
     * @param value the raw value, unaltered — it's a secret and the caller
     *     is expected to cover it
     */
    public record DetectedCredential(
            String pluginId,
            String fieldName,
            String envVarName,
            Source source,
            String value) {}

    /** Env var lookup; {@code System::getenv} by default. */
    private final Function<String, String> envLookup;

    /**
     * Extra name→value entries that take precedence over {@link #envLookup}.
     * A {@code null} snapshot is treated as empty.
     */
    private final Supplier<Map<String, String>> extrasSupplier;

    public CredentialAutoDetector() {
        this(System::getenv, Map.of());
    }

    public CredentialAutoDetector(Function<String, String> envLookup, Map<String, String> extras) {
        this(envLookup, frozenSupplier(extras));
    }

    private static Supplier<Map<String, String>> frozenSupplier(Map<String, String> m) {
        // The map is copied once here, so later changes to the caller's map are not seen;
        // Map.copyOf throws on null keys or values.
        Map<String, String> frozen = m == null ? Map.of() : Map.copyOf(m);
        return () -> frozen;
    }

    public CredentialAutoDetector(
            Function<String, String> envLookup, Supplier<Map<String, String>> extrasSupplier) {
        this.envLookup = Objects.requireNonNull(envLookup, "envLookup");
        this.extrasSupplier = Objects.requireNonNull(extrasSupplier, "extrasSupplier");
    }

    /**
     * Detects a credential for {@code (pluginId, fieldName)} by walking
     * the {@link EnvVarConventions#envVars} list and returning the first
     * hit. The extras snapshot is consulted before the env lookup so
     * per-invocation overrides win.
     */
    public Optional<DetectedCredential> detect(String pluginId, String fieldName) {
        // The snapshot is read once per call, so every candidate name in this call sees the same
        // map; the supplier may return a different map on the next call.
        Map<String, String> extras = extrasSupplier.get();
        if (extras == null) {
            extras = Map.of();
        }
        // Extras win only per name: candidates are tried in priority order and, for each one,
        // extras before env. If ANTHROPIC_API_KEY is only in the env and CLAUDE_API_KEY only in
        // extras, the env value is returned.
        for (String envVar : EnvVarConventions.envVars(pluginId, fieldName)) {
            String fromExtras = extras.get(envVar);
            if (isUsable(fromExtras)) {
                return Optional.of(new DetectedCredential(
                        pluginId, fieldName, envVar, Source.EXTRA, fromExtras));
            }
            String fromEnv = envLookup.apply(envVar);
            if (isUsable(fromEnv)) {
                return Optional.of(new DetectedCredential(
                        pluginId, fieldName, envVar, Source.ENV, fromEnv));
            }
        }
        return Optional.empty();
    }

    /** Detects every declared credential field on one plugin. */
    public List<DetectedCredential> detectAllForPlugin(String pluginId) {
        List<DetectedCredential> out = new ArrayList<>();
        // Fields come in registration order, so the hits are returned in that order.
        for (String field : EnvVarConventions.fieldsFor(pluginId)) {
            detect(pluginId, field).ifPresent(out::add);
        }
        return out;
    }

    /**
     * Detects credentials for every plugin id in the input list. Returns
     * a map keyed by plugin id, in input order. Plugins with no detections
     * are omitted.
     */
    public Map<String, List<DetectedCredential>> detectForPlugins(List<String> pluginIds) {
        Map<String, List<DetectedCredential>> out = new LinkedHashMap<>();
        // A null element yields no fields and is skipped; a repeated id keeps its first position
        // but holds the hits from its latest pass.
        if (pluginIds == null) return out;
        for (String pluginId : pluginIds) {
            List<DetectedCredential> hits = detectAllForPlugin(pluginId);
            if (!hits.isEmpty()) {
                out.put(pluginId, hits);
            }
        }
        return out;
    }

    private static boolean isUsable(String v) {
        // Empty or whitespace-only values count as unset, so the search moves on to the next
        // candidate.
        return v != null && !v.isBlank();
    }
}
