package com.cydato.pulse.exception;

/**
 * Base of the platform's unchecked exceptions.
 */
public class PulseException extends RuntimeException {

    public PulseException(String message) {
        super(message);
    }

    public PulseException(String message, Throwable cause) {
        super(message, cause);
    }
}
