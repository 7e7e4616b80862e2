package com.cydato.pulse.deployment.ha;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.PulseStoreProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Confirms Pulse is running on a persistence backend that
 * supports HA. The {@code PulseStoreProvider#supportsHa()}
 * flag is the truth source.
 *
 * <p>The running store is inspected via
 * {@link PulseStore#schemaInfo()}'s {@code backend} field,
 * matched against each registered provider's backend id
 * without pinning to any concrete provider class.
 *
 * <p>When the backend is not HA-capable the details map lists
 * every registered HA-capable backend id plus migration
 * instructions.
 */
public final class StorageBackendStage implements UpgradeStage {

    @Override public String id() { return "storage-backend"; }
    @Override public String label() { return "Persistence backend supports HA"; }

    @Override
    public String description() {
        return "Confirms Pulse is running on a backend whose "
                + "PulseStoreProvider.supportsHa() returns true.";
    }

    @Override
    public StageResult execute(StageContext context) {
        PulseStore store = context.pulseStore();
        // A missing store blocks rather than fails; the hint points at boot wiring.
        if (store == null) {
            return StageResult.blocked(
                    "No PulseStore wired — orchestrator misconfigured.",
                    Map.of("hint", "Wire HaActivationOrchestrator at boot."));
        }
        // detectBackend lowercases its result, and provider ids are compared ignoring case.
        String backend = detectBackend(store);
        Map<String, String> details = new LinkedHashMap<>();
        details.put("backend", backend);
        // Look up the registered providers to enumerate which
        // backends DO support HA — so the operator can copy the
        // exact backend id from the SPI rather than guessing.
        List<String> haCapable = new ArrayList<>();
        boolean currentSupportsHa = false;
        // Only HA-capable providers are collected, so providers without HA never appear in the
        // list shown to the operator.
        for (PulseStoreProvider provider : PulseStore.registeredProviders()) {
            if (provider.supportsHa()) {
                haCapable.add(provider.backendId());
                // A match counts only for a provider that supports HA. A registered provider with
                // the same id but no HA leaves this false.
                if (provider.backendId().equalsIgnoreCase(backend)) {
                    currentSupportsHa = true;
                }
            }
        }
        // This is an empty string when no HA-capable provider is registered.
        details.put("haCapableBackends", String.join(",", haCapable));
        if (currentSupportsHa) {
            return StageResult.success(
                    "Persistence backend '" + backend + "' supports HA.",
                    details);
        }
        // Never auto-migrate. The operator gets a precise
        // migration recipe.
        details.put("migrationOptions", haCapable.isEmpty()
                ? "No HA-capable backend is registered on the classpath. "
                        + "Add a PulseStoreProvider JAR with supportsHa()=true."
                : "Use POST /api/admin/deployment/ha-activate/migrate-storage "
                        + "with targetUrl pointing at one of: " + haCapable
                        + ". Pulse will bulk-copy the data and emit "
                        + "restart instructions on success.");
        details.put("migrationSteps",
                "Either use the in-app one-click migration (POST "
                        + "/migrate-storage), or follow the manual runbook: "
                        + "1) Stop Pulse.  2) Take a backup via "
                        + "'pulse backup create'.  3) Provision the HA-capable "
                        + "database.  4) Set PULSE_DB_URL=<target>.  "
                        + "5) Restart Pulse — Flyway migrates the schema, "
                        + "then 'pulse restore --from <backup>' imports the "
                        + "data.  6) Re-run this preflight.");
        return StageResult.needsOperator(
                "Backend '" + backend + "' is not HA-capable. Migrate to one "
                        + "of " + haCapable + " and re-run preflight.",
                details);
    }

    /**
     * Map the live store's {@code schemaInfo().backend()}
     * value to the {@code PulseStoreProvider.backendId()} SPI
     * code. Falls back to the class-name heuristic when
     * {@code schemaInfo()} can't be queried or reports no backend.
     */
    static String detectBackend(PulseStore store) {
        try {
            var info = store.schemaInfo();
            String backend = info.backend();
            // A null or blank backend falls through to the class-name check as well.
            if (backend != null && !backend.isBlank()) {
                return backend.toLowerCase();
            }
        } catch (RuntimeException ignored) {
            // Fall through to the class-name heuristic.
        }
        String name = store.getClass().getSimpleName().toLowerCase();
        // Order matters: names containing "postgres" or "pg" resolve before the "h2" check. For
        // example, "PgStore" gives "postgres".
        if (name.contains("postgres") || name.contains("pg")) return "postgres";
        if (name.contains("h2")) return "h2";
        // Unknown store — surface the class name.
        return name;
    }
}
