package com.cydato.common.config;

import java.nio.file.Path;
import java.util.List;

/**
 * TLS/SSL configuration for gRPC server and client connections.
 *
 * <p>Supports server-only TLS (one-way) and mutual TLS (two-way with client certificates).</p>
 *
 * @param enabled            whether TLS is enabled
 * @param certPath           path to the certificate chain file
 * @param keyPath            path to the private key file
 * @param mutualTls          if true, require and validate client certificates
 * @param trustCertPath      path to the trusted CA certificate file
 * @param pinnedCertificates list of pinned certificates (null = no pinning)
 */
public record TlsConfig(
        boolean enabled,
        Path certPath,
        Path keyPath,
        boolean mutualTls,
        Path trustCertPath,
        List<String> pinnedCertificates
) {
    /**
     * All checks apply only when TLS is enabled. Cert and key must be set together or both left
     * null. Both null is allowed, which is the client-side form.
     */
    public TlsConfig {
        if (enabled) {
            if (certPath != null && keyPath == null) {
                throw new IllegalArgumentException("tls.key.path is required when tls.cert.path is set");
            }
            if (keyPath != null && certPath == null) {
                throw new IllegalArgumentException("tls.cert.path is required when tls.key.path is set");
            }
            // Mutual TLS fails construction without a trust path, including in the pinned
            // factories that set mutual to true.
            if (mutualTls && trustCertPath == null) {
                throw new IllegalArgumentException("tls.trust.cert.path is required when mutual TLS is enabled");
            }
        }
        if (pinnedCertificates != null) {
            // The copy is immutable and does not follow later changes to the caller's list. It
            // throws NullPointerException on null elements. An empty list leaves pinning disabled.
            pinnedCertificates = List.copyOf(pinnedCertificates);
        }
    }

    /**
     * Creates a TLS config without certificate pinning.
     */
    public TlsConfig(boolean enabled, Path certPath, Path keyPath, boolean mutualTls, Path trustCertPath) {
        this(enabled, certPath, keyPath, mutualTls, trustCertPath, null);
    }

    /**
     * Returns true if certificate pinning is enabled (pinnedCertificates is non-null and non-empty).
     */
    public boolean pinningEnabled() {
        return pinnedCertificates != null && !pinnedCertificates.isEmpty();
    }

    /** Returns a disabled TLS configuration (plaintext). */
    public static TlsConfig disabled() {
        return new TlsConfig(false, null, null, false, null, null);
    }

    /** Returns a server-only TLS configuration. */
    public static TlsConfig serverTls(Path certPath, Path keyPath) {
        return new TlsConfig(true, certPath, keyPath, false, null, null);
    }

    /** Returns a mutual TLS configuration. */
    public static TlsConfig mutualTls(Path certPath, Path keyPath, Path trustCertPath) {
        return new TlsConfig(true, certPath, keyPath, true, trustCertPath, null);
    }

    /** Returns a mutual TLS configuration with certificate pinning. */
    public static TlsConfig mutualTlsPinned(Path certPath, Path keyPath, Path trustCertPath,
                                             List<String> pins) {
        return new TlsConfig(true, certPath, keyPath, true, trustCertPath, pins);
    }

    /** Returns a client-side TLS config with certificate pinning (server-TLS only). */
    public static TlsConfig clientTlsPinned(Path trustCertPath, List<String> pins) {
        // The trust path may be null here, because mutualTls is false and no check requires it.
        return new TlsConfig(true, null, null, false, trustCertPath, pins);
    }

    /** Returns a server-side TLS config with certificate pinning. */
    public static TlsConfig serverTlsPinned(Path certPath, Path keyPath,
                                             Path trustCertPath, List<String> pins) {
        // This sets mutualTls to true, so trustCertPath must be non-null or construction fails.
        return new TlsConfig(true, certPath, keyPath, true, trustCertPath, pins);
    }

    /** Returns a client-side config with only a trusted CA (no mutual auth). */
    public static TlsConfig clientTls(Path trustCertPath) {
        return new TlsConfig(true, null, null, false, trustCertPath, null);
    }
}
