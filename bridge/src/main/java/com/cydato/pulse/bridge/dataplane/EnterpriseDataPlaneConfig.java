/*
 * Holds the settings for the enterprise data plane as an immutable object that only the nested
 * Builder can create. The Builder starts from defaults, checks each value in its setter (ranges,
 * nulls, blanks), and build() then checks the fields the chosen mode needs before handing itself
 * to the private constructor. Fields for the mode not chosen are still copied but never validated
 * by build(). Nullable remote auth values become Optionals, so their getters return an empty
 * Optional rather than null when unset.
 */
package com.cydato.pulse.bridge.dataplane;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Configuration for the enterprise data-plane strategy.
 *
 * <p>Two modes:
 *
 * <ul>
 *   <li>{@link Mode#EMBEDDED} — boots and owns an in-JVM streamflow-core
 *       engine backed by an on-disk log.</li>
 *   <li>{@link Mode#REMOTE} — connects to an external StreamFlow
 *       cluster.</li>
 * </ul>
 *
 * <p>Embedded mode REQUIRES a {@code dataDir}: the engine writes its log
 * files there. Point it at a persistent volume in production — losing the
 * dir loses the partitions.</p>
 */
public final class EnterpriseDataPlaneConfig {

    /**
     * Decides which group of fields build() insists on: EMBEDDED needs a data directory, REMOTE
     * needs a non-blank bootstrap string.
     */
    public enum Mode {
        EMBEDDED,
        REMOTE
    }

    private final Mode mode;

    // --- Embedded-mode fields ---
    private final Path embeddedDataDir;
    /**
     * Both counts are at least 1 when set through the Builder; the default shard count comes from
     * the processor count of the JVM that builds the config.
     */
    private final int embeddedShardCount;
    private final int embeddedDefaultPartitions;
    private final long minimumHeapBytes;
    private final int embeddedSegmentBytes;
    private final int embeddedMaxIndexBytes;
    private final int embeddedIndexIntervalBytes;

    // --- Remote-mode fields ---
    private final String remoteBootstrap;
    private final boolean remoteTls;
    /**
     * Empty unless remoteSasl was called; the three SASL values are set together, so they are
     * either all present or all empty.
     */
    private final Optional<SaslMechanism> remoteSaslMechanism;
    private final Optional<String> remoteSaslUsername;
    private final Optional<String> remoteSaslPassword;
    private final Duration remoteRequestTimeout;
    private final String clientIdPrefix;

    // Opt-in native StreamFlow client settings; disabled by default.
    private final boolean remoteNative;
    private final int remoteNativePort;
    private final Optional<String> remoteNativeAuthToken;

    public enum SaslMechanism { PLAIN, SCRAM_SHA_256, SCRAM_SHA_512 }

    /**
     * Does no checks of its own; it relies on build() and the Builder setters having validated
     * everything first.
     */
    private EnterpriseDataPlaneConfig(Builder b) {
        this.mode = b.mode;
        this.embeddedDataDir = b.embeddedDataDir;
        this.embeddedShardCount = b.embeddedShardCount;
        this.embeddedDefaultPartitions = b.embeddedDefaultPartitions;
        this.minimumHeapBytes = b.minimumHeapBytes;
        this.embeddedSegmentBytes = b.embeddedSegmentBytes;
        this.embeddedMaxIndexBytes = b.embeddedMaxIndexBytes;
        this.embeddedIndexIntervalBytes = b.embeddedIndexIntervalBytes;
        this.remoteBootstrap = b.remoteBootstrap;
        this.remoteTls = b.remoteTls;
        // ofNullable turns a missing Builder value into Optional.empty(), so callers test
        // isPresent() instead of checking for null.
        this.remoteSaslMechanism = Optional.ofNullable(b.remoteSaslMechanism);
        this.remoteSaslUsername = Optional.ofNullable(b.remoteSaslUsername);
        this.remoteSaslPassword = Optional.ofNullable(b.remoteSaslPassword);
        this.remoteRequestTimeout = b.remoteRequestTimeout;
        this.clientIdPrefix = b.clientIdPrefix;
        this.remoteNative = b.remoteNative;
        this.remoteNativePort = b.remoteNativePort;
        this.remoteNativeAuthToken = Optional.ofNullable(b.remoteNativeAuthToken);
    }

    public Mode mode() { return mode; }

    public Path embeddedDataDir() { return embeddedDataDir; }

    public int embeddedShardCount() { return embeddedShardCount; }

    public int embeddedDefaultPartitions() { return embeddedDefaultPartitions; }

    /**
     * Zero means the startup heap-headroom check always passes, since free heap is never negative.
     */
    public long minimumHeapBytes() { return minimumHeapBytes; }

    public int embeddedSegmentBytes() { return embeddedSegmentBytes; }

    public int embeddedMaxIndexBytes() { return embeddedMaxIndexBytes; }

    public int embeddedIndexIntervalBytes() { return embeddedIndexIntervalBytes; }

    public String remoteBootstrap() { return remoteBootstrap; }

    public boolean remoteTls() { return remoteTls; }

    public Optional<SaslMechanism> remoteSaslMechanism() { return remoteSaslMechanism; }

    public Optional<String> remoteSaslUsername() { return remoteSaslUsername; }

    public Optional<String> remoteSaslPassword() { return remoteSaslPassword; }

    public Duration remoteRequestTimeout() { return remoteRequestTimeout; }

    public boolean remoteNative() { return remoteNative; }

    public int remoteNativePort() { return remoteNativePort; }

    public Optional<String> remoteNativeAuthToken() { return remoteNativeAuthToken; }

    public String clientIdPrefix() { return clientIdPrefix; }

    /**
     * Each call returns a new Builder with its own defaults, so builders are not shared between
     * configs.
     */
    public static Builder builder() { return new Builder(); }

    /** Convenience factory for the common case — embedded mode, just a dataDir. */
    public static EnterpriseDataPlaneConfig embedded(Path dataDir) {
        // Every other field keeps its Builder default; a null dataDir makes build() throw
        // NullPointerException.
        return builder().mode(Mode.EMBEDDED).embeddedDataDir(dataDir).build();
    }

    /** Convenience factory for remote-mode quick-start. */
    public static EnterpriseDataPlaneConfig remote(String bootstrap) {
        // A null or blank bootstrap makes build() throw IllegalArgumentException, and TLS and SASL
        // stay off.
        return builder().mode(Mode.REMOTE).remoteBootstrap(bootstrap).build();
    }

    public static final class Builder {
        /**
         * Because EMBEDDED is the default, builder().build() with no data directory fails.
         */
        private Mode mode = Mode.EMBEDDED;
        private Path embeddedDataDir;
        /**
         * Evaluated when the Builder is created, e.g. a JVM reporting 8 processors gives 8 shards
         * unless overridden.
         */
        private int embeddedShardCount = Runtime.getRuntime().availableProcessors();
        private int embeddedDefaultPartitions = 1;
        // 256 MiB floor for the startup heap check; minimumHeapBytes(0)
        // disables it.
        private long minimumHeapBytes = 256L * 1024 * 1024;
        /**
         * 256 * 1024 * 1024 = 268435456 bytes, which still fits in an int.
         */
        private int embeddedSegmentBytes = 256 * 1024 * 1024;
        private int embeddedMaxIndexBytes = 4 * 1024 * 1024;
        /**
         * This 4 KiB default is below the 4 MiB index default, so the defaults pass the
         * interval-versus-max check.
         */
        private int embeddedIndexIntervalBytes = 4 * 1024;

        private String remoteBootstrap;
        private boolean remoteTls = false;
        private SaslMechanism remoteSaslMechanism;
        private String remoteSaslUsername;
        private String remoteSaslPassword;
        private Duration remoteRequestTimeout = Duration.ofSeconds(30);
        private String clientIdPrefix = "pulse-bridge";

        private boolean remoteNative = false;
        private int remoteNativePort = 9094;
        private String remoteNativeAuthToken;

        public Builder mode(Mode value) {
            this.mode = Objects.requireNonNull(value, "mode");
            return this;
        }

        /**
         * Not null-checked here; a null directory is rejected only in build() and only when mode
         * is EMBEDDED.
         */
        public Builder embeddedDataDir(Path value) {
            this.embeddedDataDir = value;
            return this;
        }

        public Builder embeddedShardCount(int value) {
            if (value < 1) {
                throw new IllegalArgumentException(
                        "embeddedShardCount must be >= 1, was " + value);
            }
            this.embeddedShardCount = value;
            return this;
        }

        public Builder embeddedDefaultPartitions(int value) {
            if (value < 1) {
                throw new IllegalArgumentException(
                        "embeddedDefaultPartitions must be >= 1, was " + value);
            }
            this.embeddedDefaultPartitions = value;
            return this;
        }

        public Builder embeddedSegmentBytes(int value) {
            if (value < 1) {
                throw new IllegalArgumentException(
                        "embeddedSegmentBytes must be >= 1, was " + value);
            }
            this.embeddedSegmentBytes = value;
            return this;
        }

        public Builder embeddedMaxIndexBytes(int value) {
            if (value < 1) {
                throw new IllegalArgumentException(
                        "embeddedMaxIndexBytes must be >= 1, was " + value);
            }
            this.embeddedMaxIndexBytes = value;
            return this;
        }

        public Builder embeddedIndexIntervalBytes(int value) {
            if (value < 1) {
                throw new IllegalArgumentException(
                        "embeddedIndexIntervalBytes must be >= 1, was " + value);
            }
            // Compares against whatever embeddedMaxIndexBytes holds when this setter runs, so call
            // order matters: setting the max to 8 MiB and then the interval to 6 MiB passes, while
            // setting a 6 MiB interval first throws against the 4 MiB default.
            if (value > this.embeddedMaxIndexBytes) {
                // An interval larger than the index cap is a config error.
                throw new IllegalArgumentException(
                        "embeddedIndexIntervalBytes (" + value
                                + ") must be <= embeddedMaxIndexBytes ("
                                + this.embeddedMaxIndexBytes + ")");
            }
            this.embeddedIndexIntervalBytes = value;
            return this;
        }

        /**
         * Set to {@code 0} to disable the startup heap-headroom guard.
         */
        public Builder minimumHeapBytes(long value) {
            // Negative values are rejected, but zero is allowed and switches the heap check off.
            if (value < 0) {
                throw new IllegalArgumentException(
                        "minimumHeapBytes must be >= 0, was " + value);
            }
            this.minimumHeapBytes = value;
            return this;
        }

        public Builder remoteBootstrap(String value) {
            this.remoteBootstrap = value;
            return this;
        }

        public Builder remoteTls(boolean value) {
            this.remoteTls = value;
            return this;
        }

        /**
         * All three arguments are required together, which keeps the mechanism, username and
         * password consistent.
         */
        public Builder remoteSasl(SaslMechanism mechanism, String username, String password) {
            this.remoteSaslMechanism = Objects.requireNonNull(mechanism, "mechanism");
            this.remoteSaslUsername = Objects.requireNonNull(username, "username");
            this.remoteSaslPassword = Objects.requireNonNull(password, "password");
            return this;
        }

        public Builder remoteRequestTimeout(Duration value) {
            Objects.requireNonNull(value, "remoteRequestTimeout");
            // A zero or negative duration throws, so the stored timeout is always strictly
            // positive; the default is 30 seconds.
            if (value.isNegative() || value.isZero()) {
                throw new IllegalArgumentException(
                        "remoteRequestTimeout must be > 0, was " + value);
            }
            this.remoteRequestTimeout = value;
            return this;
        }

        public Builder clientIdPrefix(String value) {
            Objects.requireNonNull(value, "clientIdPrefix");
            // isBlank also rejects whitespace-only strings such as "  ".
            if (value.isBlank()) {
                throw new IllegalArgumentException("clientIdPrefix must not be blank");
            }
            this.clientIdPrefix = value;
            return this;
        }

        /**
         * Opt into the native StreamFlow client for remote mode.
         */
        public Builder remoteNative(boolean value) {
            this.remoteNative = value;
            return this;
        }

        /** Port for {@link #remoteNative(boolean)} mode. */
        public Builder remoteNativePort(int value) {
            // Only ports 1 to 65535 are accepted; the default is 9094.
            if (value < 1 || value > 65535) {
                throw new IllegalArgumentException(
                        "remoteNativePort must be 1..65535, was " + value);
            }
            this.remoteNativePort = value;
            return this;
        }

        /** Optional auth token for the native client. */
        public Builder remoteNativeAuthToken(String value) {
            // Null is allowed and ends up as an empty Optional after build().
            this.remoteNativeAuthToken = value;
            return this;
        }

        public EnterpriseDataPlaneConfig build() {
            Objects.requireNonNull(mode, "mode");
            // Only the selected mode's required fields are checked, so a REMOTE config may still
            // carry embedded values and the reverse.
            if (mode == Mode.EMBEDDED) {
                Objects.requireNonNull(embeddedDataDir, "embeddedDataDir must be set when mode=EMBEDDED");
            } else {
                if (remoteBootstrap == null || remoteBootstrap.isBlank()) {
                    throw new IllegalArgumentException(
                            "remoteBootstrap must be set when mode=REMOTE");
                }
                // Username and password are required only once a mechanism is set; without a
                // mechanism, SASL stays fully absent.
                if (remoteSaslMechanism != null) {
                    Objects.requireNonNull(remoteSaslUsername, "remoteSaslUsername");
                    Objects.requireNonNull(remoteSaslPassword, "remoteSaslPassword");
                }
            }
            return new EnterpriseDataPlaneConfig(this);
        }
    }
}
