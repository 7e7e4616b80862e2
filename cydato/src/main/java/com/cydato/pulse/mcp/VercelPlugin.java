/*
 * Deploys an HTML string to Vercel, lists projects and attaches custom domains through Vercel's
 * REST API, authenticating with a bearer token. initialize requires the token, normalises the
 * optional teamId and baseUrl, and builds the client. Every tool first checks that the client
 * exists, then goes through call, which appends teamId, sends the body as JSON, throws on any
 * non-2xx status and returns the parsed JSON object, or an empty map when the body is empty. Each
 * tool copies a few selected fields into a small ordered map and serialises it. Any exception is
 * logged at warn and returned as a failed ToolResult. shutdown nulls the client and token, so the
 * tools then report "not initialised".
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vercel hosting plugin: pushes landing-page HTML to a Vercel
 * deployment and reports back the live URL.
 *
 * <p>Endpoints used: POST /v13/deployments (create), GET /v9/projects
 * (list), POST /v10/projects/{projectId}/domains (attach custom domain).
 */
public class VercelPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(VercelPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Applied both as the connect timeout and as the per-request timeout in call.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    private static final String DEFAULT_BASE = "https://api.vercel.com";

    /**
     * Doubles as the initialised flag: each tool refuses to run while it is null.
     */
    private HttpClient client;
    private String token;
    /**
     * Null means no team. call then adds no teamId parameter, and the log shows "<personal>".
     */
    private String teamId;
    /**
     * Stored without trailing slashes, because every path passed to call starts with '/'.
     */
    private String baseUrl;

    @Override public String pluginId() { return "vercel"; }
    @Override public String displayName() { return "Vercel (hosting)"; }
    @Override public String description() {
        return "One-call static deploy of business-web's landingPageHtml "
             + "to Vercel. Three tools: deploy_html (push HTML, get a "
             + "live URL in seconds), list_projects (see existing), "
             + "add_domain (attach a custom domain to a deployment).";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                new ConfigField("token", "API token", "password", true,
                        "vercel.com/account/tokens — recommend a fine-grained token scoped to one team"),
                new ConfigField("teamId", "Team ID (optional)", "text", false,
                        "Leave empty to deploy under your personal account; set when the token is team-scoped"),
                new ConfigField("baseUrl", "API base URL (optional)", "text", false,
                        DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // require rejects a missing or blank token. The value is stored as given, without
        // trimming.
        this.token = require(config, "token");
        String t = config.getOrDefault("teamId", "").trim();
        // A blank teamId becomes null so that call can test for its presence with a plain null
        // check.
        this.teamId = t.isEmpty() ? null : t;
        String base = config.getOrDefault("baseUrl", DEFAULT_BASE).trim();
        // A blank base falls back to the default. Otherwise trailing slashes are stripped, so a
        // base ending in "//" still joins to a path without doubling the slash.
        this.baseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // Logs the team and base URL but not the token.
        log.info("Vercel plugin initialised (team={}, baseUrl={})",
                teamId == null ? "<personal>" : teamId, baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new DeployHtml(), new ListProjects(), new AddDomain());
    }

    @Override
    public void shutdown() {
        this.client = null;
        // teamId and baseUrl are left as they are; a later initialize overwrites them.
        this.token = null;
        log.info("Vercel plugin shut down");
    }

    // ── Tools ────────────────────────────────────────────────────────────────

    final class DeployHtml implements McpTool {
        @Override public String name() { return "vercel.deploy_html"; }
        @Override public String description() {
            return "Deploy a single landing-page HTML to Vercel as a new "
                 + "production deployment. Returns the live URL + "
                 + "dashboard / inspector links. Operator pastes "
                 + "business-web's landingPageHtml directly — no git, "
                 + "no CLI, no build step.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("projectName", "string", "Slug for the new project (e.g. 'acme-coffee'). Lowercase letters, digits, dashes only.", true),
                    new ParameterDef("html", "string", "The full HTML document — what business-web emits as landingPageHtml after image injection.", true),
                    new ParameterDef("fileName", "string", "Filename in the deployment (default 'index.html'). Use 'index.html' so '/' serves it.", false),
                    new ParameterDef("target", "string", "'production' (default — gets the *.vercel.app URL) or 'preview' (gets a unique-id URL, doesn't move 'production')", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Checked before any parameter is read, so a call after shutdown fails fast with setup
            // advice.
            if (client == null) return ToolResult.fail("Vercel plugin not initialised — install with an API token first");
            String projectName = strOr(params, "projectName", "");
            if (projectName.isBlank()) return ToolResult.fail("Missing required 'projectName'");
            String html = strOr(params, "html", "");
            if (html.isBlank()) return ToolResult.fail("Missing required 'html'");
            String fileName = strOr(params, "fileName", "index.html");
            // Blank or absent values fall back to "index.html" and "production". Any other target
            // string is sent through unchanged.
            String target = strOr(params, "target", "production");
            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("name", projectName);
                body.put("target", target);
                // The whole site is one inline file whose data is the HTML text.
                body.put("files", List.of(Map.of("file", fileName, "data", html)));
                // Map.of rejects null values, so the explicit nulls go into a mutable map.
                Map<String, Object> projectSettings = new LinkedHashMap<>();
                // These three keys go out as explicit JSON nulls rather than being left out of the
                // request.
                projectSettings.put("framework", null);
                projectSettings.put("buildCommand", null);
                projectSettings.put("outputDirectory", null);
                body.put("projectSettings", projectSettings);
                @SuppressWarnings("unchecked")
                Map<String, Object> resp = (Map<String, Object>) call("/v13/deployments", "POST", body);
                String url = String.valueOf(resp.getOrDefault("url", ""));
                String inspector = String.valueOf(resp.getOrDefault("inspectorUrl", ""));
                String dep = String.valueOf(resp.getOrDefault("id", ""));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("liveUrl", url.isEmpty() ? null : "https://" + url);
                out.put("deploymentId", dep);
                out.put("inspectorUrl", inspector);
                // A fixed dashboard link, not one specific to this deployment.
                out.put("dashboardUrl", "https://vercel.com/dashboard");
                out.put("target", target);
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                log.warn("Vercel deploy_html failed: {}", e.getMessage());
                return ToolResult.fail("Vercel call failed: " + e.getMessage());
            }
        }
    }

    final class ListProjects implements McpTool {
        @Override public String name() { return "vercel.list_projects"; }
        @Override public String description() {
            return "List the operator's existing Vercel projects so the "
                 + "chat assistant can suggest 'deploy to existing X' "
                 + "alongside 'create new'.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("limit", "integer", "Max projects to return (1-100, default 20)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (client == null) return ToolResult.fail("Vercel plugin not initialised — install with an API token first");
            // intOr accepts numbers or numeric strings. Out-of-range values are reset to 20, not
            // clamped: 0 gives 20, and so does 150.
            int limit = intOr(params, "limit", 20);
            if (limit < 1 || limit > 100) limit = 20;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> resp = (Map<String, Object>) call(
                        "/v9/projects?limit=" + limit, "GET", null);
                // A missing or non-list "projects" field yields an empty list with count 0 rather
                // than an error.
                Object projects = resp.get("projects");
                List<Map<String, Object>> trimmed = new ArrayList<>();
                if (projects instanceof List<?> arr) {
                    for (Object o : arr) {
                        // Non-object entries are skipped. Each kept entry has exactly five keys,
                        // and fields absent upstream are null.
                        if (o instanceof Map<?, ?> p) {
                            Map<String, Object> entry = new LinkedHashMap<>();
                            entry.put("id", p.get("id"));
                            entry.put("name", p.get("name"));
                            entry.put("framework", p.get("framework"));
                            entry.put("createdAt", p.get("createdAt"));
                            entry.put("updatedAt", p.get("updatedAt"));
                            trimmed.add(entry);
                        }
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>();
                // Counts the entries actually kept, which can be fewer than the limit asked for.
                out.put("count", trimmed.size());
                out.put("projects", trimmed);
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                log.warn("Vercel list_projects failed: {}", e.getMessage());
                return ToolResult.fail("Vercel call failed: " + e.getMessage());
            }
        }
    }

    final class AddDomain implements McpTool {
        @Override public String name() { return "vercel.add_domain"; }
        @Override public String description() {
            return "Attach a custom domain (e.g. the one just registered "
                 + "via the namecheap plugin) to a Vercel project. "
                 + "Returns the DNS records the operator needs to add at "
                 + "the registrar so SSL auto-issues.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("projectId", "string", "ID of the Vercel project (from list_projects or deploy_html response)", true),
                    new ParameterDef("domain", "string", "Custom domain to attach (e.g. 'acmecoffee.com' or 'www.acmecoffee.com')", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (client == null) return ToolResult.fail("Vercel plugin not initialised — install with an API token first");
            String projectId = strOr(params, "projectId", "");
            String domain = strOr(params, "domain", "");
            // Both values are checked together, so one error message covers either one missing.
            if (projectId.isBlank() || domain.isBlank())
                return ToolResult.fail("Both 'projectId' and 'domain' are required");
            try {
                // Map.of is fine here because domain was just checked to be non-blank.
                Map<String, Object> body = Map.of("name", domain);
                @SuppressWarnings("unchecked")
                Map<String, Object> resp = (Map<String, Object>) call(
                        "/v10/projects/" + URLEncoder.encode(projectId, StandardCharsets.UTF_8) + "/domains",
                        "POST", body);
                Map<String, Object> out = new LinkedHashMap<>();
                // Fields are copied as returned. The verification value is passed through in its
                // original shape.
                out.put("domain", resp.get("name"));
                out.put("verified", resp.get("verified"));
                out.put("verification", resp.get("verification"));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                log.warn("Vercel add_domain failed: {}", e.getMessage());
                return ToolResult.fail("Vercel call failed: " + e.getMessage());
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private Object call(String path, String method, Object body) throws Exception {
        // teamId is joined with '?' or '&' depending on whether the path already has a query.
        // Example: "/v9/projects?limit=20" with team T becomes "/v9/projects?limit=20&teamId=T".
        URI uri = URI.create(baseUrl + path + (teamId != null ? (path.contains("?") ? "&" : "?") + "teamId=" + teamId : ""));
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(TIMEOUT)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json");
        // GET sends no body. Every other method sends JSON bytes, or an empty payload when body is
        // null.
        if ("GET".equalsIgnoreCase(method)) {
            b.GET();
        } else {
            byte[] payload = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
            b.method(method, HttpRequest.BodyPublishers.ofByteArray(payload));
        }
        HttpResponse<byte[]> res = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Anything outside 200..299 throws, including redirects.
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            String snippet = new String(res.body()).strip();
            // The error text is capped at 400 characters plus an ellipsis, so a large error page
            // doesn't flood the tool result or the warn log.
            if (snippet.length() > 400) snippet = snippet.substring(0, 400) + "…";
            throw new IllegalStateException("Vercel HTTP " + res.statusCode() + ": " + snippet);
        }
        // An empty success body returns an empty map, so callers' lookups give null or their
        // defaults instead of failing to parse.
        if (res.body().length == 0) return Map.of();
        // Expects a JSON object at the top level. Any other shape throws, and the tool turns that
        // into a failure.
        return MAPPER.readValue(res.body(), new TypeReference<Map<String, Object>>() {});
    }

    private static String require(Map<String, String> config, String key) {
        // A null config map is treated the same as a missing key.
        String v = config == null ? null : config.get(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("Missing required config: " + key);
        }
        return v;
    }

    private static String strOr(Map<String, Object> params, String key, String def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Non-string values are stringified and trimmed. An empty result gives the default, so "
        // " yields def.
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? def : s;
    }

    private static int intOr(Map<String, Object> params, String key, int def) {
        Object v = params.get(key);
        if (v == null) return def;
        // Numbers are truncated by intValue (2.9 gives 2), and strings are parsed after trimming.
        // Unparsable text gives def.
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(String.valueOf(v).trim()); }
        catch (NumberFormatException nfe) { return def; }
    }

    private static <T> Optional<T> nullable(T value) { return Optional.ofNullable(value); }
}
