package com.cydato.pulse.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent home for the currently-installed license token.
 *
 * <p>The token itself is stored verbatim in {@code <dataDir>/.license.jwt}.
 * On load we verify the token if one exists; on install we verify and
 * atomically replace. The verified in-memory {@link LicenseToken}
 * is cached so request-path checks don't re-verify.
 *
 * <p>This store never contacts the network. Refresh runs in
 * {@link LicenseRefreshService}.
 */
public final class EntitlementStore {
    private static final Logger log = LoggerFactory.getLogger(EntitlementStore.class);
    private static final String LICENSE_FILE = ".license.jwt";

    private final Path licensePath;
    private final LicenseVerifier verifier;
    /**
     * Starts as the FREE default so current() never returns null, even before load() or after a
     * failed load. currentRaw stays null until a token is loaded or installed.
     */
    private final AtomicReference<LicenseToken> current = new AtomicReference<>(LicenseToken.freeDefault());
    private final AtomicReference<String> currentRaw = new AtomicReference<>(null);

    public EntitlementStore(Path dataDir, LicenseVerifier verifier) {
        Objects.requireNonNull(dataDir, "dataDir");
        this.verifier = Objects.requireNonNull(verifier, "verifier");
        // Resolved against the absolute data dir, so getParent() in install() is non-null even
        // when dataDir is a bare relative name.
        this.licensePath = dataDir.toAbsolutePath().resolve(LICENSE_FILE);
    }

    public Path licensePath() { return licensePath; }

    /** Boot-time load — verifies the on-disk token if present, else FREE. */
    public void load() {
        if (!Files.isRegularFile(licensePath)) {
            log.info("No license file at {} — running in FREE plan.", licensePath);
            return;
        }
        try {
            // Trimmed so a trailing newline from editing doesn't reach the verifier. A
            // whitespace-only file counts as empty.
            String raw = Files.readString(licensePath, StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) {
                log.info("License file at {} is empty — FREE plan.", licensePath);
                return;
            }
            // The cache is set only after verify succeeds. A verification or read failure leaves
            // the FREE default in place.
            LicenseToken tok = verifier.verify(raw);
            current.set(tok);
            currentRaw.set(raw);
            log.info("Loaded license: plan={} email={} expiresAt={} templates={} kid={}",
                    tok.plan(), tok.email(), tok.planExpiresAt(), tok.ownedTemplates().size(), tok.kid());
        } catch (LicenseVerifier.InvalidLicenseException e) {
            log.warn("License file at {} failed verification: {} — running in FREE plan.", licensePath, e.getMessage());
        } catch (IOException e) {
            log.warn("Failed to read license file {}: {} — FREE plan.", licensePath, e.getMessage());
        }
    }

    /**
     * Verify the given token, write it atomically, swap
     * the in-memory cache. Throws {@link LicenseVerifier.InvalidLicenseException}
     * if the token doesn't verify — nothing is written in
     * that case, preserving whatever was previously installed.
     */
    public synchronized LicenseToken install(String rawToken)
            throws LicenseVerifier.InvalidLicenseException, IOException {
        Objects.requireNonNull(rawToken, "rawToken");
        // Verify FIRST so we never persist an invalid token
        LicenseToken verified = verifier.verify(rawToken);

        Files.createDirectories(licensePath.getParent());
        // The temp file lives in the target's own directory, because ATOMIC_MOVE cannot cross file
        // stores.
        Path tmp = Files.createTempFile(licensePath.getParent(), ".license-", ".tmp");
        try {
            Files.writeString(tmp, rawToken.trim(), StandardCharsets.UTF_8);
            // ATOMIC_MOVE means readers see either the whole old file or the whole new one. If the
            // move fails, the previous file stays as it was.
            Files.move(tmp, licensePath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Clean up the temp if the move didn't complete
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            // Rethrown after cleanup. The cache is untouched, so memory and disk still agree on
            // the previous token.
            throw e;
        }

        // The cache is swapped only once the file is in place. A write failure never leaves memory
        // ahead of disk.
        current.set(verified);
        currentRaw.set(rawToken.trim());
        log.info("Installed license: plan={} email={} expiresAt={} templates={} kid={}",
                verified.plan(), verified.email(), verified.planExpiresAt(),
                verified.ownedTemplates().size(), verified.kid());
        return verified;
    }

    /** Drop the persisted token and revert to FREE. */
    public synchronized void clear() throws IOException {
        // Delete runs first. If it throws, the cache keeps the old token, matching the file still
        // on disk.
        Files.deleteIfExists(licensePath);
        current.set(LicenseToken.freeDefault());
        currentRaw.set(null);
        log.info("License cleared — running in FREE plan.");
    }

    public LicenseToken current() { return current.get(); }

    /** Raw JWT as stored on disk, or {@code null} if none is installed. */
    public String currentRaw() { return currentRaw.get(); }
}
