package com.cydato.agent.stream.state;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for opening per-agent {@link StateBackend} instances. The data
 * directory is resolved from the {@code pulse.data.dir} system
 * property, then {@code STREAMFLOW_PULSE_DATA}, then the user-home
 * default.
 */
public final class StateBackends {

    private static final Logger log = LoggerFactory.getLogger(StateBackends.class);

    /** System property overriding the data directory. */
    public static final String PULSE_DATA_PROPERTY = "pulse.data.dir";
    public static final String PULSE_DATA_ENV = "STREAMFLOW_PULSE_DATA";
    public static final String STREAMING_STATE_SUBDIR = "streaming-state";

    private StateBackends() {
    }

    /**
     * Resolve the data directory: the system property, then the
     * environment variable, then {@code <user.home>/.streamflow/pulse-data}.
     */
    public static Path pulseDataDirectory() {
        String prop = System.getProperty(PULSE_DATA_PROPERTY);
        // A blank property is ignored and falls through to the environment variable.
        if (prop != null && !prop.isBlank()) {
            return Paths.get(prop);
        }
        String env = System.getenv(PULSE_DATA_ENV);
        if (env != null && !env.isBlank()) {
            return Paths.get(env);
        }
        // With user.home unset, the default resolves under the working directory.
        String home = System.getProperty("user.home", ".");
        return Paths.get(home, ".streamflow", "pulse-data");
    }

    public static Path streamingStateDirectory() {
        return pulseDataDirectory().resolve(STREAMING_STATE_SUBDIR);
    }

    /**
     * Open the default {@link StateBackend} for a given agent. Always
     * returns a {@link TieredStateBackend} scoped to the agent's id,
     * with a 64 MiB hot budget.
     */
    public static StateBackend defaultBackend(String agentId) {
        // 64L * 1024 * 1024 = 67,108,864 bytes.
        return defaultBackend(agentId, 64L * 1024 * 1024);
    }

    public static StateBackend defaultBackend(String agentId, long hotBudgetBytes) {
        // Resolved on every call, so changing the property affects later opens.
        Path dir = streamingStateDirectory();
        log.info("Opening TieredStateBackend for agent {} at {} (hot budget {} bytes)",
                agentId, dir, hotBudgetBytes);
        // Returns the tiered backend, not the off-heap one.
        return new TieredStateBackend(agentId, dir, hotBudgetBytes);
    }

    /** Fresh in-memory backend. */
    public static StateBackend inMemory() {
        return new InMemoryStateBackend();
    }
}
