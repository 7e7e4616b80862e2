package com.cydato.common.config;

import com.cydato.common.util.Preconditions;

/**
 * Configuration for the gRPC server used by StreamFlow brokers.
 *
 * <p>This record contains the network settings, TLS configuration and message size
 * limit for a gRPC server. The configuration is immutable.
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * GrpcServerConfig config = new GrpcServerConfig(9090, 4 * 1024 * 1024, 5L, tlsConfig);
 *
 * // Or use default settings with no TLS
 * GrpcServerConfig defaultConfig = GrpcServerConfig.withDefaults();
 * }</pre>
 *
 * @param port                   the TCP port number the server should listen on (must be positive)
 * @param maxInboundMessageSize  maximum size of an inbound message in bytes (must be positive)
 * @param shutdownTimeoutSeconds timeout in seconds to wait for graceful shutdown (must be positive)
 * @param tlsConfig              the TLS configuration, may be null for plaintext
 * @see TlsConfig
 */
public record GrpcServerConfig(
    int port,
    int maxInboundMessageSize,
    long shutdownTimeoutSeconds,
    TlsConfig tlsConfig
) {

    /**
     * Compact constructor with validation for configuration parameters.
     */
    public GrpcServerConfig {
        Preconditions.requirePositive(port, "port");
        Preconditions.requirePositive(maxInboundMessageSize, "maxInboundMessageSize");
        Preconditions.requirePositive(
            (int) Math.max(Integer.MIN_VALUE, Math.min(shutdownTimeoutSeconds, Integer.MAX_VALUE)),
            "shutdownTimeoutSeconds");

        // If tlsConfig is null, use a disabled TLS config
        if (tlsConfig == null) {
            // Normalising here means tlsConfig() never returns null, even when the canonical
            // constructor is called directly with null.
            tlsConfig = TlsConfig.disabled();
        }
    }

    /**
     * Creates a new server configuration with the specified parameters and no TLS.
     *
     * @param port                   the TCP port number
     * @param maxInboundMessageSize  maximum inbound message size in bytes
     * @param shutdownTimeoutSeconds graceful shutdown timeout in seconds
     */
    public GrpcServerConfig(int port, int maxInboundMessageSize, long shutdownTimeoutSeconds) {
        // Delegating to the canonical constructor keeps one validation path for every way of
        // creating the record.
        this(port, maxInboundMessageSize, shutdownTimeoutSeconds, TlsConfig.disabled());
    }

    /**
     * Creates a new server configuration with defaults and no TLS.
     *
     * <p>Default values:
     * <ul>
     *   <li>Port: 9090</li>
     *   <li>Max message size: 4 MiB (4,194,304 bytes)</li>
     *   <li>Shutdown timeout: 5 seconds</li>
     *   <li>TLS: disabled</li>
     * </ul>
     *
     * @return new GrpcServerConfig with default values
     */
    public static GrpcServerConfig withDefaults() {
        // 4 * 1024 * 1024 = 4,194,304 bytes, well within int range.
        return new GrpcServerConfig(9090, 4 * 1024 * 1024, 5L);
    }

    /**
     * Creates a new server configuration with the specified port and defaults for other values.
     *
     * @param port the TCP port number to use
     * @return new GrpcServerConfig with the specified port and default values for other settings
     */
    public static GrpcServerConfig onPort(int port) {
        // Same size and timeout as withDefaults(); keep the two in step when changing either. The
        // port is checked by the compact constructor, so zero or a negative port throws here.
        return new GrpcServerConfig(port, 4 * 1024 * 1024, 5L);
    }
}
