package com.cydato.mcp.policy;

import java.util.Set;

/**
 * Resolves a principal to its role names.
 */
public interface RoleProvider {

    /**
     * @return the roles, empty when the principal has none
     * @throws BackendUnavailableException when the role store cannot be reached
     */
    Set<String> resolveRoles(String principalId);
}
