package com.cydato.mcp.policy;

import java.util.List;

/**
 * A tool-access question: which graph, which tool, in which environment, with which caller roles
 * (a {@code principal:<id>} entry names the principal).
 */
public record AccessRequest(String graphId, String toolName, String environment, List<String> callerRoles) {
}
