package com.cydato.pulse.bridge.cdc;

import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.connect.cdc.JdbcPollingCdcEngine;

import java.util.Objects;

/**
 * {@link CdcStreamStrategy} for {@link BridgeCdcStreamConfig.Mode#EMBEDDED}
 * — constructs a fresh {@link JdbcPollingCdcEngine} per
 * subscription and wraps it in a {@link BridgeCdcSubscription}.
 *
 * <p>Subscription lifecycle (poll loop, cursor advance,
 * exception handling) lives in {@link BridgeCdcSubscription};
 * the engine itself lives in {@code com.cydato.connect.cdc}.</p>
 */
public final class EmbeddedCdcStreamStrategy implements CdcStreamStrategy {

    /** Mode label this strategy services; matches the
     *  {@link BridgeCdcStreamConfig.Mode#EMBEDDED} constant. */
    public static final String MODE = "embedded";

    /**
     * The mode label is the fixed MODE constant.
     */
    @Override
    public String mode() { return MODE; }

    @Override
    public CdcStreamSource open(BridgeCdcStreamConfig config) {
        Objects.requireNonNull(config, "config");
        // The enum is compared by identity. A config of any other mode is rejected, so a strategy
        // chosen by mode() must match config.mode().
        if (config.mode() != BridgeCdcStreamConfig.Mode.EMBEDDED) {
            throw new IllegalArgumentException(
                    "EmbeddedCdcStreamStrategy only handles EMBEDDED mode, got "
                            + config.mode());
        }
        // Each open builds a fresh engine owned by the returned subscription. The engine is closed
        // by that subscription's close().
        JdbcPollingCdcEngine engine = new JdbcPollingCdcEngine(config.connectorConfig());
        return new BridgeCdcSubscription(
                config.subscriptionId(),
                MODE,
                engine,
                config.connectorConfig());
    }
}
