package com.cydato.pulse.exception;

/**
 * Plugin-side errors, kept distinct from generic config errors.
 */
public class McpPluginException extends PulseException {

    /**
     * Keeps plugin failures catchable apart from other PulseException subtypes.
     */
    public McpPluginException(String message) {
        super(message);
    }

    /**
     * Keeps the cause attached so its stack trace reaches the log.
     */
    public McpPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
