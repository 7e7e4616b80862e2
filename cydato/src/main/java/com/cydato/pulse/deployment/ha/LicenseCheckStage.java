package com.cydato.pulse.deployment.ha;

import com.cydato.pulse.license.FeatureGate;

import java.util.Map;

/**
 * Confirms the operator's license tier explicitly permits HA.
 *
 * <p>The {@link FeatureGate#deploymentEligibility()} snapshot
 * already captures this rule, so the stage is essentially a
 * lens onto that snapshot. When BLOCKED the details map
 * carries the current plan, the required plan and the gated
 * feature.
 */
public final class LicenseCheckStage implements UpgradeStage {

    @Override public String id() { return "license-check"; }
    @Override public String label() { return "License tier permits HA"; }

    @Override
    public String description() {
        return "Verifies that the active license token is ENTERPRISE "
                + "— HA is gated to Tier-3 (Phase 8.F.4).";
    }

    @Override
    public StageResult execute(StageContext context) {
        // The decision comes entirely from this snapshot; the stage never reads the token itself.
        FeatureGate.DeploymentEligibility e = context.featureGate().deploymentEligibility();
        if (e.haAllowed()) {
            return StageResult.success(
                    "License plan " + e.currentPlan().name() + " permits HA.",
                    Map.of(
                            "currentPlan", e.currentPlan().name(),
                            "minimumPlan", e.haMinimumPlan().name()));
        }
        // The blocked result names the minimum plan "requiredPlan", while success uses
        // "minimumPlan". Readers of details must use the key that matches the verdict.
        return StageResult.blocked(
                "License plan " + e.currentPlan().name()
                        + " does not permit HA. Upgrade to "
                        + e.haMinimumPlan().name() + " first.",
                Map.of(
                        "currentPlan", e.currentPlan().name(),
                        "requiredPlan", e.haMinimumPlan().name(),
                        "feature", "HA_DEPLOYMENT"));
    }
}
