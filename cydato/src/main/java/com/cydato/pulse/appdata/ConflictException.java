package com.cydato.pulse.appdata;

/**
 * An optimistic-concurrency conflict: an upsert supplied an expected version
 * that does not match the stored record's current version, or expected a
 * record that does not exist (last-write-wins is the default when no expected
 * version is supplied).
 */
public final class ConflictException extends RuntimeException {

    /**
     * Unchecked, so it leaves put() as itself rather than wrapped in IllegalStateException.
     */
    public ConflictException(String message) {
        super(message);
    }
}
