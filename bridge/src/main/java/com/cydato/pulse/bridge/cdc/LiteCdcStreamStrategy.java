package com.cydato.pulse.bridge.cdc;

import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.connect.cdc.JdbcPollingCdcEngine;

import java.util.Objects;

/**
 * {@link CdcStreamStrategy} for {@link BridgeCdcStreamConfig.Mode#LITE}
 * — wraps {@link JdbcPollingCdcEngine} the same way as
 * {@link EmbeddedCdcStreamStrategy}.
 */
public final class LiteCdcStreamStrategy implements CdcStreamStrategy {

    /** Mode label this strategy services; matches the
     *  {@link BridgeCdcStreamConfig.Mode#LITE} constant. */
    public static final String MODE = "lite";

    /**
     * The mode label is the fixed MODE constant.
     */
    @Override
    public String mode() { return MODE; }

    @Override
    public CdcStreamSource open(BridgeCdcStreamConfig config) {
        Objects.requireNonNull(config, "config");
        // A config of any other mode is rejected with IllegalArgumentException.
        if (config.mode() != BridgeCdcStreamConfig.Mode.LITE) {
            throw new IllegalArgumentException(
                    "LiteCdcStreamStrategy only handles LITE mode, got "
                            + config.mode());
        }
        // This uses the same engine class and wiring as the embedded strategy. Each open builds a
        // new engine that the subscription owns.
        JdbcPollingCdcEngine engine = new JdbcPollingCdcEngine(config.connectorConfig());
        return new BridgeCdcSubscription(
                config.subscriptionId(),
                MODE,
                engine,
                config.connectorConfig());
    }
}
