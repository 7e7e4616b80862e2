package com.cydato.pulse.pvcs;

/**
 * Turns text into a fixed-size vector for similarity search and semantic
 * checks (guardian consensus, matchmaking, template search).
 */
public interface EmbeddingService {

    /** Vector for {@code text}; its length is {@link #dimensions()}. */
    float[] embed(String text);

    /** Length of every vector this service returns. */
    int dimensions();

    /** False when the backing model or provider cannot serve requests. */
    boolean isAvailable();

    /** Short name of the provider, for logs and status output. */
    String providerName();

    /** Raised when a text cannot be embedded. */
    class EmbeddingException extends RuntimeException {
        public EmbeddingException(String message) {
            super(message);
        }

        public EmbeddingException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
