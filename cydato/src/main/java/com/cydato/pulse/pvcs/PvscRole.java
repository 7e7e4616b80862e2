package com.cydato.pulse.pvcs;

/**
 * PVSC role assigned to a domain — determines how it participates in consensus cycles.
 */
public enum PvscRole {

    /**
     * Each yamlValue is the lowercase form of its constant name, which restoreDomainsInto relies
     * on when it upper-cases a stored value.
     */
    STANDARD("standard"),

    COMPLIANCE("compliance"),

    EXCLUDED("excluded");

    private final String yamlValue;

    PvscRole(String yamlValue) {
        this.yamlValue = yamlValue;
    }

    /** Returns the string value used in YAML configuration. */
    public String yamlValue() { return yamlValue; }

    /** Parses a role from its YAML string value; null or blank yields STANDARD. Throws on unknown values. */
    public static PvscRole fromYaml(String value) {
        // Null or blank gives STANDARD; otherwise case and surrounding whitespace are ignored, so
        // " Compliance " gives COMPLIANCE.
        if (value == null || value.isBlank()) return STANDARD;
        String normalized = value.strip().toLowerCase();
        for (PvscRole role : values()) {
            if (role.yamlValue.equals(normalized)) return role;
        }
        throw new IllegalArgumentException(
                "Unknown pvsc_role: '" + value + "'. Valid values: standard, compliance, excluded");
    }
}
