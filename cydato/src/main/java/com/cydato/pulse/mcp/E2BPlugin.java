/*
 * Exposes a remote code-sandbox REST service as five MCP tools: create, list, run code, run shell
 * and kill. initialize turns the config map into the API key, base URL and default template, and
 * builds the shared HttpClient. The tools are inner classes that read those fields from the plugin
 * instance that created them, so initialize has to succeed before any tool runs. Each tool builds
 * a JSON body from its params map, sends it through requestBuilder, and passes the reply through
 * exec and parseJson before okJson wraps it. Exceptions raised inside a tool's request block come
 * back as a failed ToolResult through fail. shutdown clears the client and key, after which
 * isConnected reports false.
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
 * E2B code-interpreter sandbox plugin — run LLM-generated code in isolated
 * Firecracker VMs so agents can safely execute untrusted scripts without
 * touching the host system. Five tools cover the full lifecycle: create /
 * list / run-code / shell / kill.
 *
 * Transport: plain JSON over REST. create/list/kill are small JSON
 * round-trips, run-code returns a single JSON blob when the cell completes.
 *
 * Auth: a single API key, passed in the {@code X-API-KEY} header.
 */
public class E2BPlugin implements McpPlugin {

    /**
     * Every log line in the class goes to this one static logger, including the initialise and
     * shutdown messages.
     */
    private static final Logger log = LoggerFactory.getLogger(E2BPlugin.class);
    /**
     * One shared mapper encodes every request body and decodes every response, both from the
     * instance methods and from the static helpers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The same 60-second limit is used twice: as the connect timeout on the client built in
     * initialize, and as the whole-request timeout set in requestBuilder.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    /** Base URL used when none is configured. */
    private static final String DEFAULT_BASE = "https://api.e2b.dev";

    /** Template used when neither the config nor the call names one. */
    private static final String DEFAULT_TEMPLATE = "base";

    /**
     * The client is set last in initialize, so if require rejects the config it stays null and
     * isConnected keeps returning false.
     */
    private HttpClient client;
    /**
     * Sent as the X-API-KEY header on every request; it is the trimmed value that require
     * returned.
     */
    private String apiKey;
    /**
     * Stored without trailing slashes, so that paths such as "/sandboxes" can be appended
     * directly.
     */
    private String baseUrl;
    /**
     * CreateSandbox falls back to this value when the call passes no template or an empty one.
     */
    private String defaultTemplate;

    @Override public String pluginId() { return "e2b"; }
    @Override public String displayName() { return "E2B Code Sandbox"; }
    @Override
    public String description() {
        return "Run LLM-generated code in isolated Firecracker VMs. "
            + "Python, Node, shells, file system — agents get a safe "
            + "place to execute untrusted code without touching the host. "
            + "Indispensable for code-writing agents, data-analysis flows "
            + "and CTF / security research.";
    }
    /**
     * Connection state is taken from whether the client exists. No request is made to check that
     * the key works.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("apiKey", "API key", "password", true,
                "e2b_… (e2b.dev → Dashboard → API Keys)"),
            new ConfigField("defaultTemplate", "Default template (optional)",
                "text", false, DEFAULT_TEMPLATE),
            new ConfigField("baseUrl", "API base URL (optional)", "text",
                false, DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.apiKey = require(config, "apiKey");
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        String tpl = config.getOrDefault("defaultTemplate", "").trim();
        // An unset or blank template falls back to "base".
        this.defaultTemplate = tpl.isEmpty() ? DEFAULT_TEMPLATE : tpl;
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("E2B plugin initialised (baseUrl={}, defaultTemplate={})",
            baseUrl, defaultTemplate);
    }

    @Override
    public List<McpTool> getTools() {
        // Each call creates new tool objects. Because they are inner classes, each one is bound to
        // this plugin and reads its current client, key and base URL when it runs.
        return List.of(
            new CreateSandbox(),
            new ListSandboxes(),
            new RunCode(),
            new RunShell(),
            new KillSandbox()
        );
    }

    @Override
    public void shutdown() {
        // Both fields are cleared so that isConnected turns false. The base URL and default
        // template are kept.
        this.client = null;
        this.apiKey = null;
        log.info("E2B plugin shut down");
    }

    // ── HTTP plumbing ─────────────────────────────────────────────

    private HttpRequest.Builder requestBuilder(String path) {
        // Every request shares these JSON headers, the API key and the 60-second timeout. Callers
        // add only the method and the body.
        return HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("X-API-KEY", apiKey)
            .timeout(TIMEOUT);
    }

    /**
     * Sends the request and reads the body as a string. Any status of 400 or above becomes an
     * exception instead of a return value.
     */
    private String exec(HttpRequest req) throws Exception {
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // Known statuses get a readable hint added to the message. For example, a 404 produces
            // "E2B 404 (sandbox or template not found …): <body>", and any other status such as
            // 500 gets no hint.
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (API key invalid — regenerate on e2b.dev dashboard)";
                case 404 -> " (sandbox or template not found — sandbox may have auto-killed after the timeout expired)";
                case 409 -> " (conflict — a sandbox with the same id already exists)";
                case 413 -> " (request too large — cap code payloads at 10 MB per run)";
                case 429 -> " (rate-limited — free tier caps concurrent sandboxes at 1; paid tier increases this)";
                default -> "";
            };
            // The exception travels up to the tool's catch block, where fail turns its message
            // into the failed result.
            throw new RuntimeException("E2B " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Decodes a response body into a map for okJson to encode again.
     */
    private static Map<String, Object> parseJson(String body) throws Exception {
        // An empty or whitespace-only body becomes an empty map instead of a parse error.
        if (body == null || body.isBlank()) return Map.of();
        // A top-level JSON array cannot bind to a Map and makes Jackson throw, which the caller
        // reports as a failure. ListSandboxes parses its own reply for that reason.
        Map<String, Object> m = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        // The literal JSON null decodes to a null map, so it is mapped to an empty one as well.
        return m != null ? m : Map.of();
    }

    // ── Helpers ──────────────────────────────────────────────────

    private static String require(Map<String, String> config, String key) {
        // Rejects a key that is missing, empty or only whitespace, and returns the trimmed value;
        // this makes initialize fail before any field after the key is set.
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return v.trim();
    }

    /**
     * Turns a missing parameter into an empty string, so callers can use isEmpty for both absent
     * and blank values. Non-string values are converted with String.valueOf.
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * A payload that cannot be serialised produces a failed result instead of an exception, so
     * tool results stay inside the ToolResult type.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try {
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Some exceptions carry no message, so the class name is used instead; for example, a
        // NullPointerException without a message reports "NullPointerException".
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Accepts either a number or a numeric string, since parameters may arrive in either form. For
     * example, 90.7 is truncated to 90 and " 120 " becomes 120, while "abc" or a blank string
     * gives null, which makes the caller leave that field out.
     */
    private static Integer asIntOrNull(Object v) {
        if (v == null) return null;
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignore) { return null; }
        }
        return null;
    }

    private static String enc(String s) {
        // URLEncoder uses form encoding, which turns spaces into "+", so they are rewritten as %20
        // for use in a path. A literal "+" in the input has already become %2B, so only spaces
        // change; "a b/c" becomes "a%20b%2Fc" and stays a single path segment.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Creates a new sandbox. The caller gets back a sandboxID they must
     *  use for subsequent code runs / shell commands. Sandboxes auto-kill
     *  after {@code timeout} seconds of inactivity. */
    final class CreateSandbox implements McpTool {
        @Override public String name() { return "e2b.create_sandbox"; }
        @Override
        public String description() {
            return "Create a new sandbox. Returns {sandboxID, templateID, "
                + "envdVersion, clientID, timestamp}. The sandbox auto-kills "
                + "after `timeout_seconds` idle (default 300s, max 3600s) — "
                + "save the returned sandboxID to refresh or kill it.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("template", "string",
                    "Template id — 'base', 'code-interpreter-v1', or a custom template id you built. Falls back to defaultTemplate.", false),
                new ParameterDef("timeout_seconds", "integer",
                    "Auto-kill after N seconds of inactivity (60..3600)", false),
                new ParameterDef("metadata", "object",
                    "Arbitrary key/value map tagged onto the sandbox for later lookup", false),
                new ParameterDef("env_vars", "object",
                    "Environment variables injected into the sandbox process", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            Map<String, Object> body = new LinkedHashMap<>();
            String template = asString(params.get("template"));
            // An empty template parameter falls back to the configured default, so templateID is
            // always present in the body.
            body.put("templateID", template.isEmpty() ? defaultTemplate : template);

            Integer timeout = asIntOrNull(params.get("timeout_seconds"));
            // The timeout is clamped to 60..3600 seconds: 30 is sent as 60, 5000 as 3600, and 600
            // unchanged. When the parameter is absent, the field is left out.
            if (timeout != null) body.put("timeout", Math.max(60, Math.min(3600, timeout)));

            Object metadata = params.get("metadata");
            // Metadata is forwarded only when it is a non-empty map; a string or an empty object
            // leaves the field out.
            if (metadata instanceof Map<?, ?> m && !m.isEmpty()) {
                body.put("metadata", m);
            }
            Object envVars = params.get("env_vars");
            // Environment variables follow the same rule and are sent under the key "envVars".
            if (envVars instanceof Map<?, ?> envVarMap && !envVarMap.isEmpty()) {
                body.put("envVars", envVarMap);
            }

            try {
                String payload = MAPPER.writeValueAsString(body);
                HttpRequest req = requestBuilder("/sandboxes")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();
                String res = exec(req);
                // The reply is parsed and then encoded again, so the result string is compact
                // JSON. An empty reply comes back as "{}".
                return okJson(parseJson(res));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** Lists every running sandbox owned by the configured API key. */
    final class ListSandboxes implements McpTool {
        @Override public String name() { return "e2b.list_sandboxes"; }
        @Override
        public String description() {
            return "List currently running sandboxes for this API key. "
                + "Returns an array of {sandboxID, templateID, startedAt, "
                + "metadata, cpuCount, memoryMB}.";
        }
        /**
         * No parameters are needed because the API key alone decides which sandboxes are listed.
         */
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                HttpRequest req = requestBuilder("/sandboxes").GET().build();
                String res = exec(req);
                // A bare top-level JSON array gets wrapped so the LLM doesn't
                // have to deal with a naked list payload.
                if (res == null || res.isBlank()) return okJson(Map.of("sandboxes", List.of()));
                // The reply is parsed into a plain Object rather than through parseJson, so that
                // both a top-level array and an object decode.
                Object parsed = MAPPER.readValue(res, Object.class);
                if (parsed instanceof List<?> list) {
                    // An array reply becomes {"sandboxes": [...], "count": n}. The blank-body case
                    // above returns the sandboxes key without a count.
                    return okJson(Map.of("sandboxes", list, "count", list.size()));
                }
                // A non-array reply, such as an object, is passed through unchanged.
                return okJson(parsed);
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** Runs one cell of code in a running sandbox. Returns the response
     *  JSON verbatim so the LLM can reason about stdout, stderr and any
     *  rich outputs. */
    final class RunCode implements McpTool {
        @Override public String name() { return "e2b.run_code"; }
        @Override
        public String description() {
            return "Execute code in a running sandbox. Returns {stdout, "
                + "stderr, exitCode, results, error}. `results` is the "
                + "sequence of rich outputs a Jupyter-style cell would "
                + "emit (plots, tables, stdout per cell). For long-running "
                + "jobs pass `timeout_ms` and poll.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("sandbox_id", "string", "Sandbox id from e2b.create_sandbox", true),
                new ParameterDef("code", "string", "Source code to execute", true),
                new ParameterDef("language", "string",
                    "python (default) | javascript | typescript | bash | r", false),
                new ParameterDef("timeout_ms", "integer", "Per-run timeout in ms (default 30000)", false),
                new ParameterDef("env_vars", "object", "Per-run env vars (merged with the sandbox's envVars)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String sandboxId = asString(params.get("sandbox_id"));
            String code = asString(params.get("code"));
            // The sandbox id is checked before the code, so a call missing both reports only the
            // sandbox id. Both checks run before any request is built.
            if (sandboxId.isEmpty()) return ToolResult.fail("sandbox_id is required");
            if (code.isEmpty()) return ToolResult.fail("code is required");

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", code);
            String lang = asString(params.get("language"));
            // The language defaults to python and is lowercased, so "Python" is sent as "python".
            // No other check is made on the value.
            body.put("language", lang.isEmpty() ? "python" : lang.toLowerCase());

            Integer timeout = asIntOrNull(params.get("timeout_ms"));
            // Only a lower bound applies here: 250 is sent as 1000, and larger values pass through
            // unchanged.
            if (timeout != null) body.put("timeoutMs", Math.max(1000, timeout));

            Object envVars = params.get("env_vars");
            // Per-run environment variables are sent only when they form a non-empty map.
            if (envVars instanceof Map<?, ?> m && !m.isEmpty()) {
                body.put("envVars", m);
            }

            try {
                String payload = MAPPER.writeValueAsString(body);
                // The sandbox id is encoded so that it stays one path segment, giving
                // "/sandboxes/<id>/run".
                HttpRequest req = requestBuilder("/sandboxes/" + enc(sandboxId) + "/run")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();
                String res = exec(req);
                // As with create, a blank reply turns into "{}" instead of an error.
                return okJson(parseJson(res));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** Runs a single shell command in the sandbox. Simpler than RunCode
     *  when you just want `pip install …` or `ls /tmp`. */
    final class RunShell implements McpTool {
        @Override public String name() { return "e2b.run_shell"; }
        @Override
        public String description() {
            return "Run a shell command in a sandbox. Uses bash by default. "
                + "Same return shape as run_code — {stdout, stderr, exitCode}. "
                + "Use this for package installs, file system inspection and "
                + "anything that's easier as a one-liner than a code block.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("sandbox_id", "string", "Sandbox id", true),
                new ParameterDef("command", "string",
                    "Shell command, e.g. 'pip install pandas && ls -la'", true),
                new ParameterDef("timeout_ms", "integer","Per-command timeout in ms (default 30000)", false),
                new ParameterDef("cwd", "string","Working directory inside the sandbox (default /home/user)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String sandboxId = asString(params.get("sandbox_id"));
            String command = asString(params.get("command"));
            // As in RunCode, the sandbox id is validated before the command, and both before any
            // request.
            if (sandboxId.isEmpty()) return ToolResult.fail("sandbox_id is required");
            if (command.isEmpty()) return ToolResult.fail("command is required");

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("command", command);
            Integer timeout = asIntOrNull(params.get("timeout_ms"));
            // The timeout uses the same 1000 ms floor as RunCode, also with no upper bound.
            if (timeout != null) body.put("timeoutMs", Math.max(1000, timeout));
            String cwd = asString(params.get("cwd"));
            // A blank cwd is left out, so the working directory is whatever the server uses by
            // default.
            if (!cwd.isEmpty()) body.put("cwd", cwd);

            try {
                String payload = MAPPER.writeValueAsString(body);
                // The reply is handled as in RunCode, only the path ends in "/shell" and the body
                // carries a command instead of code.
                HttpRequest req = requestBuilder("/sandboxes/" + enc(sandboxId) + "/shell")
                    .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                    .build();
                String res = exec(req);
                return okJson(parseJson(res));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** Kills a sandbox. A sandbox that is already gone counts as killed. */
    final class KillSandbox implements McpTool {
        @Override public String name() { return "e2b.kill_sandbox"; }
        @Override
        public String description() {
            return "Immediately terminate a sandbox. Returns "
                + "{status: 'killed', sandboxID}. Idempotent — a 404 "
                + "(sandbox already gone) is counted as success.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("sandbox_id", "string",
                "Sandbox id from e2b.create_sandbox", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String sandboxId = asString(params.get("sandbox_id"));
            // An empty id is rejected before any request, so the DELETE path never ends in
            // "/sandboxes/".
            if (sandboxId.isEmpty()) return ToolResult.fail("sandbox_id is required");

            try {
                HttpRequest req = requestBuilder("/sandboxes/" + enc(sandboxId))
                    .DELETE()
                    .build();
                // exec() throws on any status >= 400. For kill semantics we
                // treat "not found" as idempotent success, so send directly
                // and read the status code.
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                // A 404 counts as success, but the result adds a note so the caller can tell that
                // nothing was running.
                if (res.statusCode() == 404) {
                    return okJson(Map.of("status", "killed", "sandboxID", sandboxId,
                        "note", "Sandbox was already gone"));
                }
                if (res.statusCode() >= 400) {
                    // This message skips the hint text that exec adds, so a 401 here reads only as
                    // "E2B 401: <body>".
                    throw new RuntimeException("E2B " + res.statusCode() + ": " + res.body());
                }
                // A successful delete's response body is ignored; the result is built from the id
                // that was passed in.
                return okJson(Map.of("status", "killed", "sandboxID", sandboxId));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }
}
