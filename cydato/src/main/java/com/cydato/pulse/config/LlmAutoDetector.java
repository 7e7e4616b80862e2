package com.cydato.pulse.config;

/**
 * Lifecycle handle of the built-in LLM detection; the application's shutdown
 * sequence closes it. It holds no resources of its own yet, so closing is a no-op.
 */
public final class LlmAutoDetector implements AutoCloseable {

    @Override
    public void close() {
        // nothing held
    }
}
