package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.ml.MlModelStore;
import com.cydato.pulse.ml.OnnxMlPredictor;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.wasm.ChicoryWasmRunner;
import com.cydato.pulse.wasm.WasmModuleStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the <b>Pulse Catalog</b> — a set of pre-built WebAssembly
 * modules and ML models that can be installed into a tenant.
 *
 * <p>Catalog items are bundled as classpath resources under
 * {@code catalog/} — see {@code /catalog/index.json} for the manifest and
 * {@code /catalog/&lt;file&gt;} for the artefacts. The manifest defines
 * what's offered.
 *
 * <p>Routes:
 * <ul>
 *   <li>{@code GET  /api/pulse/catalog}                 — list items
 *       (each item reports {@code installed} for the calling tenant).</li>
 *   <li>{@code POST /api/pulse/catalog/&lt;id&gt;/install} — admin-only:
 *       read the bundled artefact, validate it, and save it to the
 *       caller's tenant under {@code &lt;id&gt;} via
 *       {@link WasmModuleStore#save} or {@link MlModelStore#save}.</li>
 * </ul>
 */
public final class CatalogHandler {

    private static final Logger log = LoggerFactory.getLogger(CatalogHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String MANIFEST = "/catalog/index.json";

    private final WasmModuleStore wasmStore;
    private final ChicoryWasmRunner wasmRunner;
    private final MlModelStore modelStore;
    private final OnnxMlPredictor mlPredictor;
    private final AuditStore auditLog;

    private final List<CatalogItem> items;

    /** One catalog entry as shipped in the manifest. */
    public record CatalogItem(
            String id,
            String type,            // "wasm" | "onnx"
            String name,
            String description,
            String file,            // bundled resource name under /catalog/
            // For ONNX entries the manifest may also carry expected
            // input/output schemas; we fall back to schema inference from
            // the artefact itself when absent.
            Map<String, String> inputSchema,
            Map<String, String> outputSchema) {}

    public CatalogHandler(WasmModuleStore wasmStore, ChicoryWasmRunner wasmRunner,
                          MlModelStore modelStore, OnnxMlPredictor mlPredictor,
                          AuditStore auditLog) {
        this.wasmStore = Objects.requireNonNull(wasmStore, "wasmStore");
        this.wasmRunner = Objects.requireNonNull(wasmRunner, "wasmRunner");
        this.modelStore = Objects.requireNonNull(modelStore, "modelStore");
        this.mlPredictor = Objects.requireNonNull(mlPredictor, "mlPredictor");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        // The manifest is read once, at construction. Changes to the bundled catalog take effect
        // only when a new handler is built.
        this.items = loadManifest();
        log.info("Catalog loaded: {} item(s)", items.size());
    }

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/catalog", this::handleCollection);
        server.addRoute("/api/pulse/catalog/", this::handleItem);
    }

    // ─── Collection: GET list ────────────────────────────────────

    void handleCollection(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        String orgId = OrgContext.currentOrDefault();
        List<Map<String, Object>> out = new ArrayList<>(items.size());
        for (CatalogItem it : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", it.id());
            m.put("type", it.type());
            m.put("name", it.name());
            m.put("description", it.description());
            m.put("installed", isInstalled(orgId, it));
            out.add(m);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("items", out));
    }

    // ─── Item: POST <id>/install ────────────────────────────────

    void handleItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        // The path is decoded before the suffix check, so "/api/pulse/catalog/a%2Fb/install" gives
        // the id "a/b". That id still has to match a manifest entry exactly.
        String tail = URLDecoder.decode(exchange.getRequestURI().getPath()
                .substring("/api/pulse/catalog/".length()), StandardCharsets.UTF_8);
        if (!tail.endsWith("/install")) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown catalog route")); return;
        }
        // The id is the decoded tail minus the suffix. For example, "anomaly-v1/install" gives
        // "anomaly-v1".
        String id = tail.substring(0, tail.length() - "/install".length());
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        // The admin check runs before the id lookup, so a non-admin gets 403 whether or not the
        // item exists.
        if (!isAdmin(user)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required")); return;
        }
        if (items.stream().noneMatch(i -> i.id().equals(id))) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown catalog item: " + id)); return;
        }

        String orgId = OrgContext.currentOrDefault();
        try {
            Object meta = install(orgId, id);
            // The audit entry is written only after a successful install. Failed attempts are
            // logged but not audited.
            auditLog.record(user.userId(), "CATALOG_INSTALLED", "id=" + id, true);
            PulseHttpServer.sendJsonResponse(exchange, 201, meta);
        } catch (IllegalArgumentException bad) {
            // Validation failure on the bundled artefact surfaces as a 400.
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", bad.getMessage()));
        } catch (IllegalStateException | IOException io) {
            // Log the detail, but keep resource paths out of the response.
            log.warn("Catalog install of {} failed: {}", id, io.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Could not install item"));
        }
    }

    /**
     * Install the named catalog item for the caller's tenant. Routes to
     * {@link #installWasm} or {@link #installModel} based on type.
     */
    Object install(String orgId, String id) throws IOException {
        // This repeats the route's lookup because install can be called on its own. An unknown id
        // becomes an IllegalArgumentException, which the route maps to 400.
        CatalogItem item = items.stream().filter(i -> i.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown catalog item: " + id));
        byte[] bytes = readArtifact(item.file());
        // A null here covers a rejected file name, a missing resource and a read error alike. All
        // three surface as a 500 with a generic message.
        if (bytes == null) {
            throw new IllegalStateException("Catalog artefact missing: " + item.file());
        }
        // Only "onnx", in any case, goes to the model store. Every other type, including unknown
        // ones, is installed as WebAssembly.
        return "onnx".equalsIgnoreCase(item.type())
                ? installModel(orgId, item, bytes)
                : installWasm(orgId, item, bytes);
    }

    private WasmModuleStore.ModuleMetadata installWasm(String orgId, CatalogItem item, byte[] bytes)
            throws IOException {
        // Compile-probe first: a malformed artefact must not reach the store.
        wasmRunner.validateModule(bytes);
        WasmModuleStore.ModuleMetadata meta = wasmStore.save(orgId, item.id(), bytes, item.description());
        // Eviction comes after the save, so the runner no longer serves a module it cached earlier
        // under this id. Reinstalling an id overwrites what the store holds.
        wasmRunner.evict(orgId, item.id());
        return meta;
    }

    private MlModelStore.ModelMetadata installModel(String orgId, CatalogItem item, byte[] bytes)
            throws IOException {
        // The artefact is described before anything is saved. The inferred schema is computed even
        // when the manifest pins both sides.
        OnnxMlPredictor.InferredSchema inferred = mlPredictor.describeModel(bytes);
        // Manifest-declared schemas (when present) take precedence; the
        // inferred schema is a fallback for items whose author didn't
        // pin the columns explicitly.
        Map<String, String> in = item.inputSchema() != null && !item.inputSchema().isEmpty()
                ? item.inputSchema() : inferred.inputSchema();
        Map<String, String> out = item.outputSchema() != null && !item.outputSchema().isEmpty()
                ? item.outputSchema() : inferred.outputSchema();
        MlModelStore.ModelMetadata meta = modelStore.save(orgId, item.id(), "onnx", bytes, in, out);
        // As with WebAssembly, the cached predictor for this id is dropped only after the new
        // bytes are stored.
        mlPredictor.evict(orgId, item.id());
        return meta;
    }

    /**
     * Any runtime failure from a store lookup reports the item as not installed, so one bad read
     * cannot fail the whole listing.
     */
    private boolean isInstalled(String orgId, CatalogItem it) {
        try {
            return "onnx".equalsIgnoreCase(it.type())
                    ? modelStore.get(orgId, it.id()) != null
                    : wasmStore.get(orgId, it.id()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ─── Manifest + artefact loaders ─────────────────────────────

    private List<CatalogItem> loadManifest() {
        try (InputStream in = CatalogHandler.class.getResourceAsStream(MANIFEST)) {
            // A missing manifest yields an empty catalog instead of failing construction.
            if (in == null) {
                log.warn("No catalog manifest at {} — catalog is empty", MANIFEST);
                return List.of();
            }
            JsonNode root = MAPPER.readTree(in);
            // If "items" is absent, path() returns a missing node. Iterating it yields nothing, so
            // the catalog is empty.
            JsonNode arr = root.path("items");
            List<CatalogItem> parsed = new ArrayList<>();
            for (JsonNode n : arr) {
                // Absent string fields become empty strings via asText(), except type, which
                // defaults to "wasm".
                parsed.add(new CatalogItem(
                        n.path("id").asText(),
                        n.path("type").asText("wasm"),
                        n.path("name").asText(),
                        n.path("description").asText(),
                        n.path("file").asText(),
                        n.has("inputSchema")
                                ? MAPPER.convertValue(n.get("inputSchema"), Map.class)
                                : null,
                        n.has("outputSchema")
                                ? MAPPER.convertValue(n.get("outputSchema"), Map.class)
                                : null));
            }
            // The list is made immutable, so callers of items() cannot change what is advertised.
            return List.copyOf(parsed);
        } catch (IOException e) {
            // A malformed manifest also degrades to an empty catalog. Only the message is logged.
            log.warn("Failed to load catalog manifest: {}", e.getMessage());
            return List.of();
        }
    }

    private static byte[] readArtifact(String file) {
        // Reject anything that looks like a path traversal or an absolute path.
        if (file == null || file.contains("..") || file.startsWith("/")) return null;
        try (InputStream in = CatalogHandler.class.getResourceAsStream("/catalog/" + file)) {
            // An absent resource returns null rather than throwing. The caller turns that into the
            // "artefact missing" error.
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** The items currently advertised in the catalog. */
    List<CatalogItem> items() { return items; }

    private static boolean isAdmin(JwtClaims user) {
        // A token with no roles list is treated as non-admin.
        return user.roles() != null
                && user.roles().contains(PulseUser.PulseRole.ADMIN);
    }
}
