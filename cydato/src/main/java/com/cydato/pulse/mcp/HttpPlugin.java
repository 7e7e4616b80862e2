/*
 * Exposes an HTTP client to agents as tools: four one-shot request tools for GET, POST, PUT and
 * DELETE, plus tools that start and stop background polling and report counters. initialize must
 * run before any tool is used, because it sets the base URL, the auth settings and the shared
 * HttpClient; shutdown stops every poll thread and drops the client. Each request, whether
 * one-shot or polled, follows the same path: a relative URL is resolved against the base URL, the
 * result passes HttpSsrfGuard.check, applyAuth adds headers, and the request is sent through the
 * client returned by the decision's pin. Poll threads publish the bodies of 2xx responses to a
 * broker topic, and they are tracked by URL in a concurrent map.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP Plugin for HTTP/REST API integration.
 *
 * <p>Agents can make HTTP requests, and the plugin handles auth.
 * Configurable base URL and auth headers.</p>
 */
public final class HttpPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(HttpPlugin.class);
    /**
     * Per-request timeout, taken from {@link PulsePluginDefaults} on each call.
     */
    private static Duration timeout() { return PulsePluginDefaults.requestTimeout(); }

    /**
     * Holds the base URL with one trailing slash removed; when it is empty, relative URLs are
     * refused.
     */
    private String baseUrl;
    /**
     * Read by applyAuth, which acts on bearer, basic and apikey; any other value sends no auth
     * header.
     */
    private String authType;
    private String authValue;
    private String apiKeyHeader;
    /**
     * Set by initialize and nulled by shutdown; isConnected reports whether it is non-null.
     */
    private HttpClient client;
    /**
     * Read by StartPollTool and by each poll thread; volatile so that a broker set after the
     * threads exist is still seen by them.
     */
    private volatile LiteEventLog broker;

    /** Sets the broker that auto-poll results are published to. */
    public void setBroker(LiteEventLog broker) { this.broker = broker; }

    /** Active poll tasks: URL → virtual thread. */
    private final ConcurrentHashMap<String, Thread> pollThreads = new ConcurrentHashMap<>();
    /**
     * Cleared only by shutdown; each poll loop tests it before every cycle, so a loop exits at its
     * next check once it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * These counters are updated under the plugin's monitor by tool calls and poll threads. A
     * request refused by the SSRF gate counts as an error but not as a request.
     */
    private long totalRequests;
    private long totalSuccess;
    private long totalErrors;
    /**
     * Counts 2xx poll responses and is incremented just before each body is published.
     */
    private long totalAutoPolledEvents;

    @Override public String pluginId() { return "http"; }
    @Override public String displayName() { return "HTTP / REST API"; }
    @Override public String description() { return "Connect to REST APIs (ERPs, CRMs, SaaS platforms). Agents can make HTTP requests to read and write data from any API."; }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("baseUrl", "Base URL (optional)", "https://api.example.com/v1"),
                ConfigField.text("authType", "Auth Type", "none | bearer | basic | apikey"),
                ConfigField.password("authValue", "Auth Value (token, user:pass, or API key)"),
                ConfigField.text("apiKeyHeader", "API Key Header (if authType=apikey)", "X-API-Key")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.baseUrl = config.getOrDefault("baseUrl", "").replaceAll("/$", "");
        this.authType = config.getOrDefault("authType", "none");
        this.authValue = config.getOrDefault("authValue", "");
        this.apiKeyHeader = config.getOrDefault("apiKeyHeader", "X-API-Key");

        // Built once and shared by every tool and poll thread; pin may swap in a per-request
        // client for plain http.
        this.client = HttpClient.newBuilder()
                .connectTimeout(PulsePluginDefaults.connectTimeout())
                // SSRF defence: every request validates its target before connecting,
                // so redirects are never auto-followed. The agent can issue follow-up
                // calls explicitly via the tool surface (each goes through the same
                // SSRF gate), but the client will not chase a 3xx into a private-IP
                // target on our behalf.
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        log.info("HTTP plugin initialized: baseUrl={}, auth={}, connectTimeoutMs={}, requestTimeoutMs={}, allowPrivateRanges={}",
                baseUrl, authType,
                PulsePluginDefaults.connectTimeoutMs(),
                PulsePluginDefaults.requestTimeoutMs(),
                HttpSsrfGuard.allowPrivateRanges());
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new HttpRequestTool("http.get", "GET", "Make an HTTP GET request. Returns the response body."),
                new HttpRequestTool("http.post", "POST", "Make an HTTP POST request with a JSON body. Returns the response."),
                new HttpRequestTool("http.put", "PUT", "Make an HTTP PUT request with a JSON body. Returns the response."),
                new HttpRequestTool("http.delete", "DELETE", "Make an HTTP DELETE request. Returns the response."),
                new StartPollTool(),
                new StopPollTool(),
                new StatusTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing the flag before interrupting ensures that a poll thread sees false at its next
        // check, and the loop also exits on the interrupt itself.
        running.set(false);
        pollThreads.values().forEach(Thread::interrupt);
        pollThreads.clear();
        // Nulling the client makes isConnected report false.
        client = null;
        log.info("HTTP plugin shut down (requests={}, success={}, errors={}, autoPolled={})",
                totalRequests, totalSuccess, totalErrors, totalAutoPolledEvents);
    }

    // ── HTTP Request Tool ──

    private class HttpRequestTool implements McpTool {
        private final String toolName;
        /**
         * Holds the HTTP verb, which decides both the parameters offered and the builder call made
         * in execute.
         */
        private final String method;
        private final String desc;

        HttpRequestTool(String toolName, String method, String desc) {
            this.toolName = toolName;
            this.method = method;
            this.desc = desc;
        }

        @Override public String name() { return toolName; }
        @Override public String description() { return desc; }

        @Override
        public List<ParameterDef> parameters() {
            var params = new ArrayList<ParameterDef>();
            params.add(new ParameterDef("url", "string", "URL or path (appended to base URL if relative)", true));
            // Only POST and PUT take a body parameter.
            if ("POST".equals(method) || "PUT".equals(method)) {
                params.add(new ParameterDef("body", "string", "JSON request body", false));
            }
            params.add(new ParameterDef("headers", "string", "Extra headers as JSON object (optional)", false));
            return params;
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String url = (String) params.get("url");
            if (url == null || url.isBlank()) return ToolResult.fail("url parameter is required");

            // Resolve relative URLs
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (baseUrl.isBlank()) {
                    return ToolResult.fail("Relative URL provided but no base URL configured. Use a full URL or configure baseUrl in the plugin settings.");
                }
                url = baseUrl + (url.startsWith("/") ? url : "/" + url);
            }

            // SSRF gate — refuse the call before any socket is opened. Loopback /
            // RFC1918 v4 + v6 / link-local / multicast / ULA ranges (incl. cloud
            // metadata services on 169.254/16 and the AWS-style fd00:ec2::254 v6
            // alias) are all denied unless the operator has opted in via
            // -Dpulse.http.allow-private-ranges=true.
            com.cydato.pulse.mcp.HttpSsrfGuard.Decision ssrf =
                    com.cydato.pulse.mcp.HttpSsrfGuard.check(url);
            // A refusal is counted as an error before totalRequests is incremented, and no socket
            // is opened.
            if (!ssrf.ok()) {
                synchronized (HttpPlugin.this) { totalErrors++; }
                return ToolResult.fail("Refused by SSRF policy: " + ssrf.reason());
            }

            try {
                // Synchronizing on the outer instance means every tool and poll thread updates the
                // counters under one shared monitor.
                synchronized (HttpPlugin.this) { totalRequests++; }
                var reqBuilder = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(timeout());

                // Apply auth
                applyAuth(reqBuilder);

                // Extra headers
                String headersStr = (String) params.get("headers");
                if (headersStr != null && !headersStr.isBlank()) {
                    try {
                        // Values are turned into text with String.valueOf, so {"X-N": 5} sends
                        // "5". Extra headers are added after auth, and header() appends, so a
                        // second Authorization adds a value rather than replacing the first. If
                        // the JSON is invalid, or the builder rejects a header, the error is
                        // logged at debug; any headers already added are kept and the request
                        // still goes ahead.
                        Map<?, ?> extraHeaders = new ObjectMapper().readValue(headersStr, Map.class);
                        extraHeaders.forEach((k, v) -> reqBuilder.header(String.valueOf(k), String.valueOf(v)));
                    } catch (Exception e) {
                        log.debug("Failed to parse extra headers: {}", e.getMessage());
                    }
                }

                // Set method + body
                String body = (String) params.get("body");
                // The switch has no default case; method is always one of the four verbs passed in
                // getTools.
                switch (method) {
                    case "GET" -> reqBuilder.GET();
                    case "DELETE" -> reqBuilder.DELETE();
                    // A missing body sends an empty POST or PUT that is still labelled as JSON.
                    case "POST" -> reqBuilder.POST(
                            body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
                            .header("Content-Type", "application/json");
                    case "PUT" -> reqBuilder.PUT(
                            body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
                            .header("Content-Type", "application/json");
                }

                // The request goes through the client from the same decision that passed the
                // check. For plain http, that client connects to the first address the check
                // resolved. For https, or when private ranges are allowed, it is the shared
                // client.
                HttpResponse<String> response = ssrf.pin(client, URI.create(url)).send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();
                String responseBody = response.body();

                // Success bodies are cut to 4000 characters and error bodies to 2000, with a
                // marker appended when the limit is passed.
                if (status >= 200 && status < 300) {
                    synchronized (HttpPlugin.this) { totalSuccess++; }
                    return ToolResult.ok("HTTP " + status + "\n" + truncate(responseBody, 4000));
                } else {
                    synchronized (HttpPlugin.this) { totalErrors++; }
                    return ToolResult.fail("HTTP " + status + "\n" + truncate(responseBody, 2000));
                }

            } catch (Exception e) {
                synchronized (HttpPlugin.this) { totalErrors++; }
                // The message names the resolved URL, so a relative input shows up with the base
                // URL prefixed.
                return ToolResult.fail(method + " " + url + " failed: " + e.getMessage());
            }
        }
    }

    // ── Start Auto-Poll Tool ──

    private class StartPollTool implements McpTool {
        @Override public String name() { return "http.start_poll"; }
        @Override public String description() {
            return "Start automatic polling of an HTTP endpoint. Results are published to topic 'pulse.http.poll.{label}' every N seconds.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("url", "string", "URL to poll (relative or absolute)", true),
                    new ParameterDef("interval_seconds", "number", "Poll interval (default: 60)", false),
                    new ParameterDef("label", "string", "Label for the topic (default: derived from URL)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String url = (String) params.get("url");
            if (url == null || url.isBlank()) return ToolResult.fail("url is required");
            if (broker == null) return ToolResult.fail("Broker not available for auto-poll.");
            // This early check gives a plain error; the putIfAbsent below is what stops two
            // concurrent starts for the same key. Keys are the URL as given, not as resolved, so
            // "users" and "/users" can both poll one endpoint, and stop_poll needs the exact same
            // string.
            if (pollThreads.containsKey(url)) return ToolResult.fail("Already polling: " + url);

            // Defaults to 60 seconds; a fractional value is truncated to an int, and is at least 1.
            int intervalSec = Math.max(1, params.containsKey("interval_seconds")
                    ? ((Number) params.get("interval_seconds")).intValue() : 60);
            // The default label replaces each non-alphanumeric character with _ and collapses
            // runs, so "/api/v1/orders" becomes "_api_v1_orders" and the topic becomes
            // "pulse.http.poll._api_v1_orders".
            String label = params.containsKey("label")
                    ? (String) params.get("label")
                    : url.replaceAll("[^a-zA-Z0-9]", "_").replaceAll("_+", "_");

            // Resolve relative URLs
            String resolvedUrl = url;
            // Relative URLs are resolved with the same rule as the one-shot request tools.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (baseUrl.isBlank()) return ToolResult.fail("Relative URL but no base URL configured.");
                resolvedUrl = baseUrl + (url.startsWith("/") ? url : "/" + url);
            }

            // SSRF gate (same policy as http.get / http.post) — refuse the call
            // at start time. Each subsequent poll iteration also re-checks before
            // making the request.
            com.cydato.pulse.mcp.HttpSsrfGuard.Decision pollVerdict =
                    com.cydato.pulse.mcp.HttpSsrfGuard.check(resolvedUrl);
            if (!pollVerdict.ok()) {
                return ToolResult.fail("Refused by SSRF policy: " + pollVerdict.reason());
            }

            String topicName = "pulse.http.poll." + label;
            // An effectively final copy for the lambda, since resolvedUrl may be reassigned above.
            String finalUrl = resolvedUrl;

            // The thread is created unstarted so it can be registered in pollThreads first; if a
            // concurrent start wins that race, this thread is discarded without ever running.
            Thread thread = Thread.ofVirtual().name("http-poll-" + label).unstarted(() -> {
                log.info("HTTP auto-poll started: {} every {}s → {}", finalUrl, intervalSec, topicName);
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        // Re-check each iteration: the host could have resolved
                        // public at start time but private a minute later.
                        HttpSsrfGuard.Decision iterVerdict = HttpSsrfGuard.check(finalUrl);
                        if (!iterVerdict.ok()) {
                            log.warn("HTTP poll {} refused by SSRF policy this cycle: {} — skipping",
                                    finalUrl, iterVerdict.reason());
                            // A refused cycle still waits a full interval before checking again,
                            // rather than retrying at once.
                            Thread.sleep(intervalSec * 1000L);
                            continue;
                        }

                        HttpRequest.Builder req = HttpRequest.newBuilder()
                                .uri(URI.create(finalUrl))
                                .timeout(timeout())
                                .GET();
                        applyAuth(req);

                        // The pin uses this cycle's verdict, so a plain-http poll connects to the
                        // address that was just checked.
                        HttpResponse<String> response = iterVerdict.pin(client, URI.create(finalUrl)).send(req.build(), HttpResponse.BodyHandlers.ofString());
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            synchronized (HttpPlugin.this) { totalAutoPolledEvents++; }
                            // The body is published as UTF-8 bytes. Non-2xx responses are only
                            // logged, so subscribers see only successful bodies.
                            broker.publish(topicName, response.body().getBytes(StandardCharsets.UTF_8));
                            log.debug("HTTP poll {}: {} bytes → {}", finalUrl, response.body().length(), topicName);
                        } else {
                            log.warn("HTTP poll {} returned status {}", finalUrl, response.statusCode());
                        }

                        Thread.sleep(intervalSec * 1000L);
                    } catch (InterruptedException e) { break; }
                    catch (Exception e) {
                        // Other failures back off for a fixed 5 seconds instead of the interval
                        // before the next cycle; an interrupt during that sleep ends the loop.
                        log.warn("HTTP poll error on {}: {}", finalUrl, e.getMessage());
                        try { Thread.sleep(5000); } catch (InterruptedException ie) { break; }
                    }
                }
                // The loop never removes its own entry from pollThreads; stop_poll and shutdown do
                // that.
                log.info("HTTP auto-poll stopped: {}", finalUrl);
            });
            // If another start registered the same URL in the meantime, the thread made here is
            // dropped unstarted.
            if (pollThreads.putIfAbsent(url, thread) != null) return ToolResult.fail("Already polling: " + url);
            thread.start();

            return ToolResult.ok("Auto-poll started: GET " + resolvedUrl
                    + " every " + intervalSec + "s → topic '" + topicName + "'");
        }
    }

    // ── Stop Auto-Poll Tool ──

    private class StopPollTool implements McpTool {
        @Override public String name() { return "http.stop_poll"; }
        @Override public String description() { return "Stop auto-polling an HTTP endpoint."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("url", "string", "URL to stop polling", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String url = (String) params.get("url");
            // Only a null url is rejected here; any other URL that is not being polled reaches the
            // "Not polling" failure below.
            if (url == null) return ToolResult.fail("url is required");

            // Removing the entry before interrupting lets a new start for the same URL begin at
            // once, even while the old thread finishes its current request.
            Thread t = pollThreads.remove(url);
            if (t == null) return ToolResult.fail("Not polling: " + url);

            t.interrupt();
            return ToolResult.ok("Auto-poll stopped for: " + url);
        }
    }

    // ── Status Tool ──

    private class StatusTool implements McpTool {
        @Override public String name() { return "http.status"; }
        @Override public String description() { return "Show HTTP plugin connection status and metrics."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Active polls lists the map keys, which are the URLs as passed to start_poll, not the
            // resolved ones.
            return ToolResult.ok(
                    "Base URL: " + (baseUrl.isBlank() ? "(none)" : baseUrl) + "\n"
                    + "Auth: " + authType + "\n"
                    + "Total requests: " + totalRequests + "\n"
                    + "Success: " + totalSuccess + "\n"
                    + "Errors: " + totalErrors + "\n"
                    + "Auto-polled events: " + totalAutoPolledEvents + "\n"
                    + "Active polls: " + pollThreads.keySet()
            );
        }
    }

    // ── Helpers ──

    private void applyAuth(HttpRequest.Builder builder) {
        // An authType of "none", or any unknown value, adds no header. Basic encodes authValue
        // with the platform default charset, so "user:pass" becomes "Basic dXNlcjpwYXNz".
        switch (authType) {
            case "bearer" -> builder.header("Authorization", "Bearer " + authValue);
            case "basic" -> builder.header("Authorization", "Basic " +
                    Base64.getEncoder().encodeToString(authValue.getBytes()));
            case "apikey" -> builder.header(apiKeyHeader, authValue);
        }
    }

    /**
     * For example, a 4500-character body with max 4000 returns the first 4000 characters plus "...
     * (truncated)"; a null body becomes an empty string.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) + "... (truncated)" : s;
    }
}
