package com.cydato.mcp.policy;

/**
 * A backend that access control depends on (JDBC, LDAP) could not be reached.
 */
public class BackendUnavailableException extends RuntimeException {

    private final String backend;

    public BackendUnavailableException(String backend, String message, Throwable cause) {
        super(message, cause);
        this.backend = backend;
    }

    public String backend() {
        return backend;
    }
}
