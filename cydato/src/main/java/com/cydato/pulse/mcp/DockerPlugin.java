/*
 * Exposes a Docker Engine's HTTP API as a plugin with eight tools for containers, images and
 * system info. `initialize` stores the base URL, builds one shared `HttpClient` and probes
 * `/version` before the tools are used. Every tool goes through `dkGet` or `dkPost`, which read
 * the shared `client` and `dockerHost`. The tools pick fields out of the raw JSON with regular
 * expressions rather than a JSON parser, and return Markdown-style text. `shutdown` clears the
 * client, so a tool called afterwards fails inside its own catch block and returns a failure
 * result.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Docker plugin. List containers, start/stop/restart, view logs,
 * and system info via the Docker Engine REST API (TCP, no auth).
 */
public final class DockerPlugin implements McpPlugin {

    /**
     * Shared by the outer class and every inner tool class, which log under the plugin's name.
     */
    private static final Logger log = LoggerFactory.getLogger(DockerPlugin.class);
    /**
     * Serves as both the connect timeout of the client and the per-request timeout in `dkGet` and
     * `dkPost`.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /**
     * Null until `initialize` runs and null again after `shutdown`; `isConnected` reports only
     * this reference.
     */
    private HttpClient client;
    /**
     * Base URL with one trailing slash removed; request paths beginning with "/" are appended to
     * it directly.
     */
    private String dockerHost;

    @Override public String pluginId() { return "docker"; }
    @Override public String displayName() { return "Docker"; }

    @Override
    public String description() {
        return "Manage Docker containers and images. List, start, stop, restart containers. "
                + "View logs and system info.";
    }

    /**
     * True once initialized, until shutdown; it does not contact the daemon again.
     */
    @Override
    public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // The field key "dockerHost" must match the key that `initialize` reads.
        return List.of(
                ConfigField.text("dockerHost", "Docker Engine API URL",
                        "http://localhost:2375 (TCP) — enable in Docker Desktop settings")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        dockerHost = config.getOrDefault("dockerHost", "http://localhost:2375")
                .replaceAll("/$", "");

        client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // Test connection
        try {
            // Any transport error or a status of 400 or above is rethrown as
            // `IllegalArgumentException` naming the host. The exception's class name stands in
            // when it carries no message.
            dkGet("/version");
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Cannot connect to Docker at " + dockerHost + ": " +
                            (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
        }
        log.info("Docker plugin initialized ({})", dockerHost);
    }

    @Override
    public List<McpTool> getTools() {
        // Builds fresh tool instances on each call; as inner classes they all use the outer
        // plugin's client and host.
        return List.of(
                new ListContainersTool(),
                new GetContainerTool(),
                new ContainerLogsTool(),
                new StartContainerTool(),
                new StopContainerTool(),
                new RestartContainerTool(),
                new ListImagesTool(),
                new SystemInfoTool()
        );
    }

    @Override
    public void shutdown() {
        // Drops the reference only; nothing is sent to Docker.
        client = null;
        log.info("Docker plugin shut down");
    }

    /**
     * The URI is plain concatenation, so callers must pass a path starting with "/" and already
     * encoded. Any status of 400 or above becomes a `RuntimeException` holding the response body,
     * which a tool surfaces as, for example, "Failed: Docker 404: {...}".
     */
    private String dkGet(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(dockerHost + path))
                .timeout(TIMEOUT)
                .GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400)
            throw new RuntimeException("Docker " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Works like `dkGet` but sends an empty POST. Every caller ignores the returned body. A status
     * below 400, such as Docker's 304 for a container already in the target state, counts as
     * success.
     */
    private String dkPost(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(dockerHost + path))
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400)
            throw new RuntimeException("Docker " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    // Encodes a container name/ID so it stays a single path segment
    private static String enc(String segment) {
        // `URLEncoder` does form encoding, turning a space into "+" and "/" into "%2F"; the
        // replace makes "my app" come out as "my%20app".
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The field name is spliced into the regex unescaped, so it must be a plain word; every caller
     * passes letters only. Escape sequences inside a quoted value are returned as written, not
     * unescaped.
     */
    private static String j(String json, String field) {
        // Returns only the first match, or "" when the field is absent. A quoted value runs to
        // its closing quote; an unquoted value stops at the first whitespace, comma, brace or
        // bracket.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}\\]]+))").matcher(json);
        // Group 1 holds a quoted value, group 2 an unquoted one. A quoted empty string yields
        // group 1 as "" rather than null.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    /**
     * Uses binary steps of 1024: 1536 gives "1.5 KB" and 5000000 gives "4.8 MB". `String.format`
     * follows the default locale, so the decimal mark may be a comma.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    // ── List Containers ──────────────────────────────────────────────────

    private class ListContainersTool implements McpTool {
        public String name() { return "docker.list_containers"; }
        public String description() { return "List Docker containers (running by default, or all)."; }
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("all", "boolean", "Include stopped containers (default: false)", false));
        }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            // Only a real Boolean true counts; the string "true" or a missing key means running
            // containers only.
            boolean all = Boolean.TRUE.equals(p.get("all"));
            try {
                String json = dkGet("/containers/json?all=" + all);
                StringBuilder sb = new StringBuilder();
                // Simple extraction: Id, Names, Image, State and Status per container
                Pattern p2 = Pattern.compile("\"Id\"\\s*:\\s*\"([^\"]{12}).*?\"Names\"\\s*:\\s*\\[\"(/[^\"]+)\"\\].*?\"Image\"\\s*:\\s*\"([^\"]+)\".*?\"State\"\\s*:\\s*\"([^\"]+)\".*?\"Status\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p2.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    String state = m.group(4);
                    // Only the exact state "running" gets the green marker; paused, exited and
                    // every other state share the other icon.
                    String icon = "running".equals(state) ? "🟢" : "⚪";
                    sb.append(icon).append(" **").append(m.group(2)).append("** (").append(m.group(3)).append(")\n");
                    sb.append("   ").append(m.group(5)).append(" | ID: `").append(m.group(1)).append("`\n\n");
                }
                // An empty array "[]" gives no match, so count stays zero.
                if (count == 0) return McpTool.ToolResult.ok("No containers found.");
                return McpTool.ToolResult.ok(count + " container(s):\n\n" + sb);
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Get Container ────────────────────────────────────────────────────

    private class GetContainerTool implements McpTool {
        public String name() { return "docker.get_container"; }
        public String description() { return "Get container details: image, status, ports, mounts."; }
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("container", "string", "Container name or ID", true));
        }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            // `String.valueOf` on a missing value yields the text "null", so that literal is
            // rejected along with blank input.
            String container = String.valueOf(p.get("container"));
            if (container.isBlank() || "null".equals(container))
                return McpTool.ToolResult.fail("container is required");
            try {
                String json = dkGet("/containers/" + enc(container) + "/json");
                StringBuilder sb = new StringBuilder();
                // Each `j` call returns the first occurrence of its key anywhere in the inspect
                // JSON, including nested objects.
                sb.append("**").append(j(json, "Name")).append("**\n\n");
                sb.append("Image: ").append(j(json, "Image")).append("\n");
                sb.append("State: ").append(j(json, "Status")).append("\n");
                sb.append("Created: ").append(j(json, "Created")).append("\n");
                // Shortens the full ID to Docker's usual 12-character form, matching the IDs shown
                // by the list tool.
                sb.append("ID: `").append(j(json, "Id").substring(0, 12)).append("`");
                return McpTool.ToolResult.ok(sb.toString());
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Container Logs ───────────────────────────────────────────────────

    private class ContainerLogsTool implements McpTool {
        public String name() { return "docker.container_logs"; }
        public String description() { return "Get recent logs from a Docker container."; }
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("container", "string", "Container name or ID", true),
                    new ParameterDef("tail", "number", "Number of lines (default: 50)", false)
            );
        }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            String container = String.valueOf(p.get("container"));
            if (container.isBlank() || "null".equals(container))
                return McpTool.ToolResult.fail("container is required");
            try {
                // "tail" must arrive as a Number; any other type becomes a failure result.
                int tail = p.containsKey("tail") ? ((Number) p.get("tail")).intValue() : 50;
                String logs = dkGet("/containers/" + enc(container) + "/logs?stdout=true&stderr=true&tail=" + tail);
                // Strip Docker log header bytes
                String cleaned = logs.replaceAll("[\\x00-\\x02]\\x00{3}[\\s\\S]{4}", "").strip();
                // Caps the text at 3000 characters; a 5000-character log keeps its first 3000 and
                // gains the marker.
                if (cleaned.length() > 3000) cleaned = cleaned.substring(0, 3000) + "\n\n[truncated]";
                // The heading shows the requested tail count, which may exceed the number of lines
                // Docker had.
                return McpTool.ToolResult.ok("**" + container + "** logs (last " + tail + " lines):\n\n```\n" + cleaned + "\n```");
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── Start / Stop / Restart ───────────────────────────────────────────

    private class StartContainerTool implements McpTool {
        public String name() { return "docker.start_container"; }
        public String description() { return "Start a stopped Docker container."; }
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("container", "string", "Container name or ID", true));
        }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            String container = String.valueOf(p.get("container"));
            if (container.isBlank() || "null".equals(container))
                return McpTool.ToolResult.fail("container is required");
            try {
                dkPost("/containers/" + enc(container) + "/start");
                // Logged only after the POST returned a status below 400.
                log.info("docker.start_container: {}", container);
                return McpTool.ToolResult.ok("Container **" + container + "** started.");
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class StopContainerTool implements McpTool {
        public String name() { return "docker.stop_container"; }
        public String description() { return "Stop a running Docker container."; }
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("container", "string", "Container name or ID", true));
        }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            String container = String.valueOf(p.get("container"));
            if (container.isBlank() || "null".equals(container))
                return McpTool.ToolResult.fail("container is required");
            try {
                dkPost("/containers/" + enc(container) + "/stop");
                // Logged only after Docker accepted the stop request.
                log.info("docker.stop_container: {}", container);
                return McpTool.ToolResult.ok("Container **" + container + "** stopped.");
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class RestartContainerTool implements McpTool {
        public String name() { return "docker.restart_container"; }
        public String description() { return "Restart a Docker container."; }
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("container", "string", "Container name or ID", true));
        }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            String container = String.valueOf(p.get("container"));
            if (container.isBlank() || "null".equals(container))
                return McpTool.ToolResult.fail("container is required");
            try {
                dkPost("/containers/" + enc(container) + "/restart");
                // Logged only after Docker accepted the restart request.
                log.info("docker.restart_container: {}", container);
                return McpTool.ToolResult.ok("Container **" + container + "** restarted.");
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── List Images ──────────────────────────────────────────────────────

    private class ListImagesTool implements McpTool {
        public String name() { return "docker.list_images"; }
        public String description() { return "List Docker images with size."; }
        /**
         * Takes no arguments, so `execute` never reads the map.
         */
        public List<ParameterDef> parameters() { return List.of(); }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            try {
                String json = dkGet("/images/json");
                StringBuilder sb = new StringBuilder();
                // Lists each image under the first entry of its RepoTags array, however many tags
                // it holds; an image with no tag is skipped.
                Pattern p2 = Pattern.compile("\"RepoTags\"\\s*:\\s*\\[\"([^\"]+)\"[^\\]]*\\].*?\"Size\"\\s*:\\s*(\\d+)", Pattern.DOTALL);
                var m = p2.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    // Count is incremented before the append, so numbering starts at 1.
                    sb.append(count).append(". **").append(m.group(1)).append("** (")
                            .append(formatSize(Long.parseLong(m.group(2)))).append(")\n");
                }
                if (count == 0) return McpTool.ToolResult.ok("No images found.");
                return McpTool.ToolResult.ok(count + " image(s):\n\n" + sb);
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ── System Info ──────────────────────────────────────────────────────

    private class SystemInfoTool implements McpTool {
        public String name() { return "docker.system_info"; }
        public String description() { return "Get Docker system info: version, OS, containers, images."; }
        public List<ParameterDef> parameters() { return List.of(); }
        public McpTool.ToolResult execute(Map<String, Object> p) {
            try {
                String json = dkGet("/info");
                StringBuilder sb = new StringBuilder("**Docker System Info**\n\n");
                sb.append("Server Version: ").append(j(json, "ServerVersion")).append("\n");
                sb.append("OS: ").append(j(json, "OperatingSystem")).append("\n");
                sb.append("Architecture: ").append(j(json, "Architecture")).append("\n");
                // Counts are unquoted JSON numbers, taken by the unquoted branch of `j`.
                sb.append("Containers: ").append(j(json, "Containers"))
                        .append(" (running: ").append(j(json, "ContainersRunning")).append(")\n");
                sb.append("Images: ").append(j(json, "Images")).append("\n");
                sb.append("CPUs: ").append(j(json, "NCPU")).append("\n");
                // An absent MemTotal gives "" and the memory line is left out. A non-numeric value
                // makes `parseLong` throw, which turns the whole result into a failure.
                String memBytes = j(json, "MemTotal");
                if (!memBytes.isBlank()) sb.append("Memory: ").append(formatSize(Long.parseLong(memBytes))).append("\n");
                return McpTool.ToolResult.ok(sb.toString());
            } catch (Exception e) { return McpTool.ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }
}
