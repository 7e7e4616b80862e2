package com.cydato.pulse.component;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One configurable input on a connector form — describes a single
 * field's storage key <em>and</em> how it should be rendered / validated in
 * the UI.
 *
 * <p>The {@link Type} enum covers the small set of input kinds in use:
 * text, password (secret), number, textarea (long-form), select (option
 * list), and toggle (boolean).
 *
 * @param key        storage key in the instance's {@code Map<String,String> config}
 * @param label      UI label shown above the {@code <input>}
 * @param type       how the value should be edited
 * @param required   whether the field must be populated on submit
 * @param defaultValue default value as a string (may be {@code null} for "no default")
 * @param placeholder HTML placeholder hint
 * @param helpText  short description shown beneath the input; may be {@code null}
 * @param options   for {@link Type#SELECT}: the allowed values + their labels;
 *                  empty list for non-select fields. The {@link Option#value}
 *                  is what's stored in {@code config}; the {@link Option#label}
 *                  is what the UI's {@code <select>} displays.
 */
public record ConnectorField(
        String key,
        String label,
        Type type,
        boolean required,
        String defaultValue,
        String placeholder,
        String helpText,
        List<Option> options) {

    /**
     * Only key, label and type are mandatory; defaultValue, placeholder and helpText stay null
     * when not given.
     */
    public ConnectorField {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(type, "type");
        // A null list becomes empty and any other list is copied as unmodifiable, so later edits
        // to the caller's list are not seen; List.copyOf also rejects null elements.
        options = options == null ? List.of() : List.copyOf(options);
    }

    /** Input rendering type. */
    public enum Type {
        /** Plain one-line text input. */
        TEXT("text"),
        /** Masked single-line input. */
        PASSWORD("password"),
        /** Numeric one-line input. */
        NUMBER("number"),
        /** Multi-line textarea for long text. */
        TEXTAREA("textarea"),
        /** Dropdown over {@link #options}. */
        SELECT("select"),
        /** Boolean checkbox / switch — the underlying value is {@code "true"} or {@code "false"}. */
        TOGGLE("toggle");

        /**
         * Kept apart from the constant name, so renaming a constant does not change the string
         * other code sees.
         */
        private final String wireName;

        Type(String wireName) {
            this.wireName = wireName;
        }

        /** Stable lower-case wire name. */
        public String wireName() {
            return wireName;
        }
    }

    /** Allowed value + display label for a {@link Type#SELECT} field. */
    public record Option(String value, String label) {
        public Option {
            Objects.requireNonNull(value, "value");
            // A missing label falls back to the stored value, e.g. Option("eu", null) displays
            // "eu".
            label = (label == null) ? value : label;
        }
    }

    // ── Convenience builders ────────────────────────────────────────────────────
    //
    // Shorthand factories for the common field kinds.

    public static ConnectorField text(String key, String label, String placeholder) {
        // Required, with no default and no options.
        return new ConnectorField(key, label, Type.TEXT, true, null, placeholder, null, List.of());
    }

    /**
     * Same as text but masked; still required.
     */
    public static ConnectorField secret(String key, String label, String placeholder) {
        return new ConnectorField(key, label, Type.PASSWORD, true, null, placeholder, null, List.of());
    }

    /**
     * Optional counterpart of text.
     */
    public static ConnectorField optionalText(String key, String label, String placeholder) {
        return new ConnectorField(key, label, Type.TEXT, false, null, placeholder, null, List.of());
    }

    /**
     * Optional; the default is kept as a string and is not checked to be numeric here.
     */
    public static ConnectorField number(String key, String label, String defaultValue, String helpText) {
        return new ConnectorField(key, label, Type.NUMBER, false, defaultValue, null, helpText, List.of());
    }

    /**
     * The boolean default is stored as "true" or "false", matching the TOGGLE convention.
     */
    public static ConnectorField toggle(String key, String label, boolean defaultValue, String helpText) {
        return new ConnectorField(key, label, Type.TOGGLE, false, Boolean.toString(defaultValue), null, helpText, List.of());
    }

    /**
     * Select fields are required; defaultValue is not checked against the option values.
     */
    public static ConnectorField select(String key, String label, String defaultValue,
                                         List<Option> options, String helpText) {
        // A null list becomes empty here; the constructor copies any other list.
        return new ConnectorField(key, label, Type.SELECT, true, defaultValue, null, helpText,
                options == null ? Collections.emptyList() : options);
    }

    /** Returns a copy with the {@code helpText} replaced. Useful for
     *  {@code field().withHelp("…")} chains. */
    public ConnectorField withHelp(String helpText) {
        // The wither methods pass options straight through because they are already an
        // unmodifiable copy.
        return new ConnectorField(key, label, type, required, defaultValue, placeholder, helpText, options);
    }

    /** Returns a copy marked as optional ({@code required=false}). */
    public ConnectorField asOptional() {
        return new ConnectorField(key, label, type, false, defaultValue, placeholder, helpText, options);
    }

    /** Returns a copy with a new default value. */
    public ConnectorField withDefault(String value) {
        return new ConnectorField(key, label, type, required, value, placeholder, helpText, options);
    }
}
