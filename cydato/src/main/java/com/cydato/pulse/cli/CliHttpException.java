package com.cydato.pulse.cli;

/**
 * A failed CLI request: the server answered with a non-2xx status, or could not be reached at all
 * (status 0). {@link #body()} holds the raw response body, when there was one.
 */
public class CliHttpException extends RuntimeException {

    private final int status;
    private final String body;

    public CliHttpException(int status, String message, String body) {
        super(message);
        this.status = status;
        this.body = body;
    }

    /** The HTTP status, or 0 when no response was received. */
    public int status() { return status; }

    /** The raw response body, or null. */
    public String body() { return body; }
}
