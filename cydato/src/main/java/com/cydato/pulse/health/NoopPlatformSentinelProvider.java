package com.cydato.pulse.health;

import java.util.List;

/**
 * Default no-op provider — used when no other provider is registered.
 * All reads return an "UNKNOWN" empty snapshot so callers can render an
 * empty state rather than null-pointer.
 */
public final class NoopPlatformSentinelProvider implements PlatformSentinelProvider {

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public String name() {
        return "noop";
    }

    @Override
    public boolean isActive() {
        // Always false, so the handler's "active" field shows no sentinel is emitting.
        return false;
    }

    @Override
    public HealthReportView latestReport() {
        return HealthReportView.empty();
    }

    @Override
    public List<HealthReportView> reportHistory(int maxCount) {
        // Ignores maxCount; the history is always empty, whatever the cap.
        return List.of();
    }

    @Override
    public HealthReportView observeNow() {
        return HealthReportView.empty();
    }
}
