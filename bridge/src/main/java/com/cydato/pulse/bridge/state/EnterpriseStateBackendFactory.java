/*
 * Supplies off-heap tiered state backends. Each create call logs the agent, the streaming state
 * directory and the hot-memory budget, then builds a new backend over that directory. The other
 * methods only return fixed descriptors: priority 100, a name, an implementation tag and an
 * enterprise flag.
 */
package com.cydato.pulse.bridge.state;

import com.cydato.agent.stream.state.OffHeapTieredStateBackend;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateBackends;
import com.cydato.pulse.dataplane.state.StateBackendFactory;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise {@link StateBackendFactory}: produces
 * {@link OffHeapTieredStateBackend} instances rooted at
 * {@link StateBackends#streamingStateDirectory()}.
 *
 * <p>Priority {@code 100}.
 */
public final class EnterpriseStateBackendFactory implements StateBackendFactory {

    private static final Logger log = LoggerFactory.getLogger(EnterpriseStateBackendFactory.class);

    @Override public int priority() { return 100; }
    @Override public String name() { return "tiered-offheap"; }
    @Override public String implementationTag() { return "off-heap"; }
    @Override public boolean isEnterprise() { return true; }

    @Override
    public StateBackend create(String agentId, long hotBudgetBytes) {
        // The directory is fetched with no agent-specific argument, so the agent id reaches the
        // backend only through its constructor.
        Path dir = StateBackends.streamingStateDirectory();
        log.info("Opening OffHeapTieredStateBackend for agent {} at {} (hot budget {} bytes)",
                 agentId, dir, hotBudgetBytes);
        return new OffHeapTieredStateBackend(agentId, dir, hotBudgetBytes);
    }
}
