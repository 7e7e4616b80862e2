/*
 * Serves one organisation's ONNX model pool over HTTP. The collection handler lists models or
 * hands a POST to the upload routine, and the item handler reads or deletes one named model. Every
 * request first needs an authenticated user from PulseHttpServer.currentUser(); uploads and
 * deletes also need the ADMIN role. Store calls are scoped to OrgContext.currentOrDefault(). An
 * upload parses a multipart body under a byte cap, fills any missing schema by asking the
 * predictor to describe the bytes, saves through the store, calls predictor.evict for that org and
 * name, and then writes an audit record; a delete also evicts and audits.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.ml.MlModelStore;
import com.cydato.pulse.ml.OnnxMlPredictor;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST surface for the ONNX model pool. Mounted at
 * {@code /api/pulse/ml-models} on the shared PulseHttpServer.
 * <pre>
 *   GET    /api/pulse/ml-models          → list      (any authenticated user)
 *   GET    /api/pulse/ml-models/{name}   → metadata  (any authenticated user)
 *   POST   /api/pulse/ml-models          → upload    (admin only, multipart)
 *   DELETE /api/pulse/ml-models/{name}   → remove    (admin only)
 * </pre>
 *
 * <p>Upload is {@code multipart/form-data}. Required parts: the model file
 * bytes and {@code name}. Optional parts: {@code runtime} (only
 * {@code onnx} is accepted), {@code inputSchema} + {@code outputSchema}
 * (JSON-encoded {@code Map<String,String>}).</p>
 *
 * <p>All store calls are scoped to {@code OrgContext.currentOrDefault()}.</p>
 */
public final class MlModelsHandler {

    private static final Logger log = LoggerFactory.getLogger(MlModelsHandler.class);
    /**
     * Used only by parseSchemaField to read the schema fields as generic JSON objects.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MlModelStore store;
    private final OnnxMlPredictor predictor;
    private final AuditStore auditLog;
    /**
     * Byte cap handed to MultipartParser on every upload; it is always positive after construction
     * because a zero or negative argument falls back to the default.
     */
    private final long maxBytes;

    public MlModelsHandler(MlModelStore store,
                           OnnxMlPredictor predictor,
                           AuditStore auditLog,
                           long maxBytes) {
        this.store = Objects.requireNonNull(store, "store");
        this.predictor = Objects.requireNonNull(predictor, "predictor");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        // Default upload limit: 50 MiB.
        this.maxBytes = maxBytes > 0 ? maxBytes : 52428800L;
    }

    public void registerRoutes(PulseHttpServer server) {
        // handleItem takes its model name from whatever follows the trailing-slash prefix
        // registered on the next line, so the two routes must keep this exact spelling.
        server.addRoute("/api/pulse/ml-models", this::handleCollection);
        server.addRoute("/api/pulse/ml-models/", this::handleItem);
    }

    /* ── collection: GET list / POST upload ────────────────────── */

    void handleCollection(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        // Authentication is checked before the method, so an unauthenticated request gets 401 even
        // when its method would be rejected with 405.
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        String method = exchange.getRequestMethod();
        if ("GET".equalsIgnoreCase(method)) {
            String orgId = OrgContext.currentOrDefault();
            List<MlModelStore.ModelMetadata> models = store.list(orgId);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("models", models));
            return;
        }
        if ("POST".equalsIgnoreCase(method)) {
            // The admin check happens inside uploadModel, so an authenticated non-admin POST
            // reaches it and gets 403 there.
            uploadModel(exchange, user);
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    /* ── item: GET metadata / DELETE ───────────────────────────── */

    void handleItem(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // ".../ml-models/" with nothing after it gives an empty name, which the check below
        // rejects with 400.
        // getPath() has already decoded the name, so an encoded slash or dot-dot is caught as well.
        String name = path.substring("/api/pulse/ml-models/".length());
        // For example, "/api/pulse/ml-models/a/b" yields the name "a/b" and is rejected here with
        // 400 before any store call.
        if (name.isBlank() || name.contains("/") || name.contains("..")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid model name"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        String method = exchange.getRequestMethod();

        if ("GET".equalsIgnoreCase(method)) {
            MlModelStore.ModelMetadata meta;
            try {
                // The store can reject a name this handler let through; its
                // IllegalArgumentException message goes back as 400, and a null result means 404.
                meta = store.get(orgId, name);
            } catch (IllegalArgumentException badName) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", badName.getMessage()));
                return;
            }
            if (meta == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Model not found"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, meta);
            return;
        }
        if ("DELETE".equalsIgnoreCase(method)) {
            if (!isAdmin(user)) {
                PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
                return;
            }
            boolean removed;
            try {
                removed = store.delete(orgId, name);
            } catch (IllegalArgumentException badName) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", badName.getMessage()));
                return;
            }
            // Eviction and the audit record happen even when nothing was removed; the removed flag
            // is passed to the audit log as the outcome, and the 404 is sent only afterwards.
            predictor.evict(orgId, name);
            auditLog.record(user.userId(), "ML_MODEL_DELETED", "name=" + name, removed);
            if (!removed) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Model not found"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", name));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    /* ── upload ────────────────────────────────────────────────── */

    private void uploadModel(HttpExchange exchange, JwtClaims user) throws IOException {
        // The admin check runs before the request body is read, so a non-admin upload is refused
        // without being parsed.
        if (!isAdmin(user)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // This is a case-insensitive prefix test, so any multipart subtype passes. The full
        // header, including its boundary parameter, is handed to the parser.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Content-Type must be multipart/form-data with the model file"));
            return;
        }

        List<MultipartParser.Part> parts;
        try {
            // An oversize body becomes 413 and reports maxBytes back to the client. Any other
            // IOException from parsing is treated as a malformed body and returns 400.
            parts = MultipartParser.parse(contentType, exchange.getRequestBody(), maxBytes);
        } catch (MultipartParser.PayloadTooLargeException tooLarge) {
            PulseHttpServer.sendJsonResponse(exchange, 413,
                    Map.of("error", "Model exceeds limit", "maxBytes", maxBytes));
            return;
        } catch (IOException malformed) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed multipart body: " + malformed.getMessage()));
            return;
        }

        // Only the first file part is used, and any later file parts are ignored. A file part with
        // zero bytes counts as missing.
        MultipartParser.Part filePart = parts.stream().filter(MultipartParser.Part::isFile).findFirst().orElse(null);
        if (filePart == null || filePart.body().length == 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "No model file part found"));
            return;
        }

        // Pull text fields (name, runtime, inputSchema, outputSchema).
        Map<String, String> fields = new LinkedHashMap<>();
        for (MultipartParser.Part p : parts) {
            // When a text field name repeats, the later part overwrites the earlier one in this
            // map.
            if (!p.isFile()) fields.put(p.name(), p.asString());
        }
        String name = fields.get("name");
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing required field 'name'"));
            return;
        }
        // A missing runtime defaults to onnx. The comparison ignores case, so "ONNX" is accepted
        // and passed to save exactly as sent.
        String runtime = fields.getOrDefault("runtime", "onnx");
        if (!"onnx".equalsIgnoreCase(runtime)) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Unsupported runtime '" + runtime + "' — only 'onnx' is supported"));
            return;
        }

        // Missing or unparsable schema JSON comes back as an empty map, and that empty map is what
        // triggers inference below.
        Map<String, String> inputSchema = parseSchemaField(fields.get("inputSchema"));
        Map<String, String> outputSchema = parseSchemaField(fields.get("outputSchema"));

        // Fill in input + output schemas from the model itself when the
        // upload didn't provide them. The upload fails with the predictor's
        // error if it can't describe the bytes.
        try {
            // describeModel runs even when both schemas were supplied, so bytes the predictor
            // cannot read are rejected either way. Each schema is replaced independently, only
            // when empty. Only IllegalArgumentException is mapped to 400.
            OnnxMlPredictor.InferredSchema inferred = predictor.describeModel(filePart.body());
            if (inputSchema.isEmpty()) inputSchema = inferred.inputSchema();
            if (outputSchema.isEmpty()) outputSchema = inferred.outputSchema();
        } catch (IllegalArgumentException badModel) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", badModel.getMessage()));
            return;
        }

        String orgId = OrgContext.currentOrDefault();
        MlModelStore.ModelMetadata meta;
        try {
            // Save rejections raised as IllegalArgumentException are reported as 400 with their
            // message. An IOException is logged and answered with a generic 500.
            meta = store.save(orgId, name, runtime, filePart.body(), inputSchema, outputSchema);
        } catch (IllegalArgumentException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", bad.getMessage()));
            return;
        } catch (IOException io) {
            log.warn("Failed to persist ML model {}: {}", name, io.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Could not store model"));
            return;
        }

        // Invalidate any cached session so the next prediction picks up
        // the new bytes.
        predictor.evict(orgId, name);

        // Audit happens only after a successful save. Its detail uses the size and version from
        // the returned metadata, not from the request.
        auditLog.record(user.userId(), "ML_MODEL_UPLOADED",
                "name=" + name + " bytes=" + meta.sizeBytes() + " v=" + meta.version(),
                true);
        // The response is 201 with the stored metadata.
        PulseHttpServer.sendJsonResponse(exchange, 201, meta);
    }

    /* ── helpers ───────────────────────────────────────────────── */

    /**
     * Accept the schema field as a JSON object; every value is turned into
     * its string form. Invalid or missing → empty map.
     */
    private static Map<String, String> parseSchemaField(String json) {
        // A blank or absent field means no schema, and the empty map lets the caller fall back to
        // the inferred one.
        if (json == null || json.isBlank()) return Map.of();
        try {
            Map<String, Object> raw = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : raw.entrySet()) {
                // Each value is turned into a string with String.valueOf. For example, {"x": 3}
                // gives "3", and a JSON null value gives the string "null".
                out.put(e.getKey(), String.valueOf(e.getValue()));
            }
            return out;
        } catch (Exception ignored) {
            // Any parse failure, including a JSON array or a bare string, gives an empty map
            // instead of an error, so the upload falls back to inference.
            return Map.of();
        }
    }

    private static boolean isAdmin(JwtClaims user) {
        // A user whose roles are null is treated as a non-admin.
        return user.roles() != null && user.roles().contains(PulseUser.PulseRole.ADMIN);
    }
}
