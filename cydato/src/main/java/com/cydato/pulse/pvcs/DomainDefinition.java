package com.cydato.pulse.pvcs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable definition of a single domain with its sub-domains.
 *
 * <pre>
 * Domain "supply_chain"
 *   ├── sub_domain "procurement"
 *   └── sub_domain "logistics"
 * </pre>
 *
 * <p>Supports PVSC role classification:
 * <ul>
 *   <li>{@code compliance} — jurisdictional domain</li>
 *   <li>{@code standard} — general domain</li>
 * </ul>
 *
 * <p>Domain keys are plain strings. No hardcoded enum or domain names.
 * The set of domains is defined by YAML configuration or registered programmatically.
 */
public final class DomainDefinition {

    private final String key;
    private final String displayName;
    private final PvscRole pvscRole;
    private final Map<String, SubDomainDefinition> subDomains;

    /**
     * Create a domain definition.
     *
     * @param key non-null, non-blank domain key
     * @param displayName human-readable name
     * @param pvscRole PVSC role classification
     * @param subDomains map of sub-domain key to definition (nullable = empty)
     */
    public DomainDefinition(String key, String displayName, PvscRole pvscRole,
                            Map<String, SubDomainDefinition> subDomains) {
        // Blank keys are rejected because the key alone decides equality and hashing, and the
        // registry uses it as its map key.
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Domain key must not be null or blank");
        }
        this.key = key;
        // If no display name is given, the key is used, so displayName() never returns null.
        this.displayName = displayName != null ? displayName : key;
        // A missing role defaults to STANDARD, the same default that parseYaml applies.
        this.pvscRole = pvscRole != null ? pvscRole : PvscRole.STANDARD;
        // The map is copied into a LinkedHashMap, so it keeps the caller's order and later changes
        // to the caller's map have no effect here. Wrapping it makes subDomains() read-only.
        this.subDomains = subDomains != null
            ? Collections.unmodifiableMap(new LinkedHashMap<>(subDomains))
            : Map.of();
    }

    public String key() { return key; }

    public String displayName() { return displayName; }

    public PvscRole pvscRole() { return pvscRole; }

    public Map<String, SubDomainDefinition> subDomains() { return subDomains; }

    /**
     * Whether this domain has a specific sub-domain.
     */
    public boolean hasSubDomain(String subDomainKey) {
        return subDomains.containsKey(subDomainKey);
    }

    /**
     * Sibling sub-domains of the given sub-domain within this domain.
     */
    public List<String> siblingSubs(String subDomainKey) {
        // The given key is excluded only if it matches. An unknown or null key returns every
        // sub-domain.
        return subDomains.keySet().stream()
            .filter(sd -> !sd.equals(subDomainKey))
            .toList();
    }

    /**
     * All sub-domain keys in this domain.
     */
    public List<String> subDomainKeys() {
        return List.copyOf(subDomains.keySet());
    }

    @Override
    public String toString() {
        return "Domain{" + key + ", role=" + pvscRole + ", subs=" + subDomains.keySet() + "}";
    }

    /**
     * Equality uses the key only, so two definitions with different roles or sub-domains still
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DomainDefinition that)) return false;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    // =========================================================================
    // Nested: SubDomainDefinition
    // =========================================================================

    /**
     * Immutable definition of a sub-domain within a domain.
     */
    public static final class SubDomainDefinition {

        private final String key;
        private final String displayName;

        public SubDomainDefinition(String key, String displayName) {
            // The key drives equality and hashing here too, so null and blank keys are rejected.
            if (key == null || key.isBlank()) {
                throw new IllegalArgumentException("Sub-domain key must not be null or blank");
            }
            this.key = key;
            this.displayName = displayName != null ? displayName : key;
        }

        public String key() { return key; }

        public String displayName() { return displayName; }

        @Override
        public String toString() { return "SubDomain{" + key + "}"; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubDomainDefinition that)) return false;
            return key.equals(that.key);
        }

        @Override
        public int hashCode() { return key.hashCode(); }
    }
}
