package com.cydato.pulse.apps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.appdata.AppDataStore;

import java.util.Optional;

/**
 * Routes an app's logical data-plane operations ({@link AppDataStore} surface)
 * to the primary store or a configured alternate store, based on the app's
 * {@code placement.data} binding.
 *
 * <p>Callers only ever consume the {@link AppDataStore} type. An app with no
 * {@code placement.data}, one whose binding does not match the alternate's
 * label, or an unknown/unresolvable app is served by the primary. Only when an
 * alternate is configured AND the app explicitly binds {@code placement.data}
 * to its label is the alternate store used.
 */
public final class AppDataRouter {

    private final AppStore appStore;
    private final AppDataStore primary;
    private final String primaryLabel;
    private final AppDataStore alternate;
    private final String alternateLabel;
    private final ObjectMapper mapper = new ObjectMapper();

    public AppDataRouter(AppStore appStore,
                         AppDataStore primary,
                         String primaryLabel,
                         AppDataStore alternate,
                         String alternateLabel) {
        this.appStore = appStore;
        this.primary = primary;
        // Labels here and manifest values go through the same normalize, so "PostgreSQL" in a
        // manifest matches a "pg" alternate.
        this.primaryLabel = normalize(primaryLabel);
        this.alternate = alternate;
        // Null alternate = no alternate configured; storeFor()/backendFor() can
        // never pick it, so the label is irrelevant and left null.
        this.alternateLabel = alternate == null ? null : normalize(alternateLabel);
    }

    /** Convenience: primary-only routing (no alternate store wired). */
    public AppDataRouter(AppStore appStore, AppDataStore primary) {
        this(appStore, primary, "h2", null, null);
    }

    /** The data plane an app's records live on (the primary, or the alternate). */
    public AppDataStore storeFor(String appId) {
        // alternateLabel is non-null whenever alternate is, so this equals call cannot throw.
        if (alternate != null && alternateLabel.equals(placementDataOf(appId))) {
            return alternate;
        }
        return primary;
    }

    /** Normalized label of the backend serving {@code appId}. */
    public String backendFor(String appId) {
        // Uses the same test as storeFor, so the reported label always names the store actually
        // used.
        return (alternate != null && alternateLabel.equals(placementDataOf(appId)))
                ? alternateLabel : primaryLabel;
    }

    private String placementDataOf(String appId) {
        Optional<DeployedApp> app = appStore.get(appId);
        // An unknown app reports the primary label and is therefore routed to the primary.
        if (app.isEmpty()) return primaryLabel;
        try {
            JsonNode placement = mapper.readTree(app.get().manifest()).get("placement");
            if (placement != null) {
                String d = placement.path("data").asText("");
                // A blank data value is treated as absent.
                if (!d.isBlank()) return normalize(d);
            }
        } catch (Exception ignored) {
            // unparseable manifest → fall back to the primary
        }
        return primaryLabel;
    }

    private static String normalize(String backend) {
        // A missing label defaults to "h2", the same default the primary-only constructor passes.
        if (backend == null) return "h2";
        String b = backend.trim().toLowerCase();
        // For example, " PostgreSQL " becomes "pg"; any other name is only trimmed and
        // lower-cased.
        if (b.equals("postgres") || b.equals("postgresql")) return "pg";
        return b;
    }
}
