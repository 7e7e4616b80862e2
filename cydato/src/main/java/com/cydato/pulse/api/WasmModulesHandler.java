/*
 * Serves a per-org registry of WASM modules over HTTP through two routes, a collection route and
 * an item route. Both handlers first require a caller from PulseHttpServer.currentUser() and
 * answer 401 without one, then dispatch on the HTTP method. Every store call is scoped by
 * OrgContext.currentOrDefault(). An upload runs multipart parsing, the file and name checks,
 * runner validation, the store save, runner eviction and an audit record, in that order. A delete
 * runs the store delete, eviction and an audit record. Failures are sent as JSON error bodies with
 * a status code.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.wasm.ChicoryWasmRunner;
import com.cydato.pulse.wasm.WasmModuleStore;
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
 * HTTP handler for the WASM module registry.
 *
 * <pre>
 *   GET    /api/pulse/wasm-modules          — list the registry for the current org
 *   POST   /api/pulse/wasm-modules          — upload a module. Body is {@code
 *                                             multipart/form-data} with a file part
 *                                             (the module), a {@code name} field and an
 *                                             optional {@code description} field.
 *   GET    /api/pulse/wasm-modules/{name}   — metadata for one module
 *   DELETE /api/pulse/wasm-modules/{name}   — remove the module
 * </pre>
 *
 * <p>Uploads are validated by {@link ChicoryWasmRunner} before they are stored in
 * {@link WasmModuleStore}. {@link WasmModuleStore.ModuleMetadata} is the wire shape. Any
 * authenticated caller may list / get; upload and delete require the {@code ADMIN} role.
 */
public final class WasmModulesHandler {

    /**
     * Used only to log storage failures during upload.
     */
    private static final Logger log = LoggerFactory.getLogger(WasmModulesHandler.class);

    private final WasmModuleStore store;
    private final ChicoryWasmRunner runner;
    private final AuditStore auditLog;
    /**
     * Byte cap handed to the multipart parser for each upload body.
     */
    private final long maxBytes;

    public WasmModulesHandler(WasmModuleStore store, ChicoryWasmRunner runner,
                              AuditStore auditLog, long maxBytes) {
        this.store = Objects.requireNonNull(store, "store");
        this.runner = Objects.requireNonNull(runner, "runner");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        // A zero or negative argument falls back to 16 MiB, so passing 0 or -1 gives 16,777,216.
        this.maxBytes = maxBytes > 0 ? maxBytes : 16L * 1024 * 1024;
    }

    /**
     * The item route carries a trailing slash, and handleItem strips exactly that prefix to get
     * the module name.
     */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/wasm-modules", this::handleCollection);
        server.addRoute("/api/pulse/wasm-modules/", this::handleItem);
    }

    /**
     * Authentication is checked before the method, so an unauthenticated PUT gets 401 rather than
     * 405. POST leaves the admin check to uploadModule.
     */
    void handleCollection(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String method = exchange.getRequestMethod();
        if ("GET".equalsIgnoreCase(method)) {
            List<WasmModuleStore.ModuleMetadata> modules = store.list(OrgContext.currentOrDefault());
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("modules", modules));
        } else if ("POST".equalsIgnoreCase(method)) {
            uploadModule(exchange, user);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /**
     * Validates the name taken from the path before any store access. GET is open to any
     * authenticated caller, while DELETE needs ADMIN.
     */
    void handleItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // getPath() has already decoded the name before it is validated, so encoded forms such as
        // %2F are checked as "/". A "+" stays a "+".
        String name = path.substring("/api/pulse/wasm-modules/".length());
        // Any occurrence of ".." is refused, even inside a name such as "v1..2".
        if (name.isBlank() || name.contains("/") || name.contains("..")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid module name"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        String method = exchange.getRequestMethod();
        if ("GET".equalsIgnoreCase(method)) {
            var meta = store.get(orgId, name);
            if (meta == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Module not found"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, meta);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            if (!isAdmin(user)) {
                PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
                return;
            }
            boolean removed;
            // The store may reject a name this handler accepted, and its message is returned as a
            // 400.
            try {
                removed = store.delete(orgId, name);
            } catch (IllegalArgumentException badName) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", badName.getMessage()));
                return;
            }
            runner.evict(orgId, name); // drop any cached copy held by the runner
            // The audit entry is written even when nothing was removed, with removed as the
            // outcome flag, so a 404 delete is still recorded. Eviction likewise runs either way.
            auditLog.record(user.userId(), "WASM_MODULE_DELETED", "name=" + name, removed);
            if (!removed) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Module not found"));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", name));
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /**
     * The admin check runs before the body is read, so a non-admin upload is refused without
     * parsing.
     */
    private void uploadModule(HttpExchange exchange, JwtClaims user) throws IOException {
        if (!isAdmin(user)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The prefix match is case-insensitive and accepts any multipart subtype. The boundary and
        // part parsing are left to MultipartParser.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Content-Type must be multipart/form-data with the module file"));
            return;
        }
        List<MultipartParser.Part> parts;
        try {
            // The too-large case is caught ahead of the general IOException so it maps to 413 and
            // reports the cap, while other read or format errors map to 400.
            parts = MultipartParser.parse(contentType, exchange.getRequestBody(), maxBytes);
        } catch (MultipartParser.PayloadTooLargeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 413,
                    Map.of("error", "Module exceeds limit", "maxBytes", maxBytes));
            return;
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed multipart body: " + e.getMessage()));
            return;
        }

        // Only the first file part is used, and any further file parts are ignored. An empty file
        // part is treated the same as a missing one.
        MultipartParser.Part filePart = parts.stream().filter(MultipartParser.Part::isFile).findFirst().orElse(null);
        if (filePart == null || filePart.body().length == 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "No module file part found"));
            return;
        }
        // Non-file parts become form fields. A repeated field name keeps its last value, because
        // put overwrites.
        Map<String, String> fields = new LinkedHashMap<>();
        for (MultipartParser.Part p : parts) {
            if (!p.isFile()) {
                fields.put(p.name(), p.asString());
            }
        }
        String name = fields.get("name");
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing required field 'name'"));
            return;
        }
        // Validation happens before saving, so a module the runner rejects is never stored, and
        // the runner's message is sent back.
        try {
            runner.validateModule(filePart.body()); // reject malformed modules before persisting
        } catch (IllegalArgumentException badModule) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", badModule.getMessage()));
            return;
        }

        // The description is null when that field was not sent.
        String orgId = OrgContext.currentOrDefault();
        WasmModuleStore.ModuleMetadata meta;
        try {
            // A rejected name or content from the store becomes a 400. An I/O failure is logged
            // with only the name and message and answered with a generic 500.
            meta = store.save(orgId, name, filePart.body(), fields.get("description"));
        } catch (IllegalArgumentException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", bad.getMessage()));
            return;
        } catch (IOException io) {
            log.warn("Failed to persist WASM module {}: {}", name, io.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Could not store module"));
            return;
        }
        runner.evict(orgId, name); // drop any cached copy of a previous version
        // A successful upload is always audited as true, with the size and version taken from the
        // metadata returned by save. That same metadata is the 201 response body.
        auditLog.record(user.userId(), "WASM_MODULE_UPLOADED",
                "name=" + name + " bytes=" + meta.sizeBytes() + " v=" + meta.version(), true);
        PulseHttpServer.sendJsonResponse(exchange, 201, meta);
    }

    private static boolean isAdmin(JwtClaims user) {
        // A token with null roles counts as non-admin rather than failing.
        return user.roles() != null && user.roles().contains(PulseUser.PulseRole.ADMIN);
    }
}
