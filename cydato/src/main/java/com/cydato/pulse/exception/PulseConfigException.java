/*
 * Signals configuration failures as a PulseException subtype, optionally wrapping the underlying
 * cause.
 */
package com.cydato.pulse.exception;

public class PulseConfigException extends PulseException {

    public PulseConfigException(String message) {
        super(message);
    }

    public PulseConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
