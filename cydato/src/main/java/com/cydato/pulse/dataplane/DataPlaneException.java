package com.cydato.pulse.dataplane;

/**
 * A data-plane operation failed: no active data path, a session that can't be opened, or a
 * backend error (carried as the cause).
 */
public class DataPlaneException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataPlaneException(String message) { super(message); }

    public DataPlaneException(String message, Throwable cause) { super(message, cause); }
}
