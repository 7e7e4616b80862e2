/*
 * Answers role lookups from a map fixed at build time. The Builder gathers roles per principal in
 * insertion order and merges repeated assign calls, and build hands a copy to the provider, so
 * later builder calls do not reach it.
 */
package com.cydato.mcp.policy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link RoleProvider} over a fixed principal-to-roles map.
 */
public class InMemoryRoleProvider implements RoleProvider {

    private final Map<String, Set<String>> assignments;

    private InMemoryRoleProvider(Map<String, Set<String>> assignments) {
        this.assignments = Map.copyOf(assignments);
    }

    @Override
    public Set<String> resolveRoles(String principalId) {
        // The null check is needed because a map made by Map.copyOf throws NullPointerException
        // when asked for a null key. A null or unknown principal gets an empty set.
        return principalId == null ? Set.of() : assignments.getOrDefault(principalId, Set.of());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Set<String>> assignments = new LinkedHashMap<>();

        /** Adds roles to a principal. */
        public Builder assign(String principalId, String... roles) {
            // A new set is built each time, so a second assign("alice", "admin") adds to the
            // earlier roles instead of replacing them.
            Set<String> set = new LinkedHashSet<>(assignments.getOrDefault(principalId, Set.of()));
            Collections.addAll(set, roles);
            assignments.put(principalId, Collections.unmodifiableSet(set));
            return this;
        }

        public InMemoryRoleProvider build() {
            return new InMemoryRoleProvider(assignments);
        }
    }
}
