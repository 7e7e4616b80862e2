package com.cydato.pulse.agent.builtin;

import com.cydato.pulse.agent.PulseAgentConfig;

import java.util.List;
import java.util.Map;

/**
 * Static factory for creating a pre-configured alerting agent. Consumes messages from
 * {@code pulse.monitoring} and emits alert events to {@code pulse.alerts} when rules match.
 */
public final class AlertAgent {

  private AlertAgent() {}

  /**
   * Rules sit in a List, so their order is kept; only the critical rule carries a priority, here
   * 10. Map.of rejects null or duplicate keys.
   */
  public static PulseAgentConfig create() {
    return new PulseAgentConfig(
        "pulse-alert",
        "rule-based",
        "pulse.monitoring",
        "pulse.alerts",
        "Monitors data and sends alerts when conditions are met",
        1,
        0.0,
        Map.of(
            "rules",
            List.of(
                Map.of("condition", "level == \"error\"", "action", "emit"),
                Map.of(
                    "condition", "level == \"critical\"", "action", "emit", "priority", 10))));
  }
}
