package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.wasm.builder.BuildException;
import com.cydato.pulse.wasm.builder.WasmBuildService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform-level WASM module build / registration endpoint.
 *
 * <p>Accepts a map of source files, materialises it into a scratch tree,
 * hands the tree to {@link WasmBuildService} and returns the registered
 * module.
 *
 * <h3>Security</h3>
 * A user must have a valid session, and {@code POST} additionally requires
 * the {@code ADMIN} role. A {@code GET} (builders-available probe) only
 * needs an authenticated session. The registered module is stamped with
 * the caller's org.
 *
 * <h3>Build</h3>
 * A language with no builder returns a 400 with a "No builder available"
 * message and the list of available languages.
 */
public final class WasmBuildHandler {

    private static final Logger log = LoggerFactory.getLogger(WasmBuildHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Cap on the total inline source, to bound memory + build cost. */
    private static final int MAX_SOURCE_BYTES = 8 * 1024 * 1024;

    private final WasmBuildService buildService;
    private final AuditStore auditLog;

    public WasmBuildHandler(WasmBuildService buildService, AuditStore auditLog) {
        this.buildService = Objects.requireNonNull(buildService, "buildService");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /** Registers the build route and the dry-run route. */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/wasm-builds", this::handle);
        server.addRoute("/api/pulse/wasm-builds/run", this::handleRun);
    }

    void handle(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }
        String method = exchange.getRequestMethod();

        // GET is answered before the admin check, so any authenticated user can list the
        // languages.
        if ("GET".equalsIgnoreCase(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("languages", buildService.availableLanguages()));
            return;
        }
        if (!"POST".equalsIgnoreCase(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        if (!isAdmin(user)) {
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Admin role required"));
            return;
        }

        Map<String, Object> body;
        try {
            Map<?, ?> parsed = MAPPER.readValue(
                    PulseHttpServer.readRequestBody(exchange), Map.class);
            // A JSON literal null becomes an empty map, so the field checks below answer 400. A
            // non-object body fails readValue and is reported as malformed.
            body = parsed == null ? Map.of() : (Map<String, Object>) parsed;
        } catch (Exception badJson) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed JSON body"));
            return;
        }

        // str maps an absent field to "", so isBlank covers both absent and empty fields.
        String name = str(body.get("name"));
        String lang = str(body.get("lang"));
        String description = str(body.get("description"));

        if (name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing required field 'name'"));
            return;
        }
        if (lang.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing required field 'lang'"));
            return;
        }
        Object filesObj = body.get("files");
        // files must be a non-empty JSON object. A null value becomes an empty file, and
        // non-string values are written in their string form.
        if (!(filesObj instanceof Map<?, ?> files) || files.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing required field 'files' "
                            + "(a map of relativePath -> content)"));
            return;
        }
        // This check runs before any temp directory exists, so a rejected request touches no disk.
        if (!buildService.supports(lang)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "No builder available for language '" + lang + "'",
                    "available", buildService.availableLanguages()));
            return;
        }

        // Materialise the source tree. Bound the total size and reject any
        // path that would escape the scratch dir (traversal, absolute path).
        Path scratch = Files.createTempDirectory("wasm-build-");
        // The directory is created outside the try, so a failed creation leaves nothing to delete.
        // Every return inside the try still runs the finally cleanup.
        try {
            long totalBytes = 0;
            for (Map.Entry<?, ?> e : files.entrySet()) {
                String rel = String.valueOf(e.getKey());
                String content = e.getValue() == null ? "" : String.valueOf(e.getValue());
                Path target = safeResolve(scratch, rel);
                if (target == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Illegal source path '" + rel + "'"));
                    return;
                }
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                totalBytes += bytes.length;
                // The running total is checked before writing, so the file that crosses the limit
                // is never written. Files already written are removed by finally.
                if (totalBytes > MAX_SOURCE_BYTES) {
                    PulseHttpServer.sendJsonResponse(exchange, 413,
                            Map.of("error", "Source exceeds limit",
                                    "maxBytes", MAX_SOURCE_BYTES));
                    return;
                }
                // getParent is never null here, because safeResolve only returns paths strictly
                // below scratch.
                Files.createDirectories(target.getParent());
                // Files.write creates or truncates. If two keys normalise to the same path, the
                // later content wins and both are counted toward the limit.
                Files.write(target, bytes);
            }

            // The registered module is scoped to the caller's org.
            String orgId = OrgContext.currentOrDefault();
            // The scratch tree is deleted in finally as soon as this returns, so nothing under it
            // outlives the request.
            WasmBuildService.BuildResult result =
                    buildService.buildAndRegister(orgId, name, lang, scratch);

            auditLog.record(user.userId(), "WASM_MODULE_BUILT",
                    "name=" + name + " lang=" + lang
                            + " bytes=" + result.module().sizeBytes()
                            + " v=" + result.module().version()
                            + " cached=" + result.cached(), true);

            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("module", result.module());
            resp.put("cached", result.cached());
            // tail keeps the end of the log, capped at 4000 characters on success and 8000 on
            // failure.
            resp.put("log", tail(result.log(), 4000));
            PulseHttpServer.sendJsonResponse(exchange, 201, resp);
        } catch (BuildException be) {
            log.info("wasm build failed for {} ({}): {}", name, lang, be.getMessage());
            auditLog.record(user.userId(), "WASM_MODULE_BUILD_FAILED",
                    "name=" + name + " lang=" + lang
                            + " reason=" + be.getMessage(), false);
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("error", be.getMessage());
            // Return the (capped) build log so the caller can see why the
            // source failed to compile.
            resp.put("log", tail(be.buildLog(), 8000));
            // A failed build is reported as 400 with the error message and the log tail.
            PulseHttpServer.sendJsonResponse(exchange, 400, resp);
        } finally {
            deleteRecursively(scratch);
        }
    }

    /**
     * Dry-run ({@code POST /api/pulse/wasm-builds/run}): builds the supplied
     * source and runs it against a sample event without registering it.
     *
     * <p>The response carries the handler output, whether the event was
     * dropped, whether the build was cached, and the build log. The sample
     * event is taken from the request body and defaults to an empty
     * {@code {}} object when absent.
     */
    void handleRun(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        if (!isAdmin(user)) {
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Admin role required"));
            return;
        }

        Map<String, Object> body;
        try {
            Map<?, ?> parsed = MAPPER.readValue(
                    PulseHttpServer.readRequestBody(exchange), Map.class);
            body = parsed == null ? Map.of() : (Map<String, Object>) parsed;
        } catch (Exception badJson) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed JSON body"));
            return;
        }

        String lang = str(body.get("lang"));
        String name = str(body.get("name"));
        // An absent name defaults to "dev". buildAndRun takes no org, unlike buildAndRegister.
        if (name.isBlank()) name = "dev";

        if (lang.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing required field 'lang'"));
            return;
        }
        Object filesObj = body.get("files");
        if (!(filesObj instanceof Map<?, ?> files) || files.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing required field 'files' "
                            + "(a map of relativePath -> content)"));
            return;
        }
        if (!buildService.supports(lang)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "No builder available for language '" + lang + "'",
                    "available", buildService.availableLanguages()));
            return;
        }

        // The sample inbound event from the body; defaults to an empty {}
        // object when the request omits it.
        byte[] eventBytes = eventBytes(body.get("event"));

        // The "wasm-dev-" prefix tells dry-run scratch directories apart from "wasm-build-" ones.
        Path scratch = Files.createTempDirectory("wasm-dev-");
        try {
            long totalBytes = 0;
            for (Map.Entry<?, ?> e : files.entrySet()) {
                String rel = String.valueOf(e.getKey());
                String content = e.getValue() == null ? "" : String.valueOf(e.getValue());
                Path target = safeResolve(scratch, rel);
                if (target == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "Illegal source path '" + rel + "'"));
                    return;
                }
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                totalBytes += bytes.length;
                if (totalBytes > MAX_SOURCE_BYTES) {
                    PulseHttpServer.sendJsonResponse(exchange, 413,
                            Map.of("error", "Source exceeds limit",
                                    "maxBytes", MAX_SOURCE_BYTES));
                    return;
                }
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            }

            WasmBuildService.RunResult result =
                    buildService.buildAndRun(name, lang, scratch, eventBytes);

            auditLog.record(user.userId(), "WASM_HANDLER_DRY_RUN",
                    "name=" + name + " lang=" + lang
                            + " dropped=" + result.dropped()
                            + " cached=" + result.cached(), true);

            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("output", outputValue(result.output()));
            resp.put("dropped", result.dropped());
            resp.put("cached", result.cached());
            resp.put("log", tail(result.log(), 4000));
            PulseHttpServer.sendJsonResponse(exchange, 200, resp);
        } catch (BuildException be) {
            // Return the build log too (even if empty) so source that failed
            // to compile is easy to diagnose.
            log.info("wasm dry-run failed for {} ({}): {}", name, lang, be.getMessage());
            // Unlike the register endpoint, a failed dry run writes no audit record.
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("error", be.getMessage());
            resp.put("log", tail(be.buildLog(), 8000));
            PulseHttpServer.sendJsonResponse(exchange, 400, resp);
        } finally {
            deleteRecursively(scratch);
        }
    }

    /** Resolves the supplied event to raw JSON bytes for the sandbox. */
    private static byte[] eventBytes(Object event) {
        if (event == null) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        // A string is sent verbatim and is not checked to be JSON. Maps, lists and numbers are
        // serialised by Jackson.
        if (event instanceof String s) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        try {
            return MAPPER.writeValueAsBytes(event);
        } catch (Exception e) {
            // If serialisation fails, the sandbox gets the same "{}" used for an absent event.
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Converts the handler's raw output bytes into a JSON-safe value for
     * the response: parsed JSON if the module emitted JSON, else a UTF-8
     * string, or {@code null} for empty output.
     */
    private static Object outputValue(byte[] out) {
        if (out == null || out.length == 0) {
            return null;
        }
        try {
            // Output such as "42" or "true" parses as JSON. Only output that fails parsing falls
            // back to a plain string.
            return MAPPER.readTree(out);
        } catch (Exception notJson) {
            return new String(out, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Resolves a declared relative path under {@code base}, returning null
     * for anything that is not a strictly-contained relative path
     * (traversal components, absolute paths, empty names).
     */
    private static Path safeResolve(Path base, String rel) {
        // contains("..") also rejects harmless names such as "a..b.txt", not only traversal
        // segments.
        if (rel == null || rel.isBlank()
                || rel.startsWith("/") || rel.startsWith("\\")
                || rel.contains("..") || rel.contains("\0")) {
            return null;
        }
        // This is a second check on the normalised path, which catches forms the string tests
        // above miss.
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path resolved = normalizedBase.resolve(rel).normalize();
        // Path.startsWith compares whole name components, so a sibling such as "wasm-build-1x"
        // does not match "wasm-build-1". The equals test rejects "." and "./", which resolve to
        // the directory itself.
        if (!resolved.startsWith(normalizedBase) || resolved.equals(normalizedBase)) {
            return null;
        }
        return resolved;
    }

    /** Best-effort recursive delete of the scratch dir. */
    private static void deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts each entry before its parent, since a parent sorts before its
            // descendants. Directories are therefore empty when they are deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // Best-effort cleanup; a leaked temp dir is not fatal.
                }
            });
        } catch (IOException e) {
            // A failed walk, for example on a directory that is already gone, is only logged.
            log.debug("scratch cleanup failed for {}: {}", dir, e.getMessage());
        }
    }

    private static String tail(String s, int max) {
        if (s == null) return "";
        // For example, a 10,000-character log with max 4000 keeps characters 6000 to 9999.
        return s.length() <= max ? s : s.substring(s.length() - max);
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static boolean isAdmin(JwtClaims user) {
        // Null roles count as not admin.
        return user.roles() != null
                && user.roles().contains(PulseUser.PulseRole.ADMIN);
    }
}
