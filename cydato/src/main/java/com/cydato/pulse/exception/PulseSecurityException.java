/*
 * Signals security failures as a PulseException subtype, passing the message and optional cause
 * upward.
 */
package com.cydato.pulse.exception;

/**
 * Thrown for security-related failures.
 */
public class PulseSecurityException extends PulseException {

    public PulseSecurityException(String message) {
        super(message);
    }

    public PulseSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
