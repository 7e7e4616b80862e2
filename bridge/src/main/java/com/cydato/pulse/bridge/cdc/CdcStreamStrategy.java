package com.cydato.pulse.bridge.cdc;

import com.cydato.agent.stream.cdc.CdcStreamSource;

/**
 * Builds a per-subscription {@link CdcStreamSource} from
 * the bound {@link BridgeCdcStreamConfig}. One strategy
 * per {@link BridgeCdcStreamConfig.Mode}, identified by
 * {@link #mode()}.
 */
public interface CdcStreamStrategy {

    /**
     * Mode label this strategy services.
     *
     * @return one of {@code embedded | remote | lite}
     */
    String mode();

    /**
     * Opens a CDC stream subscription.
     *
     * <p>The returned source is idle — the caller invokes
     * {@link CdcStreamSource#subscribe(java.util.function.Consumer)}
     * to start the polling loop.</p>
     *
     * @param config bound subscription config
     * @return open subscription
     */
    CdcStreamSource open(BridgeCdcStreamConfig config);
}
