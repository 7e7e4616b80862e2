/*
 * Builds one health map for the service, in the form status, service, version, uptime, boot time,
 * components, tracing. snapshot() runs six checks in a fixed order, and each check adds one
 * component map with a status of ok, degraded, down or unknown. computeOverall then reads those
 * maps back to pick the top-level status. Any collaborator passed in as null reports that
 * component as unknown and does not fail the call. The watchdog reference is only stored and
 * handed back by watchdog().
 */
package com.cydato.pulse.runtime;

import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.backup.BackupService;
import com.cydato.pulse.backup.RestoreService;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.observability.PulseTracer;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.update.UpdateCheckerService;
import com.cydato.pulse.update.UpdateStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health-status assembler.
 *
 * <p>Collects per-component status, counters, and the update-availability
 * info into one map. Status strings come from a tight vocabulary:
 * {@code ok | degraded | down | unknown}. The overall verdict is a rollup
 * so callers don't need to inspect every subsection.</p>
 */
public final class HealthProbe {

    private static final Logger log = LoggerFactory.getLogger(HealthProbe.class);

    /**
     * Taken when the probe is constructed, so uptimeSeconds counts from the probe's creation and
     * not from process start.
     */
    private final Instant bootTime = Instant.now();
    private final PulseConfig config;
    private final PulseStore pulseStore;
    private final PulseAgentManager agentManager;
    private final BackupService backupService;
    private final RestoreService restoreService;
    private final UpdateCheckerService updateChecker;
    private final AgentWatchdog watchdog;

    public HealthProbe(PulseConfig config,
                       PulseStore pulseStore,
                       PulseAgentManager agentManager,
                       BackupService backupService,
                       RestoreService restoreService,
                       UpdateCheckerService updateChecker,
                       AgentWatchdog watchdog) {
        this.config = config;
        this.pulseStore = pulseStore;
        this.agentManager = agentManager;
        this.backupService = backupService;
        this.restoreService = restoreService;
        this.updateChecker = updateChecker;
        this.watchdog = watchdog;
    }

    /** Build the health payload. */
    public Map<String, Object> snapshot() {
        // A LinkedHashMap keeps keys in insertion order, so the payload fields appear in the order
        // they are put.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("service", "streamflow-pulse");
        out.put("version", PulseVersion.current());
        out.put("uptimeSeconds", Duration.between(bootTime, Instant.now()).toSeconds());
        out.put("bootTime", bootTime.toString());

        // Insertion order matters here: computeOverall walks these entries in this order, and the
        // first down or degraded entry it meets decides the result.
        Map<String, Object> components = new LinkedHashMap<>();
        // (1) Database
        boolean dbOk = checkDb(components);
        // (2) LLM provider
        checkLlm(components);
        // (3) Staged restore
        checkRestore(components);
        // (4) Backup cadence
        checkBackup(components);
        // (5) Agents
        checkAgents(components);
        // (6) Update checker
        checkUpdates(components);

        out.put("components", components);
        out.put("tracing", Map.of("enabled", PulseTracer.isEnabled()));

        // Roll-up status — DB failure means down, otherwise the first
        // down/degraded component decides.
        String overall = computeOverall(dbOk, components);
        // Copies into a fresh map with status first, so the verdict leads the payload even though
        // it can only be computed after all the checks have run.
        Map<String, Object> ordered = new LinkedHashMap<>();
        ordered.put("status", overall);
        ordered.putAll(out);
        return ordered;
    }

    // ── Subsections ──────────────────────────────────────────────

    private boolean checkDb(Map<String, Object> components) {
        Map<String, Object> c = new LinkedHashMap<>();
        // Stays false when no store is registered, so a null pulseStore makes the overall status
        // down even though this component itself reads unknown.
        boolean ok = false;
        if (pulseStore == null) {
            c.put("status", "unknown");
            c.put("detail", "no pulse store registered");
        } else {
            try {
                PulseStore.HealthStatus status = pulseStore.health();
                ok = status.ok();
                c.put("status", ok ? "ok" : "down");
                // A detail is attached only for a failing check that supplied non-empty text; a
                // healthy database reports its status alone.
                if (!ok && status.detail() != null && !status.detail().isEmpty()) {
                    c.put("detail", status.detail());
                }
            } catch (Exception e) {
                c.put("status", "down");
                c.put("detail", e.getMessage());
            }
        }
        components.put("database", c);
        return ok;
    }

    private void checkLlm(Map<String, Object> components) {
        Map<String, Object> c = new LinkedHashMap<>();
        if (config == null) {
            c.put("status", "unknown");
        } else if (config.isLlmMockMode()) {
            c.put("status", "degraded");
            c.put("detail", "LLM running in echo / mock mode — configure a real provider in Settings > AI");
            c.put("provider", config.getLlmProvider());
        } else {
            c.put("status", "ok");
            c.put("provider", config.getLlmProvider());
            c.put("model", config.getLlmModel());
        }
        components.put("llm", c);
    }

    private void checkRestore(Map<String, Object> components) {
        Map<String, Object> c = new LinkedHashMap<>();
        if (restoreService == null) {
            c.put("status", "unknown");
        } else {
            // A staged restore marks the component degraded until a restart applies it; an empty
            // Optional means nothing is pending.
            restoreService.pending().ifPresentOrElse(m -> {
                c.put("status", "degraded");
                c.put("detail", "Restore staged — restart required to apply");
                c.put("snapshotId", m.snapshotId());
                c.put("snapshotVersion", m.snapshotVersion());
            }, () -> c.put("status", "ok"));
        }
        components.put("restore", c);
    }

    private void checkBackup(Map<String, Object> components) {
        Map<String, Object> c = new LinkedHashMap<>();
        if (backupService == null) {
            c.put("status", "unknown");
        } else {
            // Any exception raised here, whether from listing folders, reading a modification time
            // or using config, turns the component into unknown instead of failing the whole
            // snapshot.
            try {
                List<Path> folders = backupService.listBackups();
                c.put("count", folders.size());
                c.put("retainCount", backupService.retainCount());
                if (folders.isEmpty()) {
                    c.put("status", "ok");
                    c.put("detail", "no snapshots yet — waiting for first scheduled run");
                } else {
                    // Uses the first listed folder as the newest snapshot and takes its age from
                    // the file-system modification time.
                    Path latest = folders.get(0);
                    long ageSec = Duration.between(
                            Files.getLastModifiedTime(latest).toInstant(), Instant.now()).toSeconds();
                    c.put("latestSnapshotAgeSeconds", ageSec);
                    // Sets the limit at three intervals, with the hour count clamped to at least
                    // 1. For example, 24 hours gives 3*24*3600 = 259200 s, and 0 hours gives 10800
                    // s.
                    long thresholdSec = 3L * Math.max(1, config.getBackupIntervalHours()) * 3600L;
                    // An old snapshot degrades the component only while backups are enabled; with
                    // backups off it stays ok and still reports its age.
                    if (ageSec > thresholdSec && config.isBackupEnabled()) {
                        c.put("status", "degraded");
                        c.put("detail", "latest snapshot is older than 3x the configured interval");
                    } else {
                        c.put("status", "ok");
                    }
                }
            } catch (Exception e) {
                c.put("status", "unknown");
                c.put("detail", e.getMessage());
            }
        }
        components.put("backup", c);
    }

    private void checkAgents(Map<String, Object> components) {
        Map<String, Object> c = new LinkedHashMap<>();
        if (agentManager == null) {
            c.put("status", "unknown");
        } else {
            List<PulseAgentManager.AgentHealth> snap = agentManager.healthSnapshot();
            int total = snap.size();
            int running = 0;
            int drifted = 0;
            for (PulseAgentManager.AgentHealth h : snap) {
                // Matches case-insensitively, so a persisted "running" also counts. A null status
                // is not equal to "RUNNING", so that agent adds only to total.
                boolean intentRunning = "RUNNING".equalsIgnoreCase(h.persistedStatus());
                if (intentRunning && h.liveInMemory()) running++;
                // This is the same drift rule the watchdog acts on. Agents in other states add
                // only to total, so, for example, 5 agents with 2 live RUNNING and 1 non-live
                // RUNNING give total=5, running=2, drifted=1.
                if (intentRunning && !h.liveInMemory()) drifted++;
            }
            c.put("total", total);
            c.put("running", running);
            c.put("drifted", drifted);
            c.put("status", drifted > 0 ? "degraded" : "ok");
            if (drifted > 0) {
                c.put("detail", drifted + " agent(s) marked RUNNING but not live in "
                        + "memory — watchdog will attempt re-subscription on the next tick");
            }
        }
        components.put("agents", c);
    }

    private void checkUpdates(Map<String, Object> components) {
        Map<String, Object> c = new LinkedHashMap<>();
        if (updateChecker == null) {
            c.put("status", "unknown");
        } else {
            UpdateStatus s = updateChecker.status();
            c.put("currentVersion", s.currentVersion());
            c.put("latestVersion", s.latestVersion());
            c.put("updateAvailable", s.updateAvailable());
            // Updates are advisory and never degrade the overall status.
            c.put("status", "ok");
        }
        components.put("updates", c);
    }

    private static String computeOverall(boolean dbOk, Map<String, Object> components) {
        // A failed database check decides the verdict before any other component is looked at.
        if (!dbOk) return "down";
        for (Object raw : components.values()) {
            // Skips non-map values defensively; every component written by this class is a map.
            if (!(raw instanceof Map<?, ?> m)) continue;
            Object st = m.get("status");
            if ("down".equals(st)) return "down";
            // Only down and degraded end the scan, so unknown components leave the result at ok.
            // For example, an unknown backup with a degraded llm gives degraded.
            if ("degraded".equals(st)) return "degraded";
        }
        return "ok";
    }

    /**
     * Package-private accessor for the watchdog passed to the constructor; snapshot() itself never
     * reads it.
     */
    AgentWatchdog watchdog() {
        return watchdog;
    }
}
