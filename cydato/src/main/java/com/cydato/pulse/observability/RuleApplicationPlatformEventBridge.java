package com.cydato.pulse.observability;

import com.cydato.agent.reasoning.RuleApplicationObserver;

import java.util.Objects;

/**
 * Bridges a {@link RuleApplicationObserver.RuleApplicationRecord} to a
 * {@link PlatformEvent} of category {@code RULE_APPLIED} on the
 * {@link PlatformEventPublisher}.
 *
 * <p>Publish failures are swallowed so the caller never fails because of
 * the fan-out.
 */
public final class RuleApplicationPlatformEventBridge implements RuleApplicationObserver {

    private final PlatformEventPublisher publisher;

    public RuleApplicationPlatformEventBridge(PlatformEventPublisher publisher) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
    }

    @Override
    public void onRuleApplied(RuleApplicationRecord record) {
        // A null record publishes nothing.
        if (record == null) return;
        // Only the publish call below is guarded. An exception from the record accessors or the
        // builder still reaches the caller.
        var data = PlatformEvent.dataBuilder()
            .put("rule", record.ruleName())
            .put("actionCount", record.actionCount())
            .put("latencyMicros", record.latencyMicros())
            .put("defaultRule", record.defaultRule());
        try {
            // A null agent name is published as "unknown".
            publisher.publish(PlatformEventCategory.RULE_APPLIED,
                record.agentName() != null ? record.agentName() : "unknown",
                data.build());
        } catch (RuntimeException ignore) {
            // Reasoning hot path must not blow up on a publish failure.
        }
    }
}
