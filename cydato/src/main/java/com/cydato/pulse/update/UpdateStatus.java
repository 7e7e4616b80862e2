package com.cydato.pulse.update;

import java.time.Instant;

/**
 * Result of a release check.
 *
 * @param currentVersion              what's running
 * @param latestVersion               newest released version,
 *                                    may equal currentVersion
 * @param updateAvailable             {@code true} iff a strictly newer
 *                                    release exists upstream
 * @param releaseUrl                  URL of the latest release; null
 *                                    if the check failed
 * @param publishedAt                 publication timestamp of the release
 * @param error                       non-null if the check failed
 * @param checkedAt                   wall-clock time of the most recent
 *                                    attempted check
 */
public record UpdateStatus(
        String currentVersion,
        String latestVersion,
        boolean updateAvailable,
        String releaseUrl,
        String publishedAt,
        String error,
        Instant checkedAt) {

    /** Stub for the "we have no data yet" case. */
    public static UpdateStatus unknown(String current) {
        return new UpdateStatus(current, null, false, null, null, null, null);
    }

    /** Stub for the "the check failed" case. */
    public static UpdateStatus error(String current, String message) {
        return new UpdateStatus(current, null, false, null, null, message, Instant.now());
    }
}
