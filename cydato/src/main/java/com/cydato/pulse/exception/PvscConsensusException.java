package com.cydato.pulse.exception;

/**
 * Thrown when a PVSC consensus operation fails.
 */
public class PvscConsensusException extends PulseException {

    public PvscConsensusException(String message) {
        super(message);
    }

    /**
     * Keeps the failing cause attached so callers can still inspect it.
     */
    public PvscConsensusException(String message, Throwable cause) {
        super(message, cause);
    }
}
