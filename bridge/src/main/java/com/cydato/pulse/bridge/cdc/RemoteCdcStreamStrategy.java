package com.cydato.pulse.bridge.cdc;

import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.connect.cdc.JdbcPollingCdcEngine;

import java.util.Objects;

/**
 * {@link CdcStreamStrategy} for {@link BridgeCdcStreamConfig.Mode#REMOTE}
 * — functionally the same as {@link EmbeddedCdcStreamStrategy}
 * (constructs a {@link JdbcPollingCdcEngine} and wraps it in a
 * {@link BridgeCdcSubscription}).
 */
public final class RemoteCdcStreamStrategy implements CdcStreamStrategy {

    /** Mode label this strategy services; matches the
     *  {@link BridgeCdcStreamConfig.Mode#REMOTE} constant. */
    public static final String MODE = "remote";

    /**
     * The mode label is the fixed MODE constant.
     */
    @Override
    public String mode() { return MODE; }

    @Override
    public CdcStreamSource open(BridgeCdcStreamConfig config) {
        Objects.requireNonNull(config, "config");
        // A config of any other mode is rejected with IllegalArgumentException.
        if (config.mode() != BridgeCdcStreamConfig.Mode.REMOTE) {
            throw new IllegalArgumentException(
                    "RemoteCdcStreamStrategy only handles REMOTE mode, got "
                            + config.mode());
        }
        // This uses the same JdbcPollingCdcEngine as the embedded strategy, with no
        // remote-specific wiring here. The engine is owned and closed by the subscription.
        JdbcPollingCdcEngine engine = new JdbcPollingCdcEngine(config.connectorConfig());
        return new BridgeCdcSubscription(
                config.subscriptionId(),
                MODE,
                engine,
                config.connectorConfig());
    }
}
