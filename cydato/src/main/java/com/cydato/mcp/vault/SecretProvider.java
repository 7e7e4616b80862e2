package com.cydato.mcp.vault;

/**
 * Looks up a secret by its path (the part after {@code vault://}).
 */
public interface SecretProvider {

    /**
     * @throws IllegalStateException when no secret exists at the path
     */
    String getSecret(String path);
}
