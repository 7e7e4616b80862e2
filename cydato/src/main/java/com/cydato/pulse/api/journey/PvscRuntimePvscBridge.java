package com.cydato.pulse.api.journey;

import com.cydato.pulse.pvcs.PvscRuntime;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PvscBridge} implementation that delegates to the StreamFlow
 * {@link PvscRuntime}.
 *
 * <p>Outcome mapping: any of {@code ACCEPTED}, {@code COMMITTED_SELF_VERIFIED},
 * or {@code DEGRADED_2OF2} maps to {@code accept=true}. All other outcomes
 * ({@code REJECTED}, {@code ESCALATED_HUMAN}, {@code FIREWALL_BLOCKED},
 * {@code SELF_VERIFY_FAILED}) map to {@code accept=false} — the operator
 * sees the outcome string in the run log.</p>
 */
public final class PvscRuntimePvscBridge implements PvscBridge {

    private static final Logger log = LoggerFactory.getLogger(PvscRuntimePvscBridge.class);

    private final PvscRuntime runtime;

    public PvscRuntimePvscBridge(PvscRuntime runtime) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
    }

    @Override
    public Result validate(String agentId, String topic, byte[] outputBytes) {
        try {
            // Only the topic and payload reach the runtime. The agent id appears only in the
            // failure log.
            PvscRuntime.ProcessingResult pr = runtime.process(topic, outputBytes);
            String outcomeName = pr.outcome().name();
            // Example: "PVSC ACCEPTED in 12ms (no reason given)" when the runtime supplies no
            // reason.
            String reason = String.format(
                    "PVSC %s in %dms (%s)",
                    outcomeName,
                    pr.consensusDurationMs(),
                    pr.reason() == null ? "no reason given" : pr.reason()
            );
            // There is no default branch, so a new outcome constant must be mapped here before
            // this compiles, and nothing is accepted by omission.
            boolean accept = switch (pr.outcome()) {
                case ACCEPTED,
                     COMMITTED_SELF_VERIFIED,
                     DEGRADED_2OF2 -> true;
                case REJECTED,
                     FIREWALL_BLOCKED,
                     ESCALATED_HUMAN,
                     SELF_VERIFY_FAILED -> false;
            };
            return new Result(accept, outcomeName, reason, pr.consensusDurationMs());
        } catch (Exception e) {
            log.warn("PVSC bridge call threw for topic {} (agent {}): {}",
                    topic, agentId, e.getMessage());
            // Any exception rejects the step, so a runtime failure never commits output. Zero
            // duration marks that no consensus timing exists.
            return Result.rejected("BRIDGE_ERROR",
                    "PVSC runtime threw: " + e.getMessage(), 0L);
        }
    }
}
