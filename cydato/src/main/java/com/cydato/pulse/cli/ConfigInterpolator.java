package com.cydato.pulse.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Resolves placeholders in pipeline-YAML config values client-side, before the pipeline is
 * shipped to the engine. Supported forms:
 *
 * <pre>
 *   ${env:VAR}          process environment variable
 *   ${secret:NAME}      the local ~/.pulse secrets store (NAME, with env var NAME as fallback)
 *   ${VAR}              bare = environment variable
 *   ${expr:-default}    fall back to default when the source resolves to nothing
 *   $${...}             a literal ${...} (escape)
 * </pre>
 *
 * Because interpolation happens client-side, {@code ${…}} is replaced once, here, before deploy.
 *
 * <p>A placeholder whose source is unset and has no {@code :-default} is left <em>literal</em> and
 * recorded as unresolved.
 */
public final class ConfigInterpolator {

    private ConfigInterpolator() {}

    /**
     * A secret source that never answers, so secret: lookups fall through to env and then to the
     * default.
     */
    private static final UnaryOperator<String> NO_SECRETS = n -> null;

    /** Interpolates against the real env, lazily backed by the default local secrets store. */
    public static Object interpolate(Object value, Set<String> unresolved) {
        // The secrets file is read only on the first secret: lookup, so configs without secrets
        // never touch it, and a corrupt file fails only then.
        return interpolate(value, unresolved, System::getenv, lazySecretStore());
    }

    /** Interpolates with env-only sources. */
    public static Object interpolate(Object value, Set<String> unresolved, UnaryOperator<String> env) {
        return interpolate(value, unresolved, env, NO_SECRETS);
    }

    /**
     * Recursively interpolates a parsed YAML value (String → resolved; Map → each value resolved,
     * keys kept; List → each item resolved; numbers/booleans/null passed through untouched).
     * {@code env} and {@code secret} are injected so tests are hermetic.
     */
    @SuppressWarnings("unchecked")
    public static Object interpolate(Object value, Set<String> unresolved,
                                     UnaryOperator<String> env, UnaryOperator<String> secret) {
        if (value instanceof String s) return resolve(s, unresolved, env, secret);
        // Keys are stringified and never interpolated; a new LinkedHashMap is always returned in
        // input order, leaving the input map unchanged.
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()), interpolate(e.getValue(), unresolved, env, secret));
            }
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(interpolate(item, unresolved, env, secret));
            return out;
        }
        // Other types are returned as the same object, not copied.
        return value;
    }

    /** Convenience: interpolates a parsed top-level pipeline YAML map into a new map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> interpolate(Map<String, Object> config, Set<String> unresolved) {
        // The cast holds because a Map input always comes back as a Map.
        return (Map<String, Object>) interpolate((Object) config, unresolved);
    }

    /** Resolves a single string with env-only sources. */
    public static String resolve(String s, Set<String> unresolved, UnaryOperator<String> env) {
        return resolve(s, unresolved, env, NO_SECRETS);
    }

    /** Resolves all placeholders in a single string. {@code env} backs {@code env:}/bare; {@code secret} backs {@code secret:}. */
    public static String resolve(String s, Set<String> unresolved,
                                  UnaryOperator<String> env, UnaryOperator<String> secret) {
        // With no '$' the same instance is returned; null passes through.
        if (s == null || s.indexOf('$') < 0) return s;
        StringBuilder out = new StringBuilder(s.length());
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // Both characters are consumed, so "$${X}" yields "${X}" unresolved and "$$$" yields
            // "$$".
            if (c == '$' && i + 1 < n && s.charAt(i + 1) == '$') {           // $$ → literal $
                out.append('$');
                i += 2;
                continue;
            }
            if (c == '$' && i + 1 < n && s.charAt(i + 1) == '{') {           // ${ ... }
                // The first '}' closes the placeholder; braces don't nest, so "${A:-{b}}" has body
                // "A:-{b" and a trailing "}" copied literally.
                int end = s.indexOf('}', i + 2);
                // Only the '$' is emitted here; the '{' and the rest are then copied one character
                // at a time.
                if (end < 0) { out.append(c); i++; continue; }               // unclosed -> literal
                String expr = s.substring(i + 2, end);
                String resolved = resolveExpr(expr, env, secret);
                if (resolved != null) {
                    out.append(resolved);
                } else {
                    // The original text, spacing included, is kept, while the set gets the trimmed
                    // body, e.g. "${ X }" records "X".
                    out.append(s, i, end + 1); // leave ${expr} literal
                    unresolved.add(expr.trim());
                }
                i = end + 1;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** Parses a placeholder body (everything between {@code ${} and {@code }}) and resolves it. */
    private static String resolveExpr(String expr, UnaryOperator<String> env, UnaryOperator<String> secret) {
        String body = expr.trim();
        if (body.isEmpty()) return null;
        String source = body;
        String dflt = null;
        // Split at the first ":-". The default is not trimmed or re-interpolated, and may be
        // empty: "${X:-}" resolves to "" and is never recorded as unresolved.
        int dash = body.indexOf(":-");
        if (dash >= 0) { source = body.substring(0, dash).trim(); dflt = body.substring(dash + 2); }

        String val;
        if (source.startsWith("env:")) {
            val = lookup(env, source.substring("env:".length()));
        } else if (source.startsWith("secret:")) {
            String name = source.substring("secret:".length());
            val = lookup(secret, name);
            // Falls back to an env var of the same name.
            if (val == null) val = lookup(env, name); // env fallback
        } else if (source.indexOf(':') >= 0) {
            // Any other "scheme:" prefix, e.g. "${foo:bar}", consults neither source; with no
            // default it stays unresolved.
            return dflt; // unknown scheme -> only the default applies
        } else {
            val = lookup(env, source); // bare = env
        }
        // An empty string from a source counts as resolved; only null falls to the default.
        return val != null ? val : dflt;
    }

    private static String lookup(UnaryOperator<String> src, String name) {
        String key = name.trim();
        // A blank name, e.g. "${env:}", yields null without calling the source.
        return key.isEmpty() ? null : src.apply(key);
    }

    private static UnaryOperator<String> lazySecretStore() {
        return new UnaryOperator<>() {
            // Cached per operator, so each interpolate(value, unresolved) call loads the store at
            // most once.
            private CliSecrets cache;
            @Override public String apply(String name) {
                if (cache == null) cache = CliSecrets.load();
                return cache.get(name);
            }
        };
    }

    /**
     * The canonical secret/env name for an adapter field: {@code PULSE_<KIND>_<FIELD_KEY_UPPER>},
     * with runs of non-[A-Z0-9] characters collapsed to {@code _} and leading/trailing {@code _}
     * stripped. Used by {@link ConnectorSchemas} when it writes {@code ${secret:NAME}} into
     * generated YAML.
     */
    public static String envVarName(String kind, String key) {
        String raw = ("PULSE_" + kind + "_" + key).toUpperCase(Locale.ROOT);
        // Example: kind "kafka", key "sasl.password" gives "PULSE_KAFKA_SASL_PASSWORD".
        // Uppercasing happens first with Locale.ROOT, so letters survive the filter independent of
        // the default locale; a trailing separator, as in key "x-", is stripped.
        return raw.replaceAll("[^A-Z0-9]+", "_").replaceAll("_+", "_").replaceAll("(^_)|(_$)", "");
    }
}
