package com.cydato.pulse.api.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A single entry in a template's {@code configFields} array — the user-supplied inputs
 * that a pipeline needs at deployment time.
 *
 * <p>Built from a raw {@code Map<String, Object>} via {@link #fromMap(Map)}. The
 * {@link Type} enum is the closed set of input kinds a field may declare.
 */
public record TemplateConfigField(
        String key,
        String label,
        Type type,
        boolean required,
        String placeholder,
        String helpText,
        Object defaultValue,
        List<String> options,
        Conditional conditional,
        String group
) {

    /**
     * key and type must be present. The other text fields become "" and options becomes an
     * immutable copy, so toJson and callers never see null there. List.copyOf rejects null
     * elements, which fromMap has already dropped.
     */
    public TemplateConfigField {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        placeholder  = placeholder  == null ? "" : placeholder;
        helpText     = helpText     == null ? "" : helpText;
        options      = options      == null ? List.of() : List.copyOf(options);
        group        = group        == null ? "" : group;
        // defaultValue stays whatever was coerced by validateDefault — null allowed.
    }

    public boolean isConditional() {
        return conditional != null;
    }

    // ── Type enum ────────────────────────────────────────────────────────────

    /**
     * The closed set of input kinds. The lowercase JSON name (e.g. {@code "password"})
     * round-trips via {@link #name()} ↔ {@link #fromString(String)}. {@link #TAGS} and
     * {@link #MULTISELECT} carry a {@code List<String>} default; the other text-like
     * types carry a {@code String} default.
     */
    public enum Type {
        TEXT,
        EMAIL,
        PASSWORD,
        NUMBER,
        TOGGLE,
        SELECT,
        TAGS,
        UPLOAD,
        MULTISELECT;

        /** Parses a JSON type string case-insensitively; rejects unknown values. */
        static Type fromString(String raw) {
            if (raw == null || raw.isBlank()) {
                throw new IllegalArgumentException("Field type is required");
            }
            // Locale.ROOT keeps upper-casing independent of the default locale. Surrounding
            // whitespace is ignored, so " Password " parses as PASSWORD. Hyphens become
            // underscores so that a hyphenated spelling matches an underscored constant name.
            final String canonical = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            try {
                return Type.valueOf(canonical);
            } catch (IllegalArgumentException e) {
                // The message quotes the raw input, not the canonical form, so the user sees what
                // they wrote.
                throw new IllegalArgumentException(
                        "Unknown config field type '" + raw
                                + "' — must be one of: text, email, password, number, toggle, select, tags, upload, multiselect");
            }
        }
    }

    // ── Conditional ──────────────────────────────────────────────────────────

    /**
     * Render this field only when a sibling field's value equals a specific value.
     */
    public record Conditional(String field, String equalsValue) {
        /**
         * Only field must be non-blank; an empty equalsValue is allowed.
         */
        public Conditional {
            Objects.requireNonNull(field, "conditional.field");
            Objects.requireNonNull(equalsValue, "conditional.equals");
            if (field.isBlank()) {
                throw new IllegalArgumentException("conditional.field must be non-blank");
            }
        }
    }

    // ── factory ──────────────────────────────────────────────────────────────

    /**
     * Builds a {@link TemplateConfigField} from a raw {@code Map}.
     *
     * @throws IllegalArgumentException if {@code key}/{@code label}/{@code type} is missing,
     *         the type is unknown, or a select-typed field carries no {@code options}.
     */
    @SuppressWarnings("unchecked")
    public static TemplateConfigField fromMap(Map<String, Object> map) {
        Objects.requireNonNull(map, "map");
        String key   = asRequiredString(map, "key");
        String label = asRequiredString(map, "label");
        // type is read leniently and then parsed, so a missing or blank type fails in fromString
        // with "Field type is required", not in asRequiredString.
        Type type    = Type.fromString(asString(map, "type"));

        // Only a Boolean or the string "true" in any case yields true, and any other string yields
        // false. Only an absent or non-string, non-boolean value falls back.
        boolean required   = asBoolean(map, "required", false);
        String  placeholder= asString(map, "placeholder");
        String  helpText   = asString(map, "helpText");
        String  group      = asString(map, "group");

        // Options — only meaningful on select fields, but parsed for any type, then
        // enforced. Accepts either plain strings or {value, label} maps.
        List<String> options;
        // An option map contributes its value, or its label when value is missing, e.g. {value:
        // "eu", label: "Europe"} gives "eu". Entries that are null or blank after trimming are
        // dropped, and order and duplicates are kept. A non-list options value counts as none.
        Object rawOptions = map.get("options");
        if (rawOptions instanceof List<?> list) {
            List<String> parsed = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o == null) continue;
                String s;
                if (o instanceof Map<?, ?> optMap) {
                    Object v = optMap.get("value");
                    if (v == null) v = optMap.get("label");
                    s = v == null ? "" : String.valueOf(v).trim();
                } else {
                    s = String.valueOf(o).trim();
                }
                if (!s.isEmpty()) parsed.add(s);
            }
            options = List.copyOf(parsed);
        } else {
            options = List.of();
        }
        // These checks run before the default is checked, so validateDefault can rely on select
        // types having options and other types having none.
        if ((type == Type.SELECT || type == Type.MULTISELECT) && options.isEmpty()) {
            throw new IllegalArgumentException(
                    "configField '" + key + "' of type '" + type.name().toLowerCase(Locale.ROOT)
                            + "' requires a non-empty 'options' array");
        }
        if (type != Type.SELECT && type != Type.MULTISELECT && !options.isEmpty()) {
            throw new IllegalArgumentException(
                    "configField '" + key + "' has 'options' but is not of type 'select' or 'multiselect'");
        }

        // Default — type-aware, and a select default must be in the declared options.
        Object rawDefault  = map.get("default");
        Object defaultValue = validateDefault(key, type, rawDefault, options);

        // Optional conditional.
        Conditional conditional = null;
        Object rawCond = map.get("conditional");
        // A conditional that is not a map is ignored, not rejected. The equals value is
        // stringified, so true becomes "true" and 3 becomes "3".
        if (rawCond instanceof Map<?, ?> condMap) {
            Map<String, Object> cm = (Map<String, Object>) condMap;
            String condField = asRequiredString(cm, "field");
            Object eq        = cm.get("equals");
            if (eq == null) {
                throw new IllegalArgumentException(
                        "configField '" + key + "' conditional requires 'equals' value");
            }
            conditional = new Conditional(condField, String.valueOf(eq));
        }

        return new TemplateConfigField(
                key, label, type, required, placeholder, helpText,
                defaultValue, options, conditional, group);
    }

    /** JSON-friendly map view of this field. */
    public Map<String, Object> toJson() {
        // LinkedHashMap fixes the JSON key order. required, placeholder and helpText are always
        // written, even when empty; default, options, conditional and group are written only when
        // set.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("key",         key);
        out.put("label",       label);
        out.put("type",        type.name().toLowerCase(Locale.ROOT));
        out.put("required",    required);
        out.put("placeholder", placeholder);
        out.put("helpText",    helpText);
        if (defaultValue != null) out.put("default", defaultValue);
        if (!options.isEmpty()) out.put("options", options);
        if (conditional != null) {
            // Map.of rejects nulls, and both values are non-null by the Conditional constructor.
            out.put("conditional", Map.of(
                    "field",  conditional.field(),
                    "equals", conditional.equalsValue()));
        }
        if (!group.isEmpty()) out.put("group", group);
        return Collections.unmodifiableMap(out);
    }

    // ── internals ────────────────────────────────────────────────────────────

    private static String asRequiredString(Map<String, Object> map, String field) {
        Object v = map.get(field);
        // Only non-blank strings pass, and the value is returned trimmed; a number or boolean is
        // rejected, not stringified. The message names the attribute, not the field's key.
        if (v instanceof String s && !s.isBlank()) return s.trim();
        throw new IllegalArgumentException(
                "configField '" + field + "' is required and must be a non-blank string");
    }

    private static String asString(Map<String, Object> map, String field) {
        Object v = map.get(field);
        // Non-string values are stringified, e.g. 42 becomes "42"; absent becomes "".
        return v == null ? "" : String.valueOf(v).trim();
    }

    private static boolean asBoolean(Map<String, Object> map, String field, boolean fallback) {
        Object v = map.get(field);
        if (v instanceof Boolean b) return b;
        if (v instanceof String s)  return "true".equalsIgnoreCase(s.trim());
        return fallback;
    }

    /**
     * Validates and coerces the {@code default} field against the declared {@code type}.
     * Returns {@code null} when no default is declared; throws when the default is
     * structurally invalid (a select default not among the declared options, a list-typed
     * default that is not a list, a number default that is not numeric).
     */
    private static Object validateDefault(
            String key, Type type, Object rawDefault, List<String> options) {
        // The switch covers every Type constant, so no default branch is needed.
        if (rawDefault == null) return null;
        return switch (type) {
            case TEXT, EMAIL, PASSWORD, UPLOAD -> {
                // yield completes this branch, so s is definitely bound on the next line.
                if (!(rawDefault instanceof String s)) yield rejectDefault(key, type, "string");
                yield s;
            }
            case NUMBER -> {
                // Any Number subtype is kept as given, so 3 and 3.0 stay an Integer and a Double.
                if (!(rawDefault instanceof Number)) yield rejectDefault(key, type, "number");
                yield rawDefault;
            }
            case TOGGLE -> {
                if (!(rawDefault instanceof Boolean)) yield rejectDefault(key, type, "boolean");
                yield rawDefault;
            }
            case SELECT -> {
                if (!(rawDefault instanceof String s)) yield rejectDefault(key, type, "string");
                // The default is compared exactly, untrimmed, against the trimmed options, so "
                // eu" does not match "eu".
                if (!options.contains(s)) {
                    throw new IllegalArgumentException(
                            "configField '" + key + "' default '" + s
                                    + "' is not one of the declared options " + options);
                }
                yield s;
            }
            case TAGS -> {
                if (!(rawDefault instanceof List<?> items)) {
                    yield rejectDefault(key, type, "array of strings");
                }
                List<String> parsed = new ArrayList<>(items.size());
                // Nulls are dropped and other elements stringified, e.g. [1, null, "a"] becomes
                // ["1", "a"].
                for (Object o : items) {
                    if (o == null) continue;
                    parsed.add(String.valueOf(o));
                }
                yield List.copyOf(parsed);
            }
            case MULTISELECT -> {
                if (!(rawDefault instanceof List<?> items)) {
                    yield rejectDefault(key, type, "array of strings");
                }
                List<String> parsed = new ArrayList<>(items.size());
                // Every element must be a declared option. An empty list passes and becomes an
                // empty default, which toJson still writes.
                for (Object o : items) {
                    if (o == null) continue;
                    String s = String.valueOf(o);
                    if (!options.contains(s)) {
                        throw new IllegalArgumentException(
                                "configField '" + key + "' default '" + s
                                        + "' is not one of the declared options " + options);
                    }
                    parsed.add(s);
                }
                yield List.copyOf(parsed);
            }
        };
    }

    /**
     * Declared to return Object only so that it can stand in a yield; it always throws.
     */
    private static Object rejectDefault(String key, Type type, String expected) {
        throw new IllegalArgumentException(
                "configField '" + key + "' of type '" + type.name().toLowerCase(Locale.ROOT)
                        + "' requires a default of type " + expected);
    }
}
