/*
 * Wraps a remote sandbox REST API as four agent tools that create, list, run commands in and
 * delete sandboxes over the JDK HttpClient. initialize must run first: it fixes the base URL,
 * optional bearer key, default image and client, which every tool reads at call time. Each tool
 * builds a request through requestBuilder, sends it (mostly via exec, which turns 400+ statuses
 * into exceptions) and returns the response re-serialised as JSON. All errors are caught inside
 * the tools and returned as failed ToolResults. Delete handles status codes itself so that a 404
 * counts as success.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daytona plugin:  open-source code sandboxes, self-hostable.
 *
 * <p>Daytona is an on-prem alternative to E2B that runs agent-generated
 * code in isolated Docker / Kubernetes environments.
 *
 * <p>Config (admin UI → Plugins → Daytona → Configure):
 * <ul>
 *   <li>{@code baseUrl}:  Daytona API endpoint, e.g.
 *       {@code https://app.daytona.io/api} (managed) or a self-hosted
 *       gateway such as {@code http://localhost:3986/api}.</li>
 *   <li>{@code apiKey}:  required for Daytona Cloud; leave blank for
 *       anonymous self-hosted instances.</li>
 *   <li>{@code defaultImage}: optional container image to use when a
 *       tool call doesn't specify one (e.g. {@code python:3.12}).</li>
 * </ul>
 *
 * <p>Tool surface:
 * <ul>
 *   <li>{@code daytona.create_sandbox}:  spin up a fresh sandbox;
 *       returns sandbox id + state.</li>
 *   <li>{@code daytona.run_command}:  execute a shell command in a
 *       sandbox; returns stdout/stderr/exit code.</li>
 *   <li>{@code daytona.list_sandboxes}:  enumerate active sandboxes
 *       scoped to the current auth context.</li>
 *   <li>{@code daytona.delete_sandbox}:  destroy a sandbox; idempotent
 *       (already-deleted ids are reported as deleted, not as an error).</li>
 * </ul>
 */
public class DaytonaPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(DaytonaPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Serves as the connect timeout and as the default per-request timeout; run_command lengthens
     * the request timeout only.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /**
     * Appears only in the baseUrl config hint; initialize requires baseUrl, so this is never used
     * as a fallback address.
     */
    private static final String DEFAULT_BASE = "https://app.daytona.io/api";

    /**
     * Null until initialize runs and again after shutdown; isConnected reports exactly this.
     */
    private HttpClient client;
    private String baseUrl;
    /**
     * Empty means requests go out with no Authorization header.
     */
    private String apiKey;
    /**
     * Empty means create_sandbox sends no image unless the call supplies one.
     */
    private String defaultImage;

    @Override public String pluginId() { return "daytona"; }
    @Override public String displayName() { return "Daytona"; }

    @Override
    public String description() {
        return "Open-source code sandboxes, self-hostable. The on-prem "
             + "alternative to E2B: run agent-generated code in isolated "
             + "Docker / Kubernetes environments on your own infra. "
             + "Regulated industries, air-gapped deployments, CI runners.";
    }

    /**
     * Checks only that initialize has built a client; no request is made.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("baseUrl", "Base URL",
                        DEFAULT_BASE + " (managed) or http://localhost:3986/api (self-hosted)"),
                new ConfigField("apiKey", "API key (optional — required for Daytona Cloud)",
                        "password", false, "Leave blank for anonymous self-hosted"),
                new ConfigField("defaultImage", "Default container image (optional)",
                        "text", false, "e.g. python:3.12 — used when a tool call omits `image`"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String url = require(config, "baseUrl").replaceAll("/+$", "");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        this.baseUrl = url;
        this.apiKey = config.getOrDefault("apiKey", "").trim();
        this.defaultImage = config.getOrDefault("defaultImage", "").trim();
        // The client is assigned last, so isConnected turns true only after the other fields are
        // set.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // The key itself is never logged, only whether one is present.
        log.info("Daytona plugin initialised (baseUrl={}, auth={}, defaultImage={})",
                baseUrl, apiKey.isEmpty() ? "<none>" : "<key>",
                defaultImage.isEmpty() ? "<none>" : defaultImage);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances each call; as inner classes they read the plugin's current fields
        // when executed, so re-initialising affects them.
        return List.of(
                new CreateSandbox(),
                new ListSandboxes(),
                new RunCommand(),
                new DeleteSandbox()
        );
    }

    @Override
    public void shutdown() {
        // Afterwards isConnected is false. Tool calls then throw inside their try blocks and come
        // back as failed results.
        this.client = null;
        this.apiKey = null;
        log.info("Daytona plugin shut down");
    }

    // ── HTTP helpers ──────────────────────────────────────────────────

    private HttpRequest.Builder requestBuilder(String path) {
        // URI.create rejects malformed URLs with IllegalArgumentException, which the calling tool
        // catches. The JSON headers are set on every request, including GET and DELETE.
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
        // A bearer header is added only when a key was configured.
        if (!apiKey.isEmpty()) {
            b.header("Authorization", "Bearer " + apiKey);
        }
        return b;
    }

    private String exec(HttpRequest request) throws Exception {
        // Blocks until a response arrives or the request timeout expires; timeout and I/O
        // exceptions propagate to the tool's catch.
        HttpResponse<String> res = client.send(request,
                HttpResponse.BodyHandlers.ofString());
        // Any 4xx/5xx becomes a RuntimeException whose message reaches the agent through fail(),
        // e.g. "Daytona 404 (sandbox not found — ...): {body}".
        if (res.statusCode() >= 400) {
            // Only the listed codes get a hint; a 500, for example, yields just "Daytona 500: "
            // plus the body.
            String hint = switch (res.statusCode()) {
                case 401, 403 ->
                        " (Daytona Cloud requires an API key; self-hosted usually "
                                + "doesn't. Check the API key if you're on Cloud.)";
                case 404 -> " (sandbox not found — was it deleted, or is the base URL wrong?)";
                case 409 -> " (sandbox name collision — choose another or delete the existing one)";
                case 422 -> " (invalid payload — check image name and resource fields)";
                case 429 -> " (rate-limited — Daytona Cloud enforces per-org concurrency caps)";
                case 503 -> " (provisioner overloaded — retry with backoff)";
                default -> "";
            };
            throw new RuntimeException(
                    "Daytona " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /** Parse a JSON-object body; empty body → empty map. */
    private static Map<String, Object> parseJson(String body) throws Exception {
        // A blank success body yields an empty map, which tools output as "{}".
        if (body == null || body.isBlank()) return Map.of();
        // The body must be a JSON object; an array or scalar makes Jackson throw, which the tool
        // reports as a failure. The literal "null" parses to null and is handled next.
        Map<String, Object> m = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        return m == null ? Map.of() : m;
    }

    /**
     * Whitespace-only values count as missing; the returned value is trimmed.
     */
    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return v.trim();
    }

    /**
     * Non-strings go through String.valueOf, so 42 becomes "42"; null becomes "" so callers can
     * test isEmpty().
     */
    private static String asString(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * Numbers are truncated by intValue (2.7 → 2) and numeric strings are trimmed (" 8 " → 8).
     * Unparseable input returns null, so the field is omitted instead of failing the call.
     */
    private static Integer asIntOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignore) {}
        }
        return null;
    }

    /**
     * Never throws: an encoding failure becomes a failed result.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try {
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    /**
     * Falls back to the exception's simple class name so the agent never gets an empty error.
     */
    private static McpTool.ToolResult fail(Throwable t) {
        return McpTool.ToolResult.fail(t.getMessage() != null
                ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * URLEncoder produces form encoding, where a space becomes "+"; that is rewritten to "%20" for
     * a path segment. "a b/c" becomes "a%20b%2Fc". A literal "+" in the input is already "%2B" and
     * is unaffected.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ── Tools ─────────────────────────────────────────────────────────

    final class CreateSandbox implements McpTool {
        @Override public String name() { return "daytona.create_sandbox"; }
        @Override public String description() {
            return "Provision a new sandbox. Returns {id, state, image, target, "
                    + "createdAt}. `state` starts as 'creating' and moves to "
                    + "'running' — poll via daytona.list_sandboxes if the agent "
                    + "needs to wait.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("image", "string",
                            "Container image (e.g. python:3.12, node:20). Falls back to defaultImage.", false),
                    new ParameterDef("cpu", "integer",
                            "vCPU count (default 1)", false),
                    new ParameterDef("memory", "integer",
                            "Memory in MB (default 1024)", false),
                    new ParameterDef("disk", "integer",
                            "Disk in GB (default 3)", false),
                    new ParameterDef("env_vars", "object",
                            "Environment variables injected at boot", false),
                    new ParameterDef("labels", "object",
                            "Arbitrary labels for later filtering", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // LinkedHashMap keeps the JSON keys in insertion order.
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            String image = asString(params.get("image"));
            // A blank image falls back to defaultImage; if both are empty, no image key is sent.
            if (image.isEmpty()) image = defaultImage;
            if (!image.isEmpty()) body.put("image", image);

            // Values that cannot be parsed as integers are dropped silently, not reported.
            Integer cpu = asIntOrNull(params.get("cpu"));
            if (cpu != null) body.put("cpu", cpu);
            Integer memory = asIntOrNull(params.get("memory"));
            if (memory != null) body.put("memory", memory);
            Integer disk = asIntOrNull(params.get("disk"));
            if (disk != null) body.put("disk", disk);

            Object envVars = params.get("env_vars");
            // The env_vars parameter is sent under the key "env"; non-map or empty values are left
            // out.
            if (envVars instanceof Map<?, ?> m && !m.isEmpty()) {
                body.put("env", m);
            }
            Object labels = params.get("labels");
            if (labels instanceof Map<?, ?> m && !m.isEmpty()) {
                body.put("labels", m);
            }

            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/sandbox")
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                        .build();
                // Error statuses throw from exec; a success body is parsed as an object and
                // re-serialised for the agent.
                String res = exec(req);
                return okJson(parseJson(res));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /**
     * Sends GET /sandbox and normalises the response shape.
     */
    final class ListSandboxes implements McpTool {
        @Override public String name() { return "daytona.list_sandboxes"; }
        @Override public String description() {
            return "List sandboxes visible to the current auth context. Returns "
                    + "an array of {id, state, image, createdAt, labels}. Use "
                    + "after create_sandbox to confirm state=running before "
                    + "dispatching commands.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                HttpRequest req = requestBuilder("/sandbox").GET().build();
                String res = exec(req);
                // An empty body yields {"sandboxes":[]} with no count key.
                if (res == null || res.isBlank()) {
                    return okJson(Map.of("sandboxes", List.of()));
                }
                // A bare array is wrapped so the agent gets a stable shape.
                Object parsed = MAPPER.readValue(res, Object.class);
                // For example, a two-element array becomes {"sandboxes":[…],"count":2}; a JSON
                // object is passed through unchanged.
                if (parsed instanceof List<?> list) {
                    return okJson(Map.of("sandboxes", list, "count", list.size()));
                }
                return okJson(parsed);
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /**
     * Posts to the sandbox's toolbox process-execute endpoint and returns the parsed result.
     */
    final class RunCommand implements McpTool {
        @Override public String name() { return "daytona.run_command"; }
        @Override public String description() {
            return "Execute a shell command in a sandbox. Returns "
                    + "{stdout, stderr, exitCode}. Daytona routes commands "
                    + "through each sandbox's toolbox sidecar — same plumbing "
                    + "the IDE integration uses.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("sandbox_id", "string", "Sandbox id", true),
                    new ParameterDef("command", "string",
                            "Shell command, e.g. 'python script.py' or 'pip install pandas'", true),
                    new ParameterDef("cwd", "string",
                            "Working directory (default /workspace)", false),
                    new ParameterDef("timeout_ms", "integer",
                            "Per-command timeout in ms (default 60000)", false),
                    new ParameterDef("env_vars", "object",
                            "Per-command env vars (merged with sandbox env)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String sandboxId = asString(params.get("sandbox_id"));
            String command   = asString(params.get("command"));
            // Both checks run before any request, so missing input costs no HTTP call.
            if (sandboxId.isEmpty()) return ToolResult.fail("sandbox_id is required");
            if (command.isEmpty())   return ToolResult.fail("command is required");

            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("command", command);
            String cwd = asString(params.get("cwd"));
            if (!cwd.isEmpty()) body.put("cwd", cwd);

            Integer timeout = asIntOrNull(params.get("timeout_ms"));
            // The value is clamped to at least 1000 ms, so 200, 0 and -5 are all sent as 1000. The
            // body key is timeoutMs, not timeout_ms. The HTTP request itself then ends at TIMEOUT
            // (60 s) plus this value, so the command can finish first.
            if (timeout != null) body.put("timeoutMs", Math.max(1000, timeout));

            // As in create_sandbox, env_vars goes out as "env".
            Object envVars = params.get("env_vars");
            if (envVars instanceof Map<?, ?> m && !m.isEmpty()) {
                body.put("env", m);
            }

            try {
                String payload = MAPPER.writeValueAsString(body);
                // The id is percent-encoded so characters like "/" or "?" cannot alter the request
                // path.
                HttpRequest.Builder rb = requestBuilder("/sandbox/" + enc(sandboxId) + "/toolbox/process/execute")
                        .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8));
                // With timeout_ms=120000 the request may run for 180 s; without it, the 60 s
                // default from requestBuilder applies. The 60 s connect timeout is unchanged
                // either way.
                if (timeout != null) rb.timeout(TIMEOUT.plusMillis(Math.max(1000, timeout)));
                HttpRequest req = rb.build();
                String res = exec(req);
                // The response must be a JSON object, otherwise parsing throws and the call fails.
                return okJson(parseJson(res));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /**
     * Sends the request directly rather than through exec so that 404 can be treated as success
     * before exec would throw.
     */
    final class DeleteSandbox implements McpTool {
        @Override public String name() { return "daytona.delete_sandbox"; }
        @Override public String description() {
            return "Destroy a sandbox and reclaim its resources. Idempotent: "
                    + "a 404 (already gone) is treated as success.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("sandbox_id", "string",
                    "Sandbox id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String sandboxId = asString(params.get("sandbox_id"));
            if (sandboxId.isEmpty()) return ToolResult.fail("sandbox_id is required");
            try {
                HttpRequest req = requestBuilder("/sandbox/" + enc(sandboxId))
                        .DELETE().build();
                HttpResponse<String> res = client.send(req,
                        HttpResponse.BodyHandlers.ofString());
                // Only 404 is treated this way; the reply includes a note that the sandbox was
                // already gone.
                if (res.statusCode() == 404) {
                    // Idempotent: an already-gone sandbox counts as deleted.
                    return okJson(Map.of("status", "deleted", "id", sandboxId,
                            "note", "Sandbox was already gone"));
                }
                // Other error statuses fail without the hints that exec adds.
                if (res.statusCode() >= 400) {
                    throw new RuntimeException("Daytona " + res.statusCode()
                            + ": " + res.body());
                }
                // The success reply is built locally; the response body is not read.
                return okJson(Map.of("status", "deleted", "id", sandboxId));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }
}
