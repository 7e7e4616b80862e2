package com.cydato.connect.cdc;

/** A failure of a CDC engine; a terminal one means polling the table again cannot succeed. */
public class CdcEngineException extends RuntimeException {

    private final boolean terminal;

    public CdcEngineException(String message, boolean terminal, Throwable cause) {
        super(message, cause);
        this.terminal = terminal;
    }

    public boolean isTerminal() {
        return terminal;
    }
}
